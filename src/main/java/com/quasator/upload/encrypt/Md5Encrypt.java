/*
 * Computes MD5 digests as hex text via BinaryConvert.byte2hex, either from a string's bytes or
 * from a file read in 1024-byte chunks. The file form returns "" on any error. The string form
 * returns null if the algorithm is unavailable.
 */
package com.quasator.upload.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Encrypt {

	public static String md5(String src) {
		return digest(src, "MD5");
	}

	public static String md5(File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(file);
			byte[] bb = new byte[1024];

			int length = -1;

			while ((length = fis.read(bb)) != -1) {

				md.update(bb, 0, length);
			}
			fis.close();
			return BinaryConvert.byte2hex(md.digest());
		} catch (Exception e) {

			e.printStackTrace();
		}
		return "";
	}

	private static String digest(String src, String name) {
		String s = null;
		try {
			MessageDigest alg = MessageDigest.getInstance(name);
			// getBytes() uses the platform default charset, so the same text can hash differently
			// under another default.
			byte[] result = alg.digest(src.getBytes());
			s = BinaryConvert.byte2hex(result);
		} catch (NoSuchAlgorithmException e) {
		}
		return s;
	}

}
