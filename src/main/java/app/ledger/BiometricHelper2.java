package app.ledger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import site.raymand.nativeapp.MainActivity;

/** Fingerprint sign-in: the keystore key, the stored data and the prompt. */
public abstract class BiometricHelper2 {
    public static boolean isBiometricEnabled(MainActivity activity) { throw new UnsupportedOperationException("isBiometricEnabled"); }
    public static boolean isDeviceSecured(MainActivity activity) { throw new UnsupportedOperationException("isDeviceSecured"); }
    public static SecretKey getOrCreateKey() throws Exception { throw new UnsupportedOperationException("getOrCreateKey"); }
    public static void clearBiometricData(MainActivity activity) { throw new UnsupportedOperationException("clearBiometricData"); }
    public static void authenticate2(MainActivity activity, String title, Cipher cipher, BiometricCipherCallback callback, ServerEventHandler onFailure) { throw new UnsupportedOperationException("authenticate2"); }
}
