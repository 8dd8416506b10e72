package app.ledger;

import android.hardware.biometrics.BiometricPrompt;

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
}
