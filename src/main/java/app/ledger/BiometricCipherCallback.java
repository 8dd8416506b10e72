package app.ledger;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;

import java.util.Arrays;

import javax.crypto.Cipher;

import site.raymand.nativeapp.MainActivity;

/** Mode 0 stores the data the unlocked cipher encrypts; mode 1 decrypts it and signs in. */
public final class BiometricCipherCallback extends BiometricPrompt.AuthenticationCallback {
    public final Object target;
    public final Runnable next;
    public final ServerEventHandler onFailure;
    public final int mode;

    public BiometricCipherCallback(Object target, Runnable next, ServerEventHandler onFailure, int mode) {
        this.target = target;
        this.next = next;
        this.onFailure = onFailure;
        this.mode = mode;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        try {
            Cipher cipher = result.getCryptoObject().getCipher();
            if (mode == 0) {
                // Mode 0: target is the activity; a random secret sealed by the unlocked key marks the enrolment.
                MainActivity activity = (MainActivity) target;
                byte[] secret = new byte[32];
                activity.random.nextBytes(secret);
                byte[] sealed = cipher.doFinal(secret);
                Arrays.fill(secret, (byte) 0);
                activity.getPreferences(Context.MODE_PRIVATE).edit().putString("bio_iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                        .putString("bio_ciphertext", Base64.encodeToString(sealed, Base64.NO_WRAP)).putBoolean("bio_enabled", true).apply();
            } else {
                // Mode 1: target is the stored ciphertext; only the unlocked key opens it.
                Arrays.fill(cipher.doFinal((byte[]) target), (byte) 0);
            }
            next.run();
        } catch (Exception e) {
            onFailure.accept(mode == 0 ? "فعال‌سازی اثر انگشت انجام نشد." : "اثر انگشت نیاز به فعال‌سازی دوباره دارد. با رمز وارد شو.");
        }
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        onFailure.accept(String.valueOf(errString));
    }
}
