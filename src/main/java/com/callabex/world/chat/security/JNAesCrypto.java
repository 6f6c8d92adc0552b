package com.callabex.world.chat.security;

import android.util.Base64;

import com.callabex.world.chat.cryptor.CryptorException;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.JNCryptor;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts message text with AES-256 (JNCryptor format, key from a password) and returns it as
 * Base64 text.
 */
public class JNAesCrypto {

	/**
	 * The password both sides derive the key from.
	 */
	private static final String PASSWORD = "chat-message-key-v1";

	/**
	 * Encrypts the UTF-8 bytes of text; the JNCryptor output (salts, iv, cipher text, HMAC) is
	 * returned as Base64 without line breaks. Any failure comes back as the app's CryptorException.
	 */
	public static String encryptJN(String text) throws CryptorException {
		try {
			JNCryptor cryptor = new AES256JNCryptor();
			byte[] encrypted = cryptor.encryptData(text.getBytes(StandardCharsets.UTF_8), PASSWORD.toCharArray());
			return Base64.encodeToString(encrypted, Base64.NO_WRAP);
		} catch (org.cryptonode.jncryptor.CryptorException e) {
			throw new CryptorException(e.getMessage(), e);
		} catch (RuntimeException e) {
			throw new CryptorException(e.getMessage(), e);
		}
	}

}
