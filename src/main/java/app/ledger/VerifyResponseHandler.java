/*
 * Handles a JSON response, with the handling chosen by an integer mode fixed at construction. Mode
 * 0 checks a challenge id and builds the card for entering the one-time code. Mode 1 decodes and
 * displays a Base64 receipt image. Any other mode completes phone verification: it clears stored
 * sessions, saves new ones, records the verified phone, and routes to PIN setup, the PIN lock or a
 * screen. Failures on each path are reported through the activity's showError rather than thrown.
 */
package app.ledger;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/**
 * Implements the raw Consumer type, so accept takes an Object and casts it. Any argument that is
 * not a JSONObject throws ClassCastException.
 */
public final class VerifyResponseHandler implements Consumer {
    public final MainActivity activity;
    public final int mode;
    /**
     * Serves as the number to normalize and mask in mode 0, as dialog title text in mode 1, and as
     * the stored verified phone in every other mode.
     */
    public final String phone;

    public VerifyResponseHandler(MainActivity activity, String phone, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.phone = phone;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        JSONObject response = (JSONObject) obj;
        MainActivity mainActivity = this.activity;
        switch (mode) {
            case 0:
                mainActivity.getClass();
                String challengeId = response.optString("challenge_id", "");
                // Only exactly 32 lowercase hex characters pass. The empty default, uppercase hex
                // or any other length leads to the error below.
                if (challengeId != null && challengeId.matches("[a-f0-9]{32}")) {
                    String normalizedPhone = OtpClient.normalizePhone(phone);
                    mainActivity.showLoginScreen("کد یکبارمصرف شش‌رقمی را وارد کنید");
                    LinearLayout card = mainActivity.addCard(mainActivity.contentLayout);
                    // Masks the normalized number by keeping characters 0 to 3 and everything from
                    // index 7. For example, an 11-character number shows its first four and last
                    // four characters with three asterisks between them. A normalized value
                    // shorter than seven characters throws StringIndexOutOfBoundsException.
                    card.addView(mainActivity.createLabel("کد برای " + normalizedPhone.substring(0, 4) + "***" + normalizedPhone.substring(7) + " ارسال شده است.", 14, -16312260, true));
                    card.addView(mainActivity.createLabel("کد پنج دقیقه اعتبار دارد و حداکثر پنج بار قابل آزمایش است.", 12, -10259570, false));
                    EditText codeField = mainActivity.addEditField(card, "کد شش‌رقمی پیامک", "", true);
                    // DialogTask receives the code field, the normalized phone and the challenge
                    // id with mode 0, and acts when this item is chosen. The second item hands off
                    // to ActivityActionRunnable with code 28.
                    mainActivity.addMenuItem(card, "تأیید کد و ثبت‌نام", true, new DialogTask(mainActivity, codeField, normalizedPhone, challengeId, 0));
                    mainActivity.addMenuItem(card, "درخواست مجدد یا اصلاح شماره", false, new ActivityActionRunnable(mainActivity, 28));
                    return;
                }
                mainActivity.showError(new Exception("پاسخ درگاه پیامک معتبر نیست."));
                return;
            case 1:
                mainActivity.getClass();
                try {
                    // Flag 0 is Base64.DEFAULT. A missing field decodes to an empty array, which
                    // yields a null bitmap and the exception below. Malformed Base64 throws
                    // IllegalArgumentException. Both cases end in showError through the catch.
                    byte[] imageBytes = Base64.decode(response.optString("receipt_image", ""), 0);
                    Bitmap receiptBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    // The raw bytes are zeroed as soon as the bitmap is built, since
                    // decodeByteArray does not keep the array.
                    Arrays.fill(imageBytes, (byte) 0);
                    if (receiptBitmap == null) {
                        throw new Exception("تصویر رسید قابل نمایش نیست.");
                    }
                    ImageView imageView = new ImageView(mainActivity);
                    imageView.setImageBitmap(receiptBitmap);
                    imageView.setAdjustViewBounds(true);
                    // setMaxHeight takes effect because adjustViewBounds is on. Combined with
                    // FIT_CENTER, a tall image is scaled down rather than cropped.
                    imageView.setMaxHeight(mainActivity.dp(520));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    new AlertDialog.Builder(mainActivity).setTitle("تصویر رسید · " + phone).setView(imageView).setPositiveButton("بستن", null).show();
                    return;
                } catch (Exception e) {
                    mainActivity.showError(e);
                    return;
                }
            default:
                mainActivity.getClass();
                // Anything other than an explicit true in verified, including a missing field,
                // stops here before any stored session is touched.
                if (!response.optBoolean("verified", false)) {
                    mainActivity.showError(new Exception("پاسخ تأیید شماره معتبر نیست."));
                    return;
                }
                try {
                    // Locks on ExportUtils.class while removing the encrypted_sessions entry.
                    // Existing sessions are cleared before any new one is saved below.
                    synchronized (ExportUtils.class) {
                        mainActivity.getApplicationContext().getSharedPreferences("raymand_secure_session", 0).edit().remove("encrypted_sessions").apply();
                    }
                    String sessionToken = response.optString("session_token", "");
                    long expiresIn = response.optLong("session_expires_in", 0L);
                    // An empty token skips the user session save, leaving no user session after
                    // the clear above. A missing expiry defaults to 0.
                    if (!sessionToken.isEmpty()) {
                        ExportUtils.saveSession(mainActivity, "user", sessionToken, expiresIn);
                    }
                    // The admin session is saved only for one hard-coded number, and only when the
                    // response also sets admin_access. It reuses the same token and expiry.
                    if ("09120000000".equals(phone) && response.optBoolean("admin_access", false)) {
                        ExportUtils.saveSession(mainActivity, "admin", sessionToken, expiresIn);
                    }
                } catch (Exception e) {
                    mainActivity.showError(new Exception("نشست امن ساخته نشد؛ دوباره کد پیامک را تأیید کنید."));
                    return;
                }
                // Records the phone, the current epoch milliseconds and the account id (0 when
                // absent) in the activity's private preferences.
                mainActivity.getPreferences(0).edit().putString("sms_verified_phone", phone).putLong("sms_verified_at", System.currentTimeMillis()).putInt("sms_verified_account_id", response.optInt("account_id", 0)).apply();
                mainActivity.showToast("شماره تلفن تأیید شد.");
                // Without a pin_salt entry, PIN setup is shown. Otherwise an unlocked activity
                // goes straight to a screen, and a locked one shows the PIN lock.
                if (!mainActivity.getPreferences(0).contains("pin_salt")) {
                    mainActivity.showPinSetup();
                    return;
                } else if (mainActivity.unlocked) {
                    mainActivity.showScreen(7);
                    return;
                } else {
                    mainActivity.showPinLock();
                    return;
                }
        }
    }
}
