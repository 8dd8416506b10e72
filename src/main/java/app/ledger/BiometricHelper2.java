package app.ledger;

import android.app.KeyguardManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import site.raymand.nativeapp.MainActivity;

/** Fingerprint sign-in: the keystore key, the stored data and the prompt. */
public abstract class BiometricHelper2 {
    static final String KEY_ALIAS = "raymand_biometric_key";

    /** Enabled once an enrolment has stored its encrypted data. */
    public static boolean isBiometricEnabled(MainActivity activity) {
        return activity.getPreferences(0).getBoolean("bio_enabled", false);
    }

    /** The phone has a secure lock and a strong biometric that can be used now. */
    public static boolean isDeviceSecured(MainActivity activity) {
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        BiometricManager biometrics = activity.getSystemService(BiometricManager.class);
        return keyguard != null && keyguard.isDeviceSecure() && biometrics != null
                && biometrics.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /** The AES key in the AndroidKeyStore that only a biometric authentication unlocks. */
    public static SecretKey getOrCreateKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) return (SecretKey) store.getKey(KEY_ALIAS, null);
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256);
        KeyGenHelper.configureAuth(builder);
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(builder.build());
        return generator.generateKey();
    }

    /** Forgets the enrolment: the stored data and the key. */
    public static void clearBiometricData(MainActivity activity) {
        activity.getPreferences(0).edit().remove("bio_enabled").remove("bio_iv").remove("bio_ciphertext").apply();
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            if (store.containsAlias(KEY_ALIAS)) store.deleteEntry(KEY_ALIAS);
        } catch (Exception e) {
            // No keystore or no key: nothing is left to remove.
        }
    }

    /** Shows the system prompt; a success hands the unlocked cipher to the callback. */
    public static void authenticate2(MainActivity activity, String title, Cipher cipher, BiometricCipherCallback callback, ServerEventHandler onFailure) {
        try {
            BiometricPrompt.Builder builder = BiometricHelper.createBuilder(activity).setTitle(title);
            BiometricHelper.withSubtitle(builder);
            BiometricHelper.withNegativeButton(builder, activity.getMainExecutor(), new DialogClickHandler(7, activity));
            builder.build().authenticate(BiometricHelper.createCryptoObject(cipher), new CancellationSignal(), activity.getMainExecutor(), callback);
        } catch (Exception e) {
            onFailure.accept("احراز هویت بیومتریک در دسترس نیست.");
        }
    }
}
