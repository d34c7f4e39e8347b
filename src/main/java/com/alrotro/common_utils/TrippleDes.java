/*
 * Turns strings into Base64 Triple DES ciphertext and back with one key. Both constructors build
 * the key from the UTF-8 bytes of a key string and create separate encrypt and decrypt ciphers.
 * Any failure is logged and leaves later fields null, which isOk reports. Each call re-initialises
 * its cipher with the key before use.
 */
package com.alrotro.common_utils;

import android.util.Base64;
import android.util.Log;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class TrippleDes {
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String DESEDE_ENCRYPTION_SCHEME = "DESede";

    private String defaultKeyString = "**********************";
    private SecretKey key;
    private Cipher encrypter;
    private Cipher decrypter;

    public TrippleDes() {
        try {
            // DESedeKeySpec uses the first 24 bytes of the array and throws when there are fewer,
            // leaving all fields null.
            KeySpec ks = new DESedeKeySpec(defaultKeyString.getBytes(DEFAULT_ENCODING));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);

            key = skf.generateSecret(ks);

            // Only the algorithm name is given, so mode and padding are the provider defaults;
            // decryption must use the same defaults.
            encrypter = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
            decrypter = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
        } catch (Exception e) {
            Log.e("Des", "init TrippleDes error:" + e.getMessage());
        }
    }

    public TrippleDes(String keyString) {
        try {
            KeySpec ks = new DESedeKeySpec(keyString.getBytes(DEFAULT_ENCODING));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(DESEDE_ENCRYPTION_SCHEME);
            key = skf.generateSecret(ks);

            encrypter = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
            decrypter = Cipher.getInstance(DESEDE_ENCRYPTION_SCHEME);
        } catch (Exception e) {
            Log.e("Des", "init TrippleDes error:" + e.getMessage());
        }
    }

    /**
     * The decrypter is assigned last in the constructor, so a non-null value means every earlier
     * step succeeded.
     */
    public boolean isOk() {
        return (decrypter != null);
    }

    /**
     * Returns null on any failure, including null input or a failed constructor; otherwise returns
     * Base64 with no line breaks.
     */
    public String encrypt(String unencryptedString) {
        String encryptedString = null;
        try {
            encrypter.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedText = encrypter.doFinal(unencryptedString.getBytes(DEFAULT_ENCODING));
            encryptedString = new String(Base64.encodeToString(encryptedText, Base64.NO_WRAP));
        } catch (Exception e) {
            Log.e("Des", "TrippleDes  encrypt error:" + e.getMessage());
        }
        return encryptedString;
    }

    public String decrypt(String encryptedString) {
        String decryptedText = null;
        try {
            // Base64.DEFAULT decoding also accepts the NO_WRAP text that encrypt produces; any
            // decode or cipher error returns null.
            decrypter.init(Cipher.DECRYPT_MODE, key);
            byte[] encryptedText = Base64.decode(encryptedString, Base64.DEFAULT);
            byte[] plainText = decrypter.doFinal(encryptedText);
            decryptedText = new String(plainText);
        } catch (Exception e) {
            Log.e("Des", "TrippleDes decrypt error" + e.getMessage());
        }
        return decryptedText;
    }
}
