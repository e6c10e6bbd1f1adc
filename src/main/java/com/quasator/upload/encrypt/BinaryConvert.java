/*
 * Turns bytes into lowercase hex, two digits per byte.
 */
package com.quasator.upload.encrypt;

public class BinaryConvert {

	/**
	 * 字节数组转为十六进制字符串（小写）
	 */
	public static String byte2hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// Masking after the shift keeps sign extension out: byte 0xAF (-81) yields digits a
			// and f, so the output is "af".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

}
