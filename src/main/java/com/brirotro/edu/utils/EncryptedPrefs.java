/*
 * Keeps string values in a private SharedPreferences file. Each value is encrypted with AES in CBC
 * mode and stored as Base64 text. When the encrypted flag is set, each key name is also stored as
 * its Base64 AES ECB encryption. The constructor initializes three Cipher objects once from a
 * SHA-256 hash of the passphrase, and every later put and get reuses them. A value reads back only
 * under the same passphrase and encrypted flag it was written with.
 */
package com.brirotro.edu.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores key/value pairs in shared preferences, encrypting values before
 * saving and decrypting values read back, using key-based AES encryption.
 *
 */
public class EncryptedPrefs {
    private final SharedPreferences prefs;
    private final boolean encrypted;
    /**
     * Used only for key names: with no IV it maps a given key to the same bytes every time, which
     * lets getValue find the name putValue wrote.
     */
    private final Cipher ecbCipher;
    private final Cipher encryptCipher;
    private final Cipher decryptCipher;

    /**
     * Creates a new EncryptedPrefs.
     *
     * @param context
     *            the android context.
     * @param preferencesName
     *            name of the shared preferences to read and write.
     * @param key
     *            passphrase from which the AES key is derived.
     * @param encrypted
     *            whether or not keys should also be written encrypted in the
     *            shared preferences.
     * @throws CryptoException if the ciphers cannot be set up.
     */
    public EncryptedPrefs(final Context context, final String preferencesName, final String key, final boolean encrypted) throws CryptoException {
        try {
            this.encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            this.ecbCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            this.initCiphers(key);
            this.prefs = context.getSharedPreferences(preferencesName,
                    Context.MODE_PRIVATE);
            this.encrypted = encrypted;

        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Wraps any doFinal failure, such as bad padding when decrypting with another passphrase, in
     * the unchecked CryptoException.
     */
    private static byte[] doCipher(final Cipher c, final byte[] src)
            throws CryptoException {
        try {
            return c.doFinal(src);
        } catch (final Exception e) {
            throw new CryptoException(e);
        }
    }

    private String encryptKey(final String key) {
        return encrypted ? encrypt(key, ecbCipher) : key;
    }

    /**
     * Takes the first getBlockSize() bytes (16 for AES) of a constant string, so the IV is the
     * same on every run and values written in an earlier session still decrypt; the string must be
     * at least one block long or arraycopy throws.
     */
    protected IvParameterSpec createIv() {
        final byte[] bytes = new byte[encryptCipher.getBlockSize()];
        final byte[] ivKey = "fldsjfodasjifudslfjdsaofshaufihadsf".getBytes();
        System.arraycopy(ivKey, 0, bytes, 0, encryptCipher.getBlockSize());
        return new IvParameterSpec(bytes);
    }

    protected SecretKeySpec createKey(final String encryptKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // SHA-256 always yields 32 bytes, so any passphrase becomes a 256-bit AES key.
        final byte[] hashed = sha256(encryptKey);
        return new SecretKeySpec(hashed, "AES/CBC/PKCS5Padding");
    }

    public String getValue(final String key) throws CryptoException {
        if (prefs.contains(encryptKey(key))) {
            // The empty default is never used, since contains was checked first; an absent key
            // returns null.
            final String encryptedValue = prefs.getString(encryptKey(key), "");
            return decrypt(encryptedValue);
        } else {
            return null;
        }
    }

    protected void initCiphers(final String key)
            throws UnsupportedEncodingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        final IvParameterSpec ivParams = createIv();
        final SecretKeySpec keyParams = createKey(key);

        encryptCipher.init(Cipher.ENCRYPT_MODE, keyParams, ivParams);
        decryptCipher.init(Cipher.DECRYPT_MODE, keyParams, ivParams);
        ecbCipher.init(Cipher.ENCRYPT_MODE, keyParams);
    }

    protected byte[] sha256(final String msg)
            throws UnsupportedEncodingException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        return digest.digest(msg.getBytes("UTF-8"));
    }

    private void putEncrypted(final String key, final String value)
            throws CryptoException {
        final String encryptedValue = encrypt(value, encryptCipher);
        prefs.edit().putString(key, encryptedValue).commit();
    }

    public void putValue(final String key, final String value) {
        // A null value deletes the entry, so a later getValue returns null.
        if (value == null) {
            prefs.edit().remove(encryptKey(key)).commit();
        } else {
            putEncrypted(encryptKey(key), value);
        }
    }

    protected String decrypt(final String src) {
        // doFinal resets the cipher to its initialized state, so the shared instance decrypts the
        // next value with the same key and IV.
        final byte[] decrypted = Base64.decode(src, Base64.NO_WRAP);
        final byte[] cleartext = doCipher(decryptCipher, decrypted);
        try {
            return new String(cleartext, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    public void clearAll() {
        // Empties the whole preferences file, including entries this class did not write.
        prefs.edit().clear().commit();
    }

    protected String encrypt(final String src, final Cipher c)
            throws CryptoException {
        byte[] cleartext;
        try {
            cleartext = doCipher(c, src.getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
        // NO_WRAP keeps the Base64 text on one line, so the stored string has no line breaks.
        return Base64.encodeToString(cleartext, Base64.NO_WRAP);
    }

    public static class CryptoException extends RuntimeException {
        public CryptoException(final Throwable e) {
            super(e);
        }
    }
}
