package com.jallatix.base.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Body encryption of the ad protocol (enc_index 1): RC4 under the protocol key, then Base64.
 */
public final class CryptoUtil {

	public static String encrypt(String key, String text) throws UnsupportedEncodingException, GeneralSecurityException {
		// RC4 is a stream cipher: the same keystream both encrypts and decrypts.
		return Base64.encodeToString(rc4(key, text.getBytes("UTF-8")), Base64.NO_WRAP);
	}

	public static String decrypt(String key, String text) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		return new String(rc4(key, Base64.decode(text, Base64.DEFAULT)), "UTF-8");
	}

	private static byte[] rc4(String key, byte[] data) throws UnsupportedEncodingException, NoSuchAlgorithmException,
			NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		try {
			return Rc4Decryptor.decrypt(key.getBytes("UTF-8"), data);
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException(e);
		}
	}
}
