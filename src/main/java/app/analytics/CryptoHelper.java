/*
 * Encrypts and decrypts app data with AES in CBC mode, using a data key (DEK) that the database
 * holds only in wrapped, encrypted form. getDataKey first returns the cached key. Failing that, it
 * loads the wrapped key through NotesDbHelper and unwraps it with the wrap key. If nothing is
 * stored, it generates a fresh 128-bit key and saves its wrapped copy first. The string and byte
 * encrypt/decrypt methods all pass through encryptAes/decryptAes with that cached key, while
 * decryptWithPassword and decryptWithKey use keys from the caller. Values cross the database
 * boundary as Base64 text.
 */
package app.analytics;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    private static final String TAG = "TAGGG : " + CryptoHelper.class.getSimpleName();

    private final Context context;
    private final NotesDbHelper notesDb;
    private final AppPreferences settings;

    /**
     * Filled on first use by getWrapKey and reused after that.
     */
    private byte[] wrapKey;  // Key for encrypting DEK
    /**
     * Set only by getDataKey and generateAndStoreDek. No method resets it to null, so once set,
     * every later call uses this cached value without reading the database.
     */
    private byte[] dataKey;  // Key for encrypting user data

    public CryptoHelper(Context ctx, NotesDbHelper dbHelper, AppPreferences settings) {
        this.context = ctx;
        this.notesDb = dbHelper;
        this.settings = settings;
    }

    /**
     * Two keys in current model:
     * <p>
     * 1. Wrap key (fixed) — used exclusively
     * to encrypt/decrypt the Data Encryption Key (DEK). Hardcoded in the app.
     * <p>
     * 2. User's Data Encryption Key (DEK) — AES key generated randomly on-device.
     * Used to encrypt user data.
     * Encrypted with the Wrap key and stored in the database.
     * <p>
     * AES with zero IV; AES key size — 128 bits.
     */
    private byte[] decryptWithWrapKey(byte[] bytes) {
        // Any input that is not a valid ciphertext under the wrap key makes decryptAes throw
        // IllegalStateException.
        return decryptAes(getWrapKey(), bytes);
    }

    private byte[] encryptWithWrapKey(byte[] bytes) {
        return encryptAes(getWrapKey(), bytes);
    }

    /**
     * Wraps the raw key, Base64-encodes it and writes it through saveDek into row 1 of
     * service_data, replacing whatever DEK was there.
     */
    private void storeWrappedDek(byte[] dataKey) {
        byte[] wrapped = encryptWithWrapKey(dataKey);
        byte[] saltBase64 = wrapped;
        String dek = toBase64(saltBase64);
        notesDb.saveDek(dek);
    }

    /**
     * Lazy cache, so the derivation runs once per instance.
     */
    private byte[] getWrapKey() {
        if (wrapKey == null) {
            wrapKey = deriveWrapKey();
        }
        return wrapKey;
    }

    /**
     * Builds the wrap key by XOR-ing two Base64-decoded constants byte by byte. The output takes
     * the first array's length.
     */
    private byte[] deriveWrapKey() {
        byte[] k1 = Base64.decode("1LcQ+TqXEYT0ZrvM05qqSA==", Base64.DEFAULT);
        byte[] k2 = Base64.decode("NdVVT3anQR5ne2RR90HqIw==", Base64.DEFAULT);
        byte[] out = new byte[k1.length];
        for (int i = 0; i < k2.length; i++)
            out[i] = (byte) (k1[i] ^ k2[i]);
        return out;
    }

    /**
     * Hashes the password's bytes, in the platform default charset, to a 16-byte MD5 digest that
     * decryptWithPassword uses directly as an AES-128 key. A null password throws
     * NullPointerException.
     */
    public byte[] deriveMd5Key(String password) {
        byte[] encryptionKey;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.reset();
            md5.update(password.getBytes());
            encryptionKey = md5.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 - no algorithm: " + e.getMessage());
        }
        if (encryptionKey == null)
            throw new IllegalStateException("encryptionKey is null though set right now");
        return encryptionKey;
    }

    /**
     * The order is cache, then stored DEK, then a new key. On a fresh install service_data has no
     * row, so getStoredDek returns null. generateAndStoreDek then sets dataKey and writes the
     * wrapped copy, and the next call returns the cached field.
     */
    private byte[] getDataKey() {
        if (dataKey != null) return dataKey;
        String dekEncodedFromBase64 = notesDb.getStoredDek();
        if (dekEncodedFromBase64 != null) {
            dataKey = decryptWithWrapKey(fromBase64(dekEncodedFromBase64));
        } else {
            generateAndStoreDek();
        }
        return dataKey;
    }

    /**
     * Returns the 16 raw bytes of a randomly generated 128-bit AES key.
     */
    private byte[] generateDataKey() {
        SecretKeySpec secretKey;
        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(128);
            secretKey = (SecretKeySpec) keyGen.generateKey();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            throw new IllegalStateException("Can not generate new data encryption key", e);
        }
        return secretKey.getEncoded();
    }

    /**
     * Generates and stores a NEW Data Encryption Key (DEK),
     * wrapping it with the hardcoded wrap key.
     * WARNING: replaces the existing key; data encrypted with the old key can no longer be decrypted.
     */
    public void generateAndStoreDek() {
        // The field is set before storing, so the cached key is the same one whose wrapped form is
        // saved.
        dataKey = generateDataKey();
        storeWrappedDek(dataKey);
    }

    //data encryption

    /**
     * Encrypt a string for saving data into database.
     */
    public String encryptString(String stringUnencrypted) {
        byte[] valueUnencrypted = stringUnencrypted.getBytes(StandardCharsets.UTF_8);
        byte[] valueEncrypted = encryptBytes(valueUnencrypted);
        // Base64.DEFAULT adds line breaks to longer output. fromBase64 decodes with the same flag,
        // so decryptString accepts the result.
        return toBase64(valueEncrypted);
    }

    /**
     * Encrypt bytes for saving data into database.
     */
    public byte[] encryptBytes(byte[] bytesUnencrypted) {
        return encryptAes(getDataKey(), bytesUnencrypted);
    }

    /**
     * Decrypt a string retrieved from database.
     */
    public String decryptString(String valueEncrypted) {
        // Null maps to an empty string instead of an exception. Malformed Base64 or a wrong key
        // still throws.
        if (valueEncrypted == null) return "";
        byte[] bytes = fromBase64(valueEncrypted);
        byte[] decrypted = decryptBytes(bytes);
        return new String(decrypted);
    }

    public byte[] decryptBytes(byte[] bytes) {
        return decryptAes(getDataKey(), bytes);
    }

    /**
     * Any failure (bad Base64, wrong password, bad padding, or the IllegalStateException from
     * decryptAes) is logged, and the input string comes back unchanged instead of an exception
     * being thrown.
     */
    public String decryptWithPassword(String password, String decrypted) {
        try {
            byte[] bytes = fromBase64(decrypted);
            bytes = decryptAes(deriveMd5Key(password), bytes);
            Log.d(TAG, "Decryption success: bytes legnth = " + bytes.length);
            return new String(bytes);
        } catch (Exception e) {
            Log.e(TAG, "Error decrypting: " + e.getMessage());
            return decrypted;
        }
    }

    public String decryptWithKey(String dbCryptData, byte[] encryptionKey) {
        // A null key returns the input as is. A decryption failure returns null, which differs
        // from decryptWithPassword.
        if (encryptionKey == null)
            return dbCryptData;
        try {
            byte[] bytesToDecrypt = fromBase64(dbCryptData);
            SecretKey skeySpec = makeKeySpec(encryptionKey);
            // For AES, the JCE treats the name PKCS5Padding like the PKCS7Padding used by
            // decryptAes.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, createZeroIv());
            byte[] clearBytes = cipher.doFinal(bytesToDecrypt);
            return new String(clearBytes);
        } catch (Exception e) {
            Log.e(TAG, "Can not decrypt with key: " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * AES decryption. zero IV vector
     */
    private byte[] decryptAes(byte[] encryptionKey, byte[] bytesToDecrypt) {
        try {
            SecretKey skeySpec = makeKeySpec(encryptionKey);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, createZeroIv());
            return cipher.doFinal(bytesToDecrypt);
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, including a wrong key or bad padding, is rethrown as
            // IllegalStateException. The message includes the saved version code from settings.
            throw new IllegalStateException("Can not decrypt with AES, saved version = " + settings.getVersionCode(), e);
        }
    }

    /**
     * AES encryption. zero IV vector
     */
    private byte[] encryptAes(byte[] encryptionKey, byte[] bytesUnencrypted) {
        try {
            SecretKey skeySpec = makeKeySpec(encryptionKey);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, createZeroIv());
            return cipher.doFinal(bytesUnencrypted);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException("Can not encrypt with AES", e);
        }
    }

    private String toBase64(byte[] key) {
        return Base64.encodeToString(key, Base64.DEFAULT);
    }

    private byte[] fromBase64(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    private IvParameterSpec createZeroIv() {
        // CBC needs an IV of exactly one AES block, which is 16 bytes.
        byte[] iv = new byte[16];
        Arrays.fill(iv, (byte) 0);
        return new IvParameterSpec(iv);
    }

    private SecretKey makeKeySpec(byte[] encryptionKey) {
        return new SecretKeySpec(encryptionKey, "AES");
    }

    /**
     * Returns the SHA-1 digest (20 bytes) of the string's default-charset bytes as Base64. It
     * returns null only if SHA1 is unavailable.
     */
    public String sha1Base64(String strToEnc) {
        MessageDigest md1;
        try {
            md1 = MessageDigest.getInstance("SHA1");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        md1.reset();
        md1.update(strToEnc.getBytes());
        byte[] digest = md1.digest();
        // trim removes the trailing newline that Base64.DEFAULT appends.
        return Base64.encodeToString(digest, Base64.DEFAULT).trim();
    }

}
