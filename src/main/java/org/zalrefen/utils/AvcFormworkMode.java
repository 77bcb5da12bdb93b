/*
 * Layout modes keyed by the number of screens each one shows.
 */
package org.zalrefen.utils;

public enum AvcFormworkMode {
	Mode_2_1X1(2),
	Mode_4_2X2(4),
	Mode_6_2X3(6),
	Mode_9_3X3(9),
	Mode_12_3X4(12),
	Mode_16_4X4(16),
	Mode_18_3X6(18);

	private final int mScrnNum ;

	AvcFormworkMode(int ScrnNum) {
		this.mScrnNum = ScrnNum;
	}

	public int getScrnNum() {
		return this.mScrnNum;
	}

	/**
	 * Linear search on screen count; an unknown count such as 5 falls back to Mode_2_1X1 instead
	 * of failing.
	 */
	public static AvcFormworkMode convert(int sNum) {
		for(AvcFormworkMode mode : AvcFormworkMode.class.getEnumConstants()) {
			if(mode.getScrnNum() == sNum)
				return mode;
		}
		return Mode_2_1X1;
	}
}
