package com.jalmelin.anhaodoctor.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import android.util.Base64;

/**
 * Encryption of request parameters. The server decrypts with the same key and cipher.
 */
public class EncryptionUtils {
	
	// 24 ASCII bytes, the full three-key DESede key.
	private static final String KEY = "jalmelin.anhao.doctor.24";
	private static final String ALGORITHM = "DESede";
	private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
	
	/**
	 * 3DES-encrypts the UTF-8 bytes of plain and returns them as Base64 text on one line, for
	 * example the JSON parameters of login, register and reset password.
	 */
	public static String threeDESEncode(String plain) {
		try {
			DESedeKeySpec spec = new DESedeKeySpec(KEY.getBytes("US-ASCII"));
			SecretKey key = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec);
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key);
			byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// The key and cipher are fixed, so this only happens on a platform without DESede.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			// Every platform has both charsets.
			throw new IllegalStateException(e);
		}
	}
}
