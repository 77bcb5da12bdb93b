package com.syvitec.utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * 数据Base64转码器
 * 
 * */
public class Base64Utils {

	public static long getAudioDuration(File srcFile) throws IOException {
		// Bytes per frame indexed by the 4-bit frame type taken from header bits 3 to 6.
		final int bps[] = new int[] { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 }; //每种帧类型的数据字节数
		RandomAccessFile mRandomAccessFile = null;
		// Starts at 6 to skip the file header before the first frame.
		long mDuration, offset = 6;
		int frameCount = 0;
		byte[] buffer = new byte[1];
		// A missing file reads as an empty one, -1, which the recorder takes as missing permission.
		if (!srcFile.exists()) {
			return -1;
		}

		try {
			// The file is opened with "r" since it is only read, so it needs no write permission.
			mRandomAccessFile = new RandomAccessFile(srcFile,"r");
			long len = srcFile.length();
			
			while (true) {
				if (offset > len) {
					mDuration = -1;
					break;
				}
				mRandomAccessFile.seek(offset);
				if (mRandomAccessFile.read(buffer, 0, 1) != 1) {
					// Clean end of file: the 650-byte estimate is added to the 20 ms per counted
					// frame.
					mDuration = len > 0 ? ((len - 6) / 650) : 0;  //650是每个音频帧的大小（每隔20ms记录一个数据），len是总音频的大小
					break;
				}
				offset += bps[buffer[0] >> 3 & 0x0F] + 1;
				frameCount++;
			}
		} finally {
			if (mRandomAccessFile != null) {
				mRandomAccessFile.close();
			}
		}

		// Duration in ms is rounded to whole seconds, e.g. 1500 ms gives 2, while -1 and 0 are
		// returned as they are.
		long micSec = mDuration + frameCount * 20; //每一枚语音数据帧被标记为20毫秒
		if (micSec != -1 && micSec != 0) {
		    micSec = (long)Math.floor(micSec / 1000F + 0.5);
		}
		return micSec;
	}

	/***
	 * Base64编码
	 * 
	 * @param value
	 * @return
	 */
	public static String encodeBase64(String value) {
		return encodeBase64(value.getBytes(Charset.forName("UTF-8")));
	}

	/**
	 * Base64编码，去掉填充并替换为URL安全字符
	 * 
	 * @param bytes
	 * @return
	 */
	public static String encodeBase64(byte[] bytes) {
		String value = "";
		try {
			value = BytesUtils.encodeBytes(bytes, 16);
			// Padding is dropped and "+" and "/" become "-" and "_" for URL-safe output.
			value = value.replace("=", "");
			value = value.replace("+", "-");
			value = value.replace("/", "_");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return value;
	}

	/***
	 * Base64解码
	 * 
	 * @param value
	 * @return
	 */
	public static String decodeBase64(String value) {
		String ret = value.replace('-', '+').replace('_', '/');
		// Restores padding, e.g. length 6 (6 % 4 = 2) gets "==", length 7 gets "=".
		switch (ret.length() % 4) {
		case 2:
			ret += "==";
			break;
		case 3:
			ret += "=";
			break;
		default:
		}
		String decodeValue = "";
		try {
			// Decoded bytes use the platform charset, not the UTF-8 used for encoding.
			decodeValue = new String(BytesUtils.decode(ret));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return decodeValue;
	}
}
