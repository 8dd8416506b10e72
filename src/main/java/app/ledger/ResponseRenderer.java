/*
 * Renders a server response into a LinearLayout through MainActivity helpers, with the
 * constructor's mode choosing how the argument is read and drawn. Modes 0 and 2 expect a
 * JSONObject whose items array becomes a list of rounded cards: payment requests with receipt
 * details for 0, and the user's own orders for 2. Modes 1 and 3, and any value other than 0 to 3,
 * treat the argument as a failure and show it in a single label. Every branch first clears the
 * container, so each call replaces what an earlier call drew.
 */
package app.ledger;

import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class ResponseRenderer implements Consumer {
    /**
     * Selects the branch in accept. 0 is payment requests, 2 is orders, 1 and 3 are their load
     * failures, and any other value is the user-load failure.
     */
    public final int mode;
    public final MainActivity activity;
    public final LinearLayout container;

    public ResponseRenderer(MainActivity activity, LinearLayout container, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void accept(Object object) {
        LinearLayout item;
        String orderCode;
        switch (this.mode) {
            case 2: {
                this.container.removeAllViews();
                // Casting throws ClassCastException if this mode receives anything other than a
                // JSONObject. A missing or empty items array shows a single placeholder label
                // instead of cards.
                JSONArray items = ((JSONObject) object).optJSONArray("items");
                if (items == null || items.length() == 0) {
                    this.container.addView(this.activity.createLabel("هنوز سفارشی ثبت نکرده‌اید.", 14, -10259570, false));
                    return;
                }
                int i = 0;
                while (i < items.length()) {
                    JSONObject row = items.optJSONObject(i);
                    // Entries that are not JSON objects get no card, but the index still advances
                    // past them.
                    if (row != null) {
                        item = this.activity.createLayout();
                        this.activity.applyPadding(item, 12);
                        item.setBackground(this.activity.roundedBackground(-722948, 12));
                        String planName = row.optString("plan_name", "اشتراک");
                        item.addView(this.activity.createLabel(planName, 15, -16312260, true));
                        item.addView(this.activity.createLabel("کد سفارش: " + row.optString("order_code", "—"), 14, -15571219, true));
                        // Missing fields fall back to defaults. For example, a row holding only
                        // plan_name shows order code "—", the amount as formatCurrency(0) and the
                        // default pending status.
                        StringBuilder statusParts = new StringBuilder().append("مبلغ: ").append(this.activity.formatCurrency(row.optLong("total", 0L))).append("  •  وضعیت: ").append(row.optString("status_label", "در انتظار بررسی"));
                        item.addView(this.activity.createLabel(statusParts.toString(), 12, -10259570, false));
                        // -1 and -2 are the LayoutParams values MATCH_PARENT and WRAP_CONTENT. The
                        // 8 dp bottom margin separates consecutive cards.
                        LinearLayout.LayoutParams itemParams = this.activity.createLayoutParams(-1, -2);
                        itemParams.bottomMargin = this.activity.dp(8);
                        this.container.addView(item, itemParams);
                    }
                    ++i;
                }
                return;
            }
            case 1: {
                this.container.removeAllViews();
                // The failure value is joined by string concatenation, so the user sees its
                // toString text.
                this.container.addView(this.activity.createLabel("دریافت درخواست‌ها ناموفق بود: " + object, 13, -4969136, false));
                return;
            }
            case 0: {
                this.container.removeAllViews();
                JSONArray items = ((JSONObject) object).optJSONArray("items");
                if (items == null || items.length() == 0) {
                    this.container.addView(this.activity.createLabel("درخواست پرداختی ثبت نشده است.", 14, -10259570, false));
                    return;
                }
                int i = 0;
                while (i < items.length()) {
                    JSONObject row = items.optJSONObject(i);
                    if (row != null) {
                        // The order code is kept in a local because both the info text and the
                        // receipt button's ActionTask need it.
                        orderCode = row.optString("order_code", "—");
                        LinearLayout card = this.activity.createLayout();
                        this.activity.applyPadding(card, 12);
                        card.setBackground(this.activity.roundedBackground(-722948, 12));
                        String title = row.optString("plan_name", "اشتراک") + "  •  " + this.activity.formatCurrency(row.optLong("total", 0L));
                        // The receipt label reads تصویری only for exactly "image". Any other
                        // value, including a missing one that defaults to "text", is labelled
                        // متنی.
                        String infoText = "کد سفارش: " + orderCode + "\nشماره کاربر: " + row.optString("phone", "ثبت‌نشده") + "\nکد پیگیری: " + row.optString("tracking_code", "—") + "\nنوع رسید: " + (row.optString("receipt_type", "text").equals("image") ? "تصویری" : "متنی");
                        card.addView(this.activity.createLabel(title, 15, -16312260, true));
                        card.addView(this.activity.createLabel(infoText, 12, -10259570, false));
                        // Only "text" shows the receipt text inline. Every other receipt_type, not
                        // just "image", gets a menu item that passes orderCode to ActionTask with
                        // mode 0.
                        if (row.optString("receipt_type", "text").equals("text")) {
                            card.addView(this.activity.createLabel("رسید: " + row.optString("receipt_text", ""), 12, -16312260, false));
                        } else {
                            this.activity.addMenuItem(card, "مشاهده تصویر رسید", false, new ActionTask(this.activity, orderCode, 0));
                        }
                        LinearLayout.LayoutParams itemParams = this.activity.createLayoutParams(-1, -2);
                        itemParams.bottomMargin = this.activity.dp(8);
                        this.container.addView(card, itemParams);
                    }
                    ++i;
                }
                return;
            }
            case 3: {
                this.container.removeAllViews();
                this.container.addView(this.activity.createLabel("دریافت سفارش‌ها ناموفق بود: " + object, 13, -4969136, false));
                return;
            }
            default: {
                // Reached for any mode outside 0 to 3, so an unexpected mode still clears the
                // container and shows this message.
                this.container.removeAllViews();
                this.container.addView(this.activity.createLabel("بارگیری کاربران ناموفق بود: " + object, 13, -4969136, false));
                return;
            }
        }
    }
}
