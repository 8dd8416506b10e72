/*
 * Calls OtpClient.postOtpRequest with action and body off the UI thread, then posts the outcome to
 * the UI thread: the answer goes to onSuccess, or an error message goes to onFailure.
 */
package app.ledger;

import java.util.function.Consumer;

import org.json.JSONObject;

import app.ui.UiRunnable;
import site.raymand.nativeapp.MainActivity;

/** Sends one SMS-service request off the UI thread and answers on it. */
public final class RequestTask implements Runnable {
    public final String action;
    public final JSONObject body;
    public final MainActivity activity;
    public final Consumer onSuccess;
    public final Consumer onFailure;

    public RequestTask(String action, JSONObject body, MainActivity activity, Consumer onSuccess, Consumer onFailure) {
        this.action = action;
        this.body = body;
        this.activity = activity;
        this.onSuccess = onSuccess;
        this.onFailure = onFailure;
    }

    @Override
    public final void run() {
        Object answer;
        int mode = 0;
        try {
            answer = OtpClient.postOtpRequest(action, body);
        } catch (Exception e) {
            // A null exception message falls back to a fixed text, so onFailure always gets a
            // string.
            answer = e.getMessage() == null ? "خطای ارتباط با سرور" : e.getMessage();
            mode = 1;
        } finally {
            // Cleared in finally, so the busy flag is reset whether the request succeeds or
            // throws.
            OtpClient.requestBusy.set(false);
        }
        activity.runOnUiThread(mode == 0 ? new UiRunnable(onSuccess, answer, 0) : new UiRunnable(onFailure, answer, 1));
    }
}
