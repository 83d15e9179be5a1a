// Stand-in for the identity manager's encryption manager, which no registry serves.
// It decrypts Base64 text of AES/ECB/PKCS5Padding ciphertext with the 128-bit key given as
// 32 hex digits in the system property "itim.encryption.key".
package com.ibm.itim.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager {

	public static final String KEY_PROPERTY = "itim.encryption.key";

	public static EncryptionManager getInstance() {
		return new EncryptionManager();
	}//endgetInstance

	public String decrypt(String value) {
		// A missing key or a value that is not Base64 fails here with the JDK's own exception.
		byte[] key = HexFormat.of().parseHex(System.getProperty(KEY_PROPERTY));
		byte[] cipherText = Base64.getMimeDecoder().decode(value);
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
			return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException(e);
		}//endtry
	}//enddecrypt
}
