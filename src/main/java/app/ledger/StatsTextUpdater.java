/*
 * Writes the outcome of a stats or server request into one TextView, choosing the message by mode.
 * Modes 0 and 2 format a JSONObject with the user count and the admin-verified flag, mode 1
 * reports the server as unreachable, and any other mode reports a stats failure with the given
 * string.
 */
package app.ledger;

import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class StatsTextUpdater implements Consumer {

    public final int mode;
    public final TextView view;

    public StatsTextUpdater(TextView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public final void accept(Object obj) {
        // default sits between the labels, but Java matches case labels wherever they appear, so
        // only codes other than 0, 1 and 2 reach it.
        switch (mode) {
            case 0: {
                JSONObject stats = (JSONObject) obj;
                // A missing users count shows 0, and a missing admin_verified flag shows
                // unverified.
                view.setText("کاربران ثبت‌شده: " + stats.optInt("users", 0) + " · شماره مدیر: " + (stats.optBoolean("admin_verified", false) ? "تأییدشده" : "تأییدنشده"));
                return;
            }
            default: {
                view.setText("دریافت آمار ناموفق بود: " + ((String) obj));
                return;
            }
            case 2: {
                JSONObject stats = (JSONObject) obj;
                view.setText("کاربران ثبت‌شده: " + stats.optInt("users", 0) + " · شماره مدیر: " + (stats.optBoolean("admin_verified", false) ? "تأییدشده" : "تأییدنشده"));
                return;
            }
            case 1: {
                view.setText("سرور در دسترس نیست: " + ((String) obj));
                return;
            }
        }
    }
}
