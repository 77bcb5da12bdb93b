/*
 * Screen layout modes whose values run from 0 to 11 in declaration order, so each value is also
 * the constant's ordinal. Type_mode pairs each mode with its template subtype. The two converters
 * walk that table in either direction and fall back to its first row when nothing matches.
 */
package org.zalrefen.utils;

import org.zalrefen.utils.AvcScrnTemplate.TM_Subtype;

public enum AvcScrnMode {

	Mode_1_1X1(0),
	Mode_2_P_P(1),
	Mode_2_1X2_SPACE(2),
	Mode_4_2X2(3),
	Mode_10_T2_B2X4(4),
	Mode_12_3X4(5),
	Mode_13_IN1_RD12(6),
	Mode_6_LT1_RD5(7),
	Mode_6_T2_B4(8),
	Mode_8_LT1_RD7(9),
	Mode_9_3X3(10),
	Mode_16_4X4(11);

	// template subtype value -> screen mode value
	public static int[][] Type_mode = {
			{TM_Subtype.TM_SUBTYPE_1_1X1.getValue(), Mode_1_1X1.getValue()},
			{TM_Subtype.TM_SUBTYPE_2_PIC_IN_PIC.getValue(), Mode_2_P_P.getValue()},
			{TM_Subtype.TM_SUBTYPE_2_1X2_SPACE.getValue(), Mode_2_1X2_SPACE.getValue()},
			{TM_Subtype.TM_SUBTYPE_4_2X2.getValue(), Mode_4_2X2.getValue()},
			{TM_Subtype.TM_SUBTYPE_10_T2_B2X4.getValue(), Mode_10_T2_B2X4.getValue()},
			{TM_Subtype.TM_SUBTYPE_12_3X4.getValue(), Mode_12_3X4.getValue()},
			{TM_Subtype.TM_SUBTYPE_13_IN1_RD12.getValue(), Mode_13_IN1_RD12.getValue()},
			{TM_Subtype.TM_SUBTYPE_6_LT1_RD5.getValue(), Mode_6_LT1_RD5.getValue()},
			{TM_Subtype.TM_SUBTYPE_6_T2_B4.getValue(), Mode_6_T2_B4.getValue()},
			{TM_Subtype.TM_SUBTYPE_8_LT1_RD7.getValue(), Mode_8_LT1_RD7.getValue()},
			{TM_Subtype.TM_SUBTYPE_9_3X3.getValue(), Mode_9_3X3.getValue()},
			{TM_Subtype.TM_SUBTYPE_16_4X4.getValue(), Mode_16_4X4.getValue()}
	};

	private final int value;
	AvcScrnMode(int value) {
		this.value = value;
	}
	public int getValue() {
		return value;
	}

	/**
	 * Indexes the constants by ordinal, which works only because each value equals its ordinal; a
	 * mode_v outside 0 to 11 throws ArrayIndexOutOfBoundsException.
	 */
	public static AvcScrnMode convert(int mode_v) {
		return AvcScrnMode.class.getEnumConstants()[mode_v];
	}

	/**
	 * Example: TM_SUBTYPE_6_T2_B4 has value 16 and sits in row 8, whose mode value 8 selects
	 * Mode_6_T2_B4. Subtypes with no row, such as TM_SUBTYPE_0_NONE, yield Mode_1_1X1.
	 */
	public static AvcScrnMode converFromType(TM_Subtype subtype) {
		int i = 0;
		for (; i < Type_mode.length; i++) {
			if (Type_mode[i][0] == subtype.getValue()) {
				break;
			}
		}

		// The loop ended without a match, so row 0 is used.
		if (i >= Type_mode.length) {
			i = 0;
		}

		return AvcScrnMode.class.getEnumConstants()[Type_mode[i][1]];
	}

	/**
	 * Every mode has a row in Type_mode, so the fallback to TM_SUBTYPE_1_1X1 is reached only if
	 * the table changes.
	 */
	public static TM_Subtype convertFromMode(AvcScrnMode mode) {
		int i = 0;
		for (; i < Type_mode.length; i++) {
			if (Type_mode[i][1] == mode.getValue()) {
				break;
			}
		}

		if (i >= Type_mode.length) {
			i = 0;
		}

		return TM_Subtype.convert(Type_mode[i][0]);
	}
}
