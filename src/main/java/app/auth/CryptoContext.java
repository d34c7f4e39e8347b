/*
 * Holds one session's RSA and AES primitives and the padding scheme used with them. initRsa, or
 * initRsaFromCertificate which extracts the key from X.509 certificate bytes, sets up an RSA
 * encryptor and an MD5withRSA verifier on one public key. generateAesKey, or initAes with a
 * supplied key, builds matching AES encrypt and decrypt ciphers. All cipher fields start null, so
 * each init must run before the methods that use it.
 */
package app.auth;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoContext {

  public Cipher rsaCipher;
  public Cipher aesEncryptCipher;
  public Cipher aesDecryptCipher;
  public Signature signature;
  private byte[] aesKey;

  /**
   * Signature.verify resets the verifier after checking, so each call checks only the bytes passed
   * to that call.
   */
  public boolean verify(byte[] values, byte[] sig) throws SignatureException {
    signature.update(values);
    return signature.verify(sig);
  }

  public byte[] rsaEncrypt(byte[] data) throws GeneralSecurityException {
    return rsaCipher.doFinal(data);
  }

  public byte[] aesEncrypt(byte[] data, int offset, int length) throws GeneralSecurityException {
    // First byte: number of pads
    int padCount = (16 - (length + 1) % 16) % 16;
    // One leading byte holds the pad count, and the total is a multiple of 16 as the NoPadding
    // cipher requires; for length 20, padCount is (16 - 21 % 16) % 16 = 11, giving 32 bytes, and
    // for length 15 padCount is 0, giving 16.
    byte[] enData = new byte[length + padCount + 1];
    enData[0] = (byte) padCount;
    System.arraycopy(data, offset, enData, 1, length);
    //pad data
    for (int i = length + 1; i < enData.length; i++) {
      // The pad bytes are fixed and never checked, because aesDecrypt strips them using only the
      // count in the first byte.
      enData[i] = (byte) '{';
    }
    return aesEncryptCipher.doFinal(enData);
  }

  public byte[] aesDecrypt(byte[] data) throws GeneralSecurityException {
    byte[] deData = aesDecryptCipher.doFinal(data);
    // The pad count comes back as the first decrypted byte, 0 to 15 when the data came from
    // aesEncrypt.
    int padCount = deData[0];
    // For 32 decrypted bytes with a pad count of 11, this gives 32 - 1 - 11 = 20 bytes of original
    // data.
    int origDataLength = deData.length - 1 - padCount;
    byte[] outData = new byte[origDataLength];
    System.arraycopy(deData, 1, outData, 0, origDataLength);
    return outData;
  }

  public void initAes(byte[] key) throws Exception {
    SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
    // With NoPadding, decrypt input must be a multiple of 16 bytes, which aesEncrypt output always
    // is.
    aesDecryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
    aesDecryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
    aesEncryptCipher = Cipher.getInstance("AES/ECB/NoPadding");
    aesEncryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
  }

  public void initRsa(PublicKey publicKey) throws GeneralSecurityException {
    // The verifier and the RSA cipher are bound to the same public key.
    signature = Signature.getInstance("MD5withRSA");
    signature.initVerify(publicKey);
    rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
    rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
  }

  public void initRsaFromCertificate(byte[] rsaPublicKeyData) throws GeneralSecurityException {
    CertificateFactory x509CertificateFactory = CertificateFactory.getInstance("X509");
    Certificate certificate =
        x509CertificateFactory.generateCertificate(new ByteArrayInputStream(rsaPublicKeyData));
    PublicKey publicKey = certificate.getPublicKey();
    initRsa(publicKey);
  }

  public void generateAesKey() throws Exception {
    KeyGenerator keyGen = KeyGenerator.getInstance("AES");
    // A 256-bit key; its 32 raw bytes are kept so getAesKey can return them.
    keyGen.init(256);
    SecretKey secretKey = keyGen.generateKey();
    this.aesKey = secretKey.getEncoded();
    initAes(aesKey);
  }

  public byte[] getAesKey() {
    return aesKey;
  }
}
