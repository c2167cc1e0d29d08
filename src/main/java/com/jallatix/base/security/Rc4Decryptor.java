/*
 * Decrypts a whole buffer with RC4 in one doFinal call, using the raw key bytes as given, and
 * returns plaintext of the same length as the input. A new Cipher is created on each call, so no
 * keystream state carries over between calls.
 */
package com.jallatix.base.security;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class Rc4Decryptor {
	public static byte[] decrypt(byte[] symmetricKey, byte[] encryptedData)
			throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException, InvalidKeySpecException {
		Key secretKey = new SecretKeySpec(symmetricKey, "RC4");
		Cipher cipher = javax.crypto.Cipher.getInstance("RC4");
		cipher.init(Cipher.DECRYPT_MODE, secretKey);
		return cipher.doFinal(encryptedData);
	}
}
