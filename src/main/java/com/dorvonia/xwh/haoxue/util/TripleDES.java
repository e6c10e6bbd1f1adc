/*
 * Encrypts strings with DESede under one fixed built-in key and returns Base64 text, and
 * keyDecrypt reverses it, so keyDecrypt(keyEncrypt(s)) gives back s. The transformation names only
 * the algorithm, so the provider's default mode and padding apply. Every failure, including bad
 * Base64 or a ciphertext of the wrong length, surfaces as an IllegalStateException wrapping the
 * cause.
 */
package com.dorvonia.xwh.haoxue.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DESede加密解密，密文以Base64文本保存
 */
public class TripleDES {
	private static final String ALGORITHM = "DESede";
	private static final byte[] KEY = "hthaoxue-offline-verify!".getBytes();

	public static String keyEncrypt(String src) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
			// NO_WRAP keeps the output on one line; keyDecrypt decodes with the same flag.
			return Base64.encodeToString(cipher.doFinal(src.getBytes("UTF-8")), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String keyDecrypt(String src) {
		try {
			Cipher cipher = Cipher.getInstance(ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
			return new String(cipher.doFinal(Base64.decode(src, Base64.NO_WRAP)), "UTF-8");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
