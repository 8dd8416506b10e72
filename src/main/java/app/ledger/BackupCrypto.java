/*
 * encrypt draws a fresh salt and nonce, seals the data with the key that cipher derives, and
 * writes salt, nonce and ciphertext in that order. decrypt slices the file at the same offsets and
 * hands the pieces to cipher, so both sides depend on SALT and NONCE staying unchanged.
 */
package app.ledger;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import site.raymand.nativeapp.MainActivity;

/**
 * Password encryption of backups: salt (16 bytes), then the GCM nonce (12 bytes), then the
 * AES-GCM ciphertext with its tag. The key is PBKDF2 of the password with the salt.
 */
public abstract class BackupCrypto {
    /**
     * TAG is in bytes, which is 128 bits once multiplied by 8 for GCMParameterSpec. The shortest
     * valid file is 16 + 12 + 16 = 44 bytes, which holds an empty backup.
     */
    static final int SALT = 16, NONCE = 12, TAG = 16;

    public static byte[] encrypt(byte[] plain, char[] password) throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[SALT], nonce = new byte[NONCE];
        random.nextBytes(salt);
        random.nextBytes(nonce);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, salt, nonce, password).doFinal(plain);
        // For a 100-byte plain text, sealed is 116 bytes with the tag, and out is 16 + 12 + 116 =
        // 144.
        byte[] out = new byte[SALT + NONCE + sealed.length];
        System.arraycopy(salt, 0, out, 0, SALT);
        System.arraycopy(nonce, 0, out, SALT, NONCE);
        System.arraycopy(sealed, 0, out, SALT + NONCE, sealed.length);
        return out;
    }

    public static byte[] decrypt(byte[] file, char[] password) throws Exception {
        if (file.length < SALT + NONCE + TAG) throw new Exception("فایل پشتیبان معتبر نیست یا آسیب دیده است.");
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(file, 0, SALT), Arrays.copyOfRange(file, SALT, SALT + NONCE), password);
        try {
            return cipher.doFinal(file, SALT + NONCE, file.length - SALT - NONCE);
        } catch (AEADBadTagException e) {
            throw new Exception("رمز پشتیبان اشتباه است یا فایل آسیب دیده است.");
        }
    }

    static Cipher cipher(int mode, byte[] salt, byte[] nonce, char[] password) throws Exception {
        byte[] key = MainActivity.deriveKey(salt, password);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG * 8, nonce));
            return cipher;
        } finally {
            Arrays.fill(key, (byte) 0);
        }
    }
}
