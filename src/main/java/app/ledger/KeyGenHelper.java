package app.ledger;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

/**
 * Applies the user authentication settings to a key generation spec.
 */
public abstract class KeyGenHelper {
    /**
     * The second argument is a bitmask of the authenticator types allowed to unlock the key.
     */
    public static void configureAuth(KeyGenParameterSpec.Builder builder) {
        // Timeout 0: authentication is required for every use of the key
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
}
