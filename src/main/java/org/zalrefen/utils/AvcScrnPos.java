/*
 * Translates template subtypes to a position index from 0 to 11 and back. It uses two tables, one
 * for normal and one for wide screens, which hold the same pairs. Position order differs from
 * subtype values; for instance, TM_SUBTYPE_6_LT1_RD5 (value 6) sits at position 4. Every lookup is
 * a linear scan. A subtype with no row returns -1, and a position with no row returns
 * TM_SUBTYPE_0_NONE.
 */
package org.zalrefen.utils;

import org.zalrefen.utils.AvcScrnTemplate.TM_Subtype;

public class AvcScrnPos {
	/**
	 * Each row is {subtype value, position}, and the positions are the same numbers that TM_Number
	 * in AvcScrnTemplate assigns.
	 */
	public static int[][] Type_pos_nor = {
			{TM_Subtype.TM_SUBTYPE_1_1X1.getValue(), 0},
			{TM_Subtype.TM_SUBTYPE_2_PIC_IN_PIC.getValue(), 1},
			{TM_Subtype.TM_SUBTYPE_2_1X2_SPACE.getValue(), 2},
			{TM_Subtype.TM_SUBTYPE_4_2X2.getValue(), 3},
			{TM_Subtype.TM_SUBTYPE_6_LT1_RD5.getValue(), 4},
			{TM_Subtype.TM_SUBTYPE_6_T2_B4.getValue(), 5},
			{TM_Subtype.TM_SUBTYPE_8_LT1_RD7.getValue(), 6},
			{TM_Subtype.TM_SUBTYPE_9_3X3.getValue(), 7},
			{TM_Subtype.TM_SUBTYPE_10_T2_B2X4.getValue(), 8},
			{TM_Subtype.TM_SUBTYPE_12_3X4.getValue(), 9},
			{TM_Subtype.TM_SUBTYPE_13_IN1_RD12.getValue(), 10},
			{TM_Subtype.TM_SUBTYPE_16_4X4.getValue(), 11}
	};

	public static int[][] Type_pos_wide = {
			{TM_Subtype.TM_SUBTYPE_1_1X1.getValue(), 0},
			{TM_Subtype.TM_SUBTYPE_2_PIC_IN_PIC.getValue(), 1},
			{TM_Subtype.TM_SUBTYPE_2_1X2_SPACE.getValue(), 2},
			{TM_Subtype.TM_SUBTYPE_4_2X2.getValue(), 3},
			{TM_Subtype.TM_SUBTYPE_6_LT1_RD5.getValue(), 4},
			{TM_Subtype.TM_SUBTYPE_6_T2_B4.getValue(), 5},
			{TM_Subtype.TM_SUBTYPE_8_LT1_RD7.getValue(), 6},
			{TM_Subtype.TM_SUBTYPE_9_3X3.getValue(), 7},
			{TM_Subtype.TM_SUBTYPE_10_T2_B2X4.getValue(), 8},
			{TM_Subtype.TM_SUBTYPE_12_3X4.getValue(), 9},
			{TM_Subtype.TM_SUBTYPE_13_IN1_RD12.getValue(), 10},
			{TM_Subtype.TM_SUBTYPE_16_4X4.getValue(), 11}
	};

	/**
	 * Example: TM_SUBTYPE_9_3X3 has value 8 and returns position 7; TVWALL_TYPE_TEST and
	 * TM_SUBTYPE_0_NONE have no row and return -1.
	 */
	static public int convertType2Pos_Nor(TM_Subtype subtype) {
		int len = Type_pos_nor.length;
		int i = 0;
		for (; i < len; i++) {
			if (subtype.getValue() == Type_pos_nor[i][0]) {
				return Type_pos_nor[i][1];
			}
		}
		return -1;
	}

	/**
	 * Ignores the position column and returns the subtype's own value when it has a row, for
	 * example 8 for TM_SUBTYPE_9_3X3, or -1 otherwise.
	 */
	static public int convertType2Pos_Nor_Composite(TM_Subtype subtype) {
		int len = Type_pos_nor.length;
		int i = 0;
		for (; i < len; i++) {
			if (subtype.getValue() == Type_pos_nor[i][0]) {
				return Type_pos_nor[i][0];
			}
		}
		return -1;
	}

	/**
	 * Position 4 finds value 6 and so returns TM_SUBTYPE_6_LT1_RD5; positions outside 0 to 11
	 * return TM_SUBTYPE_0_NONE.
	 */
	static public TM_Subtype convertPos2Type_Nor(int pos) {
		int len = Type_pos_nor.length;
		int i = 0;
		for (; i < len; i++) {
			if (pos == Type_pos_nor[i][1]) {
				return TM_Subtype.convert(Type_pos_nor[i][0]);
			}
		}

		return TM_Subtype.TM_SUBTYPE_0_NONE;
	}

	/**
	 * Same scan as convertType2Pos_Nor but over Type_pos_wide, with the same -1 result on a miss.
	 */
	static public int convertType2Pos_Wide(TM_Subtype subtype) {
		int len = Type_pos_wide.length;
		int i = 0;
		for (; i < len; i++) {
			if (subtype.getValue() == Type_pos_wide[i][0]) {
				return Type_pos_wide[i][1];
			}
		}
		return -1;
	}

	static public int convertType2Pos_Wide_Composite(TM_Subtype subtype) {
		int len = Type_pos_wide.length;
		int i = 0;
		for (; i < len; i++) {
			if (subtype.getValue() == Type_pos_wide[i][0]) {
				return Type_pos_wide[i][0];
			}
		}
		return -1;
	}

	/**
	 * Wide counterpart of convertPos2Type_Nor, with the same TM_SUBTYPE_0_NONE fallback.
	 */
	static public TM_Subtype convertPos2Type_Wide(int pos) {
		int len = Type_pos_wide.length;
		int i = 0;
		for (; i < len; i++) {
			if (pos == Type_pos_wide[i][1]) {
				return TM_Subtype.convert(Type_pos_wide[i][0]);
			}
		}

		return  TM_Subtype.TM_SUBTYPE_0_NONE;
	}

}
