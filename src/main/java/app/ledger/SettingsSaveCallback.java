package app.ledger;

import java.util.function.Consumer;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Keeps the plan settings locally once the server has saved them. */
public final class SettingsSaveCallback implements Consumer {
    public final MainActivity activity;
    public final JSONObject settings;
    public final int mode;

    public SettingsSaveCallback(MainActivity activity, JSONObject settings, int mode) {
        this.activity = activity;
        this.settings = settings;
        this.mode = mode;
    }

    @Override
    public final void accept(Object response) {
        try {
            ExportUtils.saveSettings(activity, settings);
        } catch (Exception e) {
            activity.showError(e);
            return;
        }
        activity.showToast("تنظیمات پلن‌ها در مرکز مدیریت ذخیره شد.");
        // Reads the saved settings back from the server; they replace the local copy.
        ApiClient.request(activity, "subscription", "admin", new ServerEventHandler(activity, 13), new ServerEventHandler(activity, 7), null);
    }
}
