/*
 * Runs one of three login-screen actions, chosen by the action code. Code 0 saves settings through
 * a SettingsSaveRequest built on the input field. Code 1 checks a typed PIN against the salted
 * hash in the activity preferences, keeping a failure counter and a timed lockout. Any other code
 * sends an OTP request for the typed phone number on a background executor. Outcomes appear as
 * toasts, as shown errors, or through the success and error callbacks.
 */
package app.ledger;

import android.content.SharedPreferences;
import android.util.Base64;
import android.widget.EditText;

import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class LoginActionTask implements Runnable {
  public final int action;
  public final MainActivity activity;
  public final EditText input;

  public LoginActionTask(MainActivity activity, EditText input, int action) {
    this.action = action;
    this.activity = activity;
    this.input = input;
  }

  @Override
  public final void run() {
    switch (action) { case 0:
      
      activity.getClass();
      activity.saveSettings(new SettingsSaveRequest(2, input));
      break;
    case 1:
      
      SharedPreferences preferences = activity.getPreferences(0);
      long lockUntil = preferences.getLong("pin_lock_until", 0L);
      // While the stored lock time is still in the future, the PIN is not checked at all.
      if (System.currentTimeMillis() < lockUntil) {
        activity.showToast("پس از پایان محدودیت امنیتی دوباره تلاش کنید.");
        break;
      }
      try {
        // Salt and hash are stored as Base64 without line wraps. The key is derived again from the
        // typed PIN with the same salt and compared with the stored hash.
        byte[] salt = Base64.decode(preferences.getString("pin_salt", ""), Base64.NO_WRAP);
        byte[] stored = Base64.decode(preferences.getString("pin_hash", ""), Base64.NO_WRAP);
        byte[] derived = MainActivity.deriveKey(salt, input.getText().toString().toCharArray());
        // MessageDigest.isEqual compares the two arrays in constant time. The derived key is
        // zeroed right after the comparison.
        boolean matched = MessageDigest.isEqual(stored, derived);
        Arrays.fill(derived, (byte) 0);
        if (matched) {
          // A match resets the failure counter and clears any lock before the subscription is
          // refreshed.
          preferences.edit().putInt("pin_fail", 0).remove("pin_lock_until").apply();
          activity.refreshSubscription();
        } else {
          // On the fifth failure the counter is written back as 0, so the next lockout needs five
          // new failures.
          int failed = preferences.getInt("pin_fail", 0) + 1;
          SharedPreferences.Editor editor = preferences.edit().putInt("pin_fail", failed);
          // Five wrong attempts lock PIN entry for two minutes.
          if (failed >= 5) editor.putInt("pin_fail", 0).putLong("pin_lock_until", System.currentTimeMillis() + 120000L);
          editor.apply();
          activity.showToast("رمز اشتباه است.");
        }
      } catch (Exception exception) {
        activity.showError(exception);
      }
      break;
    default:
      
      activity.getClass();
      String rawPhone = input.getText().toString();
      VerifyResponseHandler onSuccess = new VerifyResponseHandler(activity, rawPhone, 0);
      ServerEventHandler onError = new ServerEventHandler(activity, 0);
      String normalized = OtpClient.normalizePhone(rawPhone);
      // An empty normalized result means the number was not accepted, so only the error callback
      // runs and no request is sent.
      if (normalized.isEmpty()) {
        onError.accept("شماره موبایل ایرانی معتبر وارد کنید.");
        break;
      }
      try {
        JSONObject body = new JSONObject().put("phone", normalized);
        // The shared flag lets only one request claim it; while another holds it, this request is
        // refused.
        if (!OtpClient.requestBusy.compareAndSet(false, true)) {
          onError.accept("درخواست قبلی در حال پردازش است.");
        } else {
          RequestTask worker = new RequestTask("request", body, activity, onSuccess, onError);
          OtpClient.executor.execute(worker);
        }
      } catch (Exception exception) {
        // Only building the JSON body is inside this try, because the network work runs later on
        // the executor.
        onError.accept("خطا در ساخت درخواست.");
      }
      break;
    }
  }
}
