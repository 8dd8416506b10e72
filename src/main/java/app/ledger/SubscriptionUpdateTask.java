/*
 * Sends an admin subscription update for one user. It reads the selected status and the trial day
 * count from the form, clamps both, and posts them through ApiClient as a subscription-update
 * request with admin scope. A UserListConsumer built with the same container, tag and page value
 * handles the reply, and a ServerEventHandler handles server errors. Exceptions raised here are
 * shown by the activity.
 */
package app.ledger;

import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class SubscriptionUpdateTask implements Runnable {
  public final MainActivity activity;
  public final Spinner statusSpinner;
  public final EditText trialDaysField;
  public final int userId;
  public final String[] statuses;
  public final LinearLayout container;
  public final String adminTag;
  public final int pageIndex;

  public SubscriptionUpdateTask(MainActivity activity, Spinner statusSpinner, EditText trialDaysField, int userId, String[] statuses, LinearLayout container, String adminTag, int pageIndex) {
    this.activity = activity;
    this.statusSpinner = statusSpinner;
    this.trialDaysField = trialDaysField;
    this.userId = userId;
    this.statuses = statuses;
    this.container = container;
    this.adminTag = adminTag;
    this.pageIndex = pageIndex;
  }

  @Override
  public final void run() {
    AdapterView spinner = statusSpinner;
    EditText days = trialDaysField;
    int target = userId;
    String[] statuses = this.statuses;
    LinearLayout box = container;
    String token = adminTag;
    int limit = pageIndex;
    MainActivity activity = this.activity;
    activity.getClass();
    try {
      int statusIndex = spinner.getSelectedItemPosition();
      long requestedDays = MoneyMath.ConverterUnit.parseNumber(days.getText().toString());
      // The status index is clamped to 0..4, so statuses needs at least five entries. A day count
      // below 1 becomes 7 and others are clamped to 1..365: for example 0 becomes 7, 30 stays 30
      // and 500 becomes 365.
      JSONObject payload = new JSONObject().put("user_id", target).put("status", statuses[Math.max(0, Math.min(4, statusIndex))]).put("trial_days", Math.max(1, Math.min(365, requestedDays < 1L ? 7 : (int) requestedDays)));
      ApiClient.request(activity, "subscription-update", "admin", new UserListConsumer(activity, box, token, limit, 1), new ServerEventHandler(activity, 8), payload);
    } catch (Exception exception) {
      activity.showError(exception);
    }
  }
}
