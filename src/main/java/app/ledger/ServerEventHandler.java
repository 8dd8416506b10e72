/*
 * Routes one value from server callbacks to a MainActivity, with the kind fixed at construction
 * choosing what accept does. Most kinds expect a String and pass it, sometimes with a prefix, to
 * showError. Kind 2 turns an announcements payload into a dialog, and kind 11 checks subscription
 * status and may show a gate dialog. Kinds 9, 10 and every unlisted kind merge a subscription JSON
 * object into the settings stored through ExportUtils. Each case casts the value directly, so a
 * value of the wrong runtime type throws ClassCastException.
 */
package app.ledger;

import android.app.AlertDialog;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class ServerEventHandler implements Consumer {

    /**
     * Selects the case in accept; values outside 0 to 12, negatives included, fall to the default
     * case.
     */
    public final int kind;
    /**
     * Activity whose dialogs, error display, stored settings and screen state every case relies
     * on.
     */
    public final MainActivity activity;

    public ServerEventHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void accept(Object value) {
        switch (kind) {
            case 0: {
                final String message = (String) value;
                activity.showError(new Exception(message));
                break;
            }
            case 1: {
                final String error = (String) value;
                activity.showError(new Exception(error));
                break;
            }
            case 2: {
                final JSONObject payload = (JSONObject) value;
                JSONArray announcements = payload.optJSONArray("announcements");
                StringBuilder text = new StringBuilder();
                // The maintenance notice, if flagged, comes first; each announcement object then
                // adds its title and message on two lines, with a blank line between blocks, so
                // two items read T1, M1, blank, T2, M2. Non-object entries are skipped.
                if (payload.optBoolean("maintenance", false))
                    text.append("سرور در وضعیت تعمیر و نگهداری است. اطلاعات آفلاین شما محفوظ است.\n\n");
                if (announcements != null) for (int i = 0; i < announcements.length(); i++) {
                    JSONObject item = announcements.optJSONObject(i);
                    if (item != null) {
                        if (text.length() > 0) text.append("\n\n");
                        text.append(item.optString("title", "اطلاعیه")).append("\n").append(item.optString("message", ""));
                    }
                }
                // A placeholder text is shown when neither maintenance nor any announcement
                // produced text.
                if (text.length() == 0) text.append("اطلاعیه جدیدی وجود ندارد.");
                new AlertDialog.Builder(activity).setTitle("اطلاعیه‌های نمونه").setMessage(text.toString()).setPositiveButton("بستن", null).show();
                break;
            }
            case 3: {
                final String message = (String) value;
                new AlertDialog.Builder(activity)
                        .setTitle("ارتباط با سرور")
                        .setMessage("دریافت اطلاعیه ممکن نشد. اطلاعات مالی و قابلیت‌های آفلاین بدون تغییر در دسترس‌اند.")
                        .setPositiveButton("باشه", null)
                        .show();
                break;
            }
            case 4: {
                final String message = (String) value;
                activity.showError(new Exception("ذخیره در مرکز مدیریت انجام نشد: " + message));
                break;
            }
            case 5: {
                final String message = (String) value;
                activity.showError(new Exception("دریافت تصویر رسید انجام نشد: " + message));
                break;
            }
            case 6: {
                final String message = (String) value;
                activity.showError(new Exception(message));
                break;
            }
            case 7: {
                final String error = (String) value;
                activity.showError(new Exception("ذخیره انجام شد اما تأیید دوباره از سرور ممکن نشد: " + error));
                break;
            }
            case 8: {
                final String message = (String) value;
                activity.showError(new Exception("تغییر وضعیت ناموفق بود: " + message));
                break;
            }
            case 9: {
                final JSONObject raw = (JSONObject) value;
                try {
                    // Merges into freshly loaded settings and compares the result with a second
                    // fresh load, so settings are saved and the subscription screen redrawn only
                    // when the merge actually changed something; any exception is dropped
                    // silently.
                    JSONObject local = ExportUtils.loadSettings(activity);
                    MainActivity.mergeServerSubscription(local, raw);
                    if (!local.toString().equals(ExportUtils.loadSettings(activity).toString())) {
                        ExportUtils.saveSettings(activity, local);
                        if (activity.selectedTab == 10) activity.showScreen(10);
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            case 10: {
                final JSONObject raw = (JSONObject) value;
                try {
                    // Same merge as kind 9: save and redraw tab 10 only on a real change,
                    // swallowing failures.
                    JSONObject local = ExportUtils.loadSettings(activity);
                    MainActivity.mergeServerSubscription(local, raw);
                    if (!local.toString().equals(ExportUtils.loadSettings(activity).toString())) {
                        ExportUtils.saveSettings(activity, local);
                        if (activity.selectedTab == 10) activity.showScreen(10);
                    }
                } catch (Exception ignored) {
                }
                break;
            }
            case 11: {
                final JSONObject sub = (JSONObject) value;
                String status = sub.optString("subscription", "trial");
                // trial_expires is compared with the current time in seconds, and 0 or below means
                // no expiry check; for example, status active with trial_expires 1000 and now 1500
                // is blocked.
                long trialExpires = sub.optLong("trial_expires", 0);
                long now = System.currentTimeMillis() / 1000L;
                // Blocked when stopped outright, or when a trial/active plan is past its expiry time.
                boolean blocked = "suspended".equals(status) || "cancelled".equals(status) || "expired".equals(status) ||
                        (("trial".equals(status) || "active".equals(status)) && trialExpires > 0 && trialExpires <= now);
                // gateShown makes the dialog appear once per blocked period. It is cleared when
                // access is not blocked, so a later block shows it again.
                if (blocked && !activity.gateShown) {
                    activity.gateShown = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle("وضعیت اشتراک")
                            .setMessage("دسترسی این حساب در مرکز مدیریت نمونه متوقف یا منقضی شده است. اطلاعات آفلاین روی گوشی باقی می‌ماند.");
                    // With subscriptionsEnabled true or absent, the button hands off to
                    // DialogClickHandler kind 4; otherwise it only closes the dialog.
                    if (ExportUtils.loadSettings(activity).optBoolean("subscriptionsEnabled", true))
                        builder.setPositiveButton("مشاهده تمدید", new DialogClickHandler(4, activity));
                    else builder.setPositiveButton("باشه", null);
                    builder.show();
                } else if (!blocked) {
                    activity.gateShown = false;
                }
                break;
            }
            case 12: {
                final String message = (String) value;
                activity.showError(new Exception(message));
                break;
            }
            default: {
                final JSONObject raw = (JSONObject) value;
                try {
                    // Unlike kinds 9 and 10, this saves the merged settings unconditionally,
                    // without comparing against the stored copy.
                    JSONObject local = ExportUtils.loadSettings(activity);
                    MainActivity.mergeServerSubscription(local, raw);
                    ExportUtils.saveSettings(activity, local);
                    // Leave the subscription screen once subscriptions are turned off.
                    if (activity.selectedTab == 10 && !local.optBoolean("subscriptionsEnabled", true)) {
                        activity.selectedTab = 0;
                        activity.refreshScreen();
                    }
                } catch (Exception ignored) {
                }
                break;
            }
        }
    }
}
