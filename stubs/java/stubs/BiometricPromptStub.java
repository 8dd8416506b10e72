// Stand-in for the system's biometric service, which Robolectric lacks: a shadow of BiometricPrompt
// that keeps the prompt's crypto object and the app's callback, so a test can play the user by
// calling that callback (pass()) or the prompt's "sign in with PIN" button (usePin()). Use with @Config(shadows = stubs.BiometricPromptStub.class).
package stubs;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(BiometricPrompt.class)
public class BiometricPromptStub {
    @RealObject BiometricPrompt real;
    public static BiometricPrompt prompt;
    public static BiometricPrompt.CryptoObject crypto;
    public static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(BiometricPrompt.CryptoObject crypto, CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        BiometricPromptStub.crypto = crypto;
        BiometricPromptStub.callback = callback;
        prompt = real;
    }

    /** The user's finger is accepted: the app's callback gets the prompt's crypto object. */
    public static void pass() {
        BiometricPrompt.AuthenticationCallback appCallback = callback;
        callback = null;
        appCallback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto), ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** The user taps the prompt's negative button: its listener runs. */
    public static void usePin() {
        Object button = ReflectionHelpers.getField(prompt, "mNegativeButtonInfo");
        ((DialogInterface.OnClickListener) ReflectionHelpers.getField(button, "listener")).onClick(null, DialogInterface.BUTTON_NEGATIVE);
    }

    @Resetter
    public static void reset() {
        prompt = null;
        crypto = null;
        callback = null;
    }
}
