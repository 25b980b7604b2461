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

/**
 * The {@link CipherInfo} class is used to store a payload in an encrypted state in memory.
 */
public class CipherInfo {
  private static final Logger logger = Logger.getLogger(CipherInfo.class);

  /**
   * Specifies the AES CBC Cipher with block padding
   */
  private static final String ENCRYPTION_CIPHER_TRANSFORMATION_AES = "AES/CBC/PKCS5Padding";

  /**
   * Specifies the encryption algorithm
   */
  private static final String ENCRYPTION_ALGORITHM = "AES";

  private static final String GUARD_PARAMETER_JAVA_HOME = "java.home";
  private static final String GUARD_PARAMETER_READ = "read";

  private SecretKey secretKey;

  private GuardedObject guardedEncryptedPayload;
  /**
   * The cipher's initialization parameter
   */
  private GuardedObject guardedCipherInitVector;

  /**
   * Volatile so isSet() sees changes made by destroy() on another thread.
   */
  private volatile boolean isSet;

  private String type = "basic";
  private String resourceName = "unknown";

  /**
   * Stored only; isValid() does not read it.
   */
  private long expiresIn = -1;

  // The default means not expire
  private long expiresOn = -1;

  private long notValidBefore = -1;

  /**
   * The constructor
   *
   * @param payload The payload to protect
   * @throws IOException Thrown in case of an error
   */
  public CipherInfo(String payload) throws IOException {

    // A null or empty payload leaves no key or data, so isSet() is false and deCrypt() returns
    // null.
    if (payload == null || payload.length() <= 0) return;

    try {
      encryptPayload(payload);
      isSet = true;
    }
    catch (Exception e) {
      // Clears any key or IV already created before rethrowing.
      destroy();
      logger.error("Exception occurred", e);
      throw new IOException(e);
    }
  }

  private SecretKey generateSecretKey()
          throws NoSuchAlgorithmException {

    int maxKeyLength;

    maxKeyLength = Cipher.getMaxAllowedKeyLength(ENCRYPTION_ALGORITHM);

    // Uses a 256-bit key when the JCE policy allows it, otherwise 128 bits.
    if (maxKeyLength < 256) {
      maxKeyLength = 128;
    }
    else {
      maxKeyLength = 256;
    }

    KeyGenerator keyGenerator = KeyGenerator.getInstance(ENCRYPTION_ALGORITHM);
    keyGenerator.init(maxKeyLength);
    return keyGenerator.generateKey();
  }

  /**
   * For AES the block size is 16, giving a 16-byte random IV per instance.
   */
  private byte[] createRandomCipherInitVector(int blockSize) {

    byte[] ivParm = new byte[blockSize];
    SecureRandom random = new SecureRandom();
    random.nextBytes(ivParm);
    return ivParm;
  }

  private void encryptPayload(String payload)
          throws Exception {
    secretKey = generateSecretKey();

    Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER_TRANSFORMATION_AES);
    int blockSize = cipher.getBlockSize();

    // getObject() checks read permission on java.home with the installed SecurityManager, if any.
    Guard p = new PropertyPermission(GUARD_PARAMETER_JAVA_HOME, GUARD_PARAMETER_READ);
    guardedCipherInitVector = new GuardedObject(createRandomCipherInitVector(blockSize), p);

    // The same IV array is reused by deCrypt(). Zeroing it in destroy() makes the payload
    // unrecoverable.
    IvParameterSpec ivSpec = new IvParameterSpec(((byte[]) guardedCipherInitVector.getObject()));
    cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

    // Encoded as UTF-8; deCrypt() decodes with the same charset.
    guardedEncryptedPayload = new GuardedObject(cipher.doFinal(payload.getBytes(StandardCharsets.UTF_8)), p);
  }

  /**
   * Decrypts the payload to its original form
   *
   * @return The payload in its original form
   * @throws IOException Thrown in case of an error
   */
  public String deCrypt() throws IOException {
    // Returns null when the payload was never set or destroy() has run.
    if (guardedEncryptedPayload == null) return null;

    try {
      Cipher cipher = Cipher.getInstance(ENCRYPTION_CIPHER_TRANSFORMATION_AES);
      IvParameterSpec ivSpec = new IvParameterSpec(((byte[]) guardedCipherInitVector.getObject()));

      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

      return new String(cipher.doFinal((byte[]) guardedEncryptedPayload.getObject()), StandardCharsets.UTF_8);
    }
    catch (Exception e) {
      // Any failure destroys the state, so later calls return null.
      destroy();
      logger.error("Exception occurred", e);
      throw new IOException(e);
    }
  }

  /**
   * Fills the encrypted payload and the cipher IV with zeros, cleaning the references
   */
  public void destroy() {
    // The finally block drops all references even if a guard check throws before zeroing.
    try {
      this.isSet = false;

      if (guardedEncryptedPayload != null) {
        Arrays.fill((byte[]) guardedEncryptedPayload.getObject(), (byte) 0);
      }

      if (guardedCipherInitVector != null) {
        Arrays.fill((byte[]) guardedCipherInitVector.getObject(), (byte) 0);
      }
    }
    finally {
      secretKey = null;
      guardedCipherInitVector = null;
      guardedEncryptedPayload = null;
    }
  }

  /**
   * Returns if the {@link CipherInfo} object is set (does not check for validity)
   *
   * @return True if set otherwise false
   */
  public boolean isSet() {
    return this.isSet;
  }

  public String getType() {
    return type;
  }

  public void setType(String value) {
    this.type = value;
  }

  public String getResourceName() {
    return resourceName;
  }

  public void setResourceName(String value) {
    this.resourceName = value;
  }

  public long getExpiresIn() {
    return expiresIn;
  }

  public void setExpiresIn(long value) {
    this.expiresIn = value;
  }

  public long getExpiresOn() {
    return expiresOn;
  }

  public void setExpiresOn(long value) {
    this.expiresOn = value;
  }

  public long getNotValidBefore() {
    return notValidBefore;
  }

  public void setNotValidBefore(long value) {
    notValidBefore = value;
  }

  /**
   * Checks if the encrypted payload is not expired
   *
   * @return True if it is not expired otherwise false
   */
  public boolean isValid() {
    // An expiresOn of -1 means it never expires, and notValidBefore is then ignored.
    if (expiresOn == -1) return true;
    // Epoch seconds. With notValidBefore 1000 and expiresOn 1600, it is valid for now from 1000 to
    // 1599.
    long now = System.currentTimeMillis() / 1000;

    return now >= notValidBefore && now < expiresOn;
  }
}
