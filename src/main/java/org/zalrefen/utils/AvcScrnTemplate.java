/*
 * Defines template aspect types and layout subtypes, and works out how many windows a layout
 * shows. A subtype's value is looked up in TM_Number to get a template number from 0 to 11.
 * getWinNumFromTmNumber turns that number into a window count. getWinNumFormMode reaches the same
 * path from an AvcScrnMode through AvcScrnMode.convertFromMode.
 */
package org.zalrefen.utils;

public class AvcScrnTemplate {

	public enum TM_Type {
		TM_TYPE_NONE(-1),

		TM_TYPE_4X3(0),

		TM_TYPE_16X9(1);

		private final int value;
		TM_Type(int value) {
			this.value = value;
		}
		public int getValue() {
			return value;
		}
	}

	/**
	 * Rows are {subtype value, template number}, and the template numbers are exactly the cases
	 * handled by getWinNumFromTmNumber.
	 */
	public static int[][] TM_Number = {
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
			{TM_Subtype.TM_SUBTYPE_16_4X4.getValue(), 11},
	};

	/**
	 * Values are neither in declaration order nor contiguous, so constants must be looked up by
	 * value through convert and never by ordinal.
	 */
	public enum TM_Subtype {
		TM_SUBTYPE_0_NONE(-1),
		TM_SUBTYPE_1_1X1(0),
		TM_SUBTYPE_2_PIC_IN_PIC(12),
		TM_SUBTYPE_2_1X2_SPACE(1),
		TM_SUBTYPE_4_2X2(4),
		TM_SUBTYPE_6_LT1_RD5(6),
		TM_SUBTYPE_10_T2_B2X4(9),
		TM_SUBTYPE_8_LT1_RD7(7),
		TM_SUBTYPE_9_3X3(8),
		TM_SUBTYPE_13_IN1_RD12(10),
		TM_SUBTYPE_16_4X4(11),
		TM_SUBTYPE_6_T2_B4(16),
		TM_SUBTYPE_12_3X4(19),
		TVWALL_TYPE_TEST(100);

		private final int value;

		TM_Subtype(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * A miss falls back to index 0, which is TM_SUBTYPE_0_NONE; for example, convert(5)
		 * returns TM_SUBTYPE_0_NONE, while convert(16) returns TM_SUBTYPE_6_T2_B4.
		 */
		public static TM_Subtype convert(int value) {
			int i = 0;
			for(; i < TM_Subtype.class.getEnumConstants().length; i++) {
				if (TM_Subtype.class.getEnumConstants()[i].getValue() == value) {
					break;
				}
			}

			if (i >= TM_Subtype.class.getEnumConstants().length) {
				i = 0;
			}
			return TM_Subtype.class.getEnumConstants()[i];
		}
	}

	/**
	 * Example: Mode_6_LT1_RD5 maps to subtype value 6, TM_Number turns that into template 4, and
	 * the window count is 6.
	 */
	public static int getWinNumFormMode(AvcScrnMode mode) {
		return getWinNumFromType(AvcScrnMode.convertFromMode(mode));
	}

	/**
	 * A number outside 0 to 11 matches no case and returns 0.
	 */
	public static int getWinNumFromTmNumber(int tm_number) {
		int winNum = 0;
		switch(tm_number) {
			case 0:
				winNum = 1;
				break;
			case 1:
			case 2:
				winNum = 2;
				break;
			case 3:
				winNum = 4;
				break;
			case 4:
			case 5:
				winNum = 6;
				break;
			case 6:
				winNum = 8;
				break;
			case 7:
				winNum = 9;
				break;
			case 8:
				winNum = 10;
				break;
			case 9:
				winNum = 12;
				break;
			case 10:
				winNum = 13;
				break;
			case 11:
				winNum = 16;
				break;
		}

		return winNum;
	}

	/**
	 * A subtype with no row in TM_Number, such as TVWALL_TYPE_TEST or TM_SUBTYPE_0_NONE, yields 0
	 * windows.
	 */
	public static int getWinNumFromType(TM_Subtype subtype) {
		int winNum = 0;
		int len = TM_Number.length;
		for(int i = 0; i < len; i++) {
			if (subtype.getValue() == TM_Number[i][0]) {
				return getWinNumFromTmNumber(TM_Number[i][1]);
			}
		}
		return winNum;
	}
}
