package app.ledger;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/**
 * Handles user list responses and subscription update results.
 */
public final class UserListConsumer implements Consumer {
    /**
     * Mode 0 renders a user-list response. Any other mode treats the response as a finished update
     * and reloads the same query and page.
     */
    public final int mode;

    public final MainActivity activity;
    public final LinearLayout layout;
    public final String query;
    public final int page;
    public UserListConsumer(MainActivity activity, LinearLayout layout, String query, int page, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
        this.query = query;
        this.page = page;
    }

    @Override
    public final void accept(Object response) {
        switch (mode) {
            case 0:
                JSONObject data = (JSONObject) response;
                layout.removeAllViews();
                JSONArray items = data.optJSONArray("items");
                // A missing or empty items array leaves only the not-found label in the cleared
                // list.
                if (items == null || items.length() == 0) {
                    layout.addView(activity.createLabel("کاربری برای این جستجو پیدا نشد.", 13, MainActivity.GREY, false));
                    return;
                }

                // Parallel arrays: statuses[i] is the server value shown as titles[i]. Keep both
                // in the same order.
                String[] statuses = {"active", "trial", "cancelled", "suspended", "expired"};
                String[] titles = {"فعال", "آزمایشی", "لغوشده", "محدودشده", "منقضی"};

                for (int i = 0; i < items.length(); i++) {
                    JSONObject u = items.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (u == null) continue;

                    int id = u.optInt("id", 0);
                    LinearLayout card = activity.addCard(layout);
                    card.addView(activity.createLabel(u.optString("name", "کاربر تیسا"), 16, MainActivity.NAVY, true));
                    card.addView(activity.createLabel("موبایل: " + u.optString("phone", "ثبت نشده") + " · ثبت\u200cنام: " + u.optString("registered", "—"), 12, MainActivity.GREY, false));
                    card.addView(activity.createLabel("نقش: " + u.optString("roles", "کاربر") + " · اشتراک: " + u.optString("subscription", "trial"), 12, MainActivity.GREY, false));

                    Spinner statusSpinner = new Spinner(activity);
                    statusSpinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, titles));

                    String current = u.optString("subscription", "trial");
                    // An unknown subscription value leaves the spinner at its first entry.
                    for (int j = 0; j < statuses.length; j++) {
                        if (statuses[j].equals(current)) statusSpinner.setSelection(j);
                    }
                    card.addView(statusSpinner);

                    EditText trialDaysEdit = activity.addEditField(card, "مدت آزمایشی (روز)", "7", true);

                    activity.addMenuItem(card, "ذخیره وضعیت و دسترسی", true, new SubscriptionUpdateTask(activity, statusSpinner, trialDaysEdit, id, statuses, layout, query, page));
                }

                // total falls back to the number of items in this response.
                int count = data.optInt("total", items.length());
                layout.addView(activity.createLabel("نمایش " + items.length() + " از " + count + " کاربر · صفحه " + page, 12, MainActivity.GREY, false));
                // Pages hold 30 users, and the long cast keeps page * 30 from overflowing. With
                // page 2 and total 75, 60 < 75, so a next-page item is shown.
                if ((long) page * 30 < count) {
                    activity.addMenuItem(layout, "صفحه بعد", false, new NextPageAction(activity, layout, query, page));
                }
                return;

            default:
                JSONObject resp = (JSONObject) response;
                activity.showToast("وضعیت کاربر در سرور به\u200cروزرسانی شد.");
                activity.loadUsers(layout, query, page);
        }
    }
}
