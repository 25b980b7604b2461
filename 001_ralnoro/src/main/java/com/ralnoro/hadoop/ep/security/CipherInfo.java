/*
 * Keeps a string only in AES/CBC/PKCS5Padding-encrypted form in memory, using a fresh random key
 * and IV per instance, and decrypts it on demand. A non-empty payload is encrypted in the
 * constructor and marks the instance as set; null or empty leaves it unset, and deCrypt then
 * returns null. The ciphertext and IV sit in GuardedObjects guarded by read permission on the
 * java.home property, so reading them goes through the security manager when one is installed. Any
 * failure calls destroy, which zero-fills both arrays and drops the key, after which deCrypt
 * returns null.
 */
package com.ralnoro.hadoop.ep.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Guard;
import java.security.GuardedObject;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.PropertyPermission;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.log4j.Logger;

public class CipherInfo {

	private static final Logger logger = Logger.getLogger(CipherInfo.class);

	private static final String ENCRYPTION_CIPHER_TRANSFORMATION_AES = "AES/CBC/PKCS5Padding";
	private static final String ENCRYPTION_ALGORITHM = "AES";

	private static final String GUARD_PARAMETER_JAVA_HOME = "java.home";
	private static final String GUARD_PARAMETER_READ = "read";

	private SecretKey secretKey;
	private GuardedObject guardedEncryptedPayload;
	private GuardedObject guardedCipherInitVector;
	private volatile boolean isSet;

	public CipherInfo(String payload) throws IOException {
		if (payload != null && payload.length() > 0) {
			try {
				encryptPayload(payload);
				isSet = true;
			} catch (Exception e) {
				// Clearing whatever was built before the failure keeps no partial key or IV around
				// once the IOException is thrown.
				destroy();
				logger.error("Exception occurred", e);
				throw new IOException(e);
			}

		}
	}

	private SecretKey generateSecretKey() throws NoSuchAlgorithmException {
		// Using a minimum of 128 key bits to encrypt the payload and if unlimited
		// crypto policy is installed then use 256 key bits.
		int maxKeyLength = Cipher.getMaxAllowedKeyLength(ENCRYPTION_ALGORITHM);
		// getMaxAllowedKeyLength returns Integer.MAX_VALUE under an unlimited policy, which gives
		// 256. A limit of 128, or anything below 256 such as 192, gives 128.
		if (maxKeyLength < 256) {
			maxKeyLength = 128;
		} else {
			maxKeyLength = 256;
		}
		KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM);
		keyGenerator.init(maxKeyLength);
		return keyGenerator.generateKey();
	}

	private byte[] createRandomCipherInitVector(int blockSize) {
		// AES has a 16-byte block, so the IV is 16 random bytes, new for each instance.
		byte[] ivParm = new byte[blockSize];
		SecureRandom random = new SecureRandom();
		random.nextBytes(ivParm);
		return ivParm;
	}

	private void encryptPayload(String payload) throws Exception {

		// Generate secret key, cipher and store in an object which has security
		// permission to read
		secretKey = generateSecretKey();
		Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER_TRANSFORMATION_AES);

		int blockSize = cipher.getBlockSize();

		Guard propertyPermissionGuard = new PropertyPermission(GUARD_PARAMETER_JAVA_HOME,
				GUARD_PARAMETER_READ);
		guardedCipherInitVector = new GuardedObject(createRandomCipherInitVector(blockSize), propertyPermissionGuard);

		IvParameterSpec ivSpec = new IvParameterSpec((byte[]) guardedCipherInitVector.getObject());

		cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
		// PKCS5 padding rounds the ciphertext up to whole blocks: a 5-byte payload becomes 16
		// bytes, and a 16-byte payload becomes 32. UTF-8 here matches the decoding in deCrypt.
		guardedEncryptedPayload = new GuardedObject(cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8)),
				propertyPermissionGuard);
	}

	public String deCrypt() throws IOException {
		// This covers both an instance that was never set and one that has been destroyed.
		if (guardedEncryptedPayload == null) {
			return null;
		}

		try {
			Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER_TRANSFORMATION_AES);
			IvParameterSpec ivSpec = new IvParameterSpec((byte[]) guardedCipherInitVector.getObject());
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // Decryption uses the same key, the IV stored at encryption time, and UTF-8, so it
            // returns the original string.
            return new String(cipher.doFinal((byte[]) guardedEncryptedPayload.getObject()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A failed decryption also wipes the state, so later calls return null instead of
			// retrying.
			destroy();
			logger.error("Exception occurred", e);
			throw new IOException(e);
		}
	}

	public void destroy() {
		try {
			// The finally block nulls all three fields even if a guard check in getObject throws,
			// so a destroyed instance never keeps its key.
			isSet = false;
			// Overwrite the interesting bits which are contained in byte arrays
			if (guardedEncryptedPayload != null) {
				Arrays.fill((byte[]) guardedEncryptedPayload.getObject(), (byte) 0);
			}
			if (guardedCipherInitVector != null) {
				Arrays.fill((byte[]) guardedCipherInitVector.getObject(), (byte) 0);
			}
		} finally {
			secretKey = null;
			guardedCipherInitVector = null;
			guardedEncryptedPayload = null;
		}
	}

	/**
	 * The volatile field lets other threads see a destroy() that cleared the flag.
	 */
	public boolean isSet() {
		return (isSet);
	}

}
