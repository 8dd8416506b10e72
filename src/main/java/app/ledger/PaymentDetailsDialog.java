/*
 * Builds and shows the payment-details dialog for a plan. It shows the amount text from details, a
 * fee computed from a base amount and the saved bank details, plus actions to copy the card
 * number, confirm payment and contact support. run() builds views and shows an AlertDialog, so it
 * has to be called on the main thread. Bank fields come from ExportUtils.loadSettings, and any
 * empty one is shown with a fixed placeholder label.
 */
package app.ledger;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class PaymentDetailsDialog implements Runnable {
    public final MainActivity activity; public final String paymentToken; public final JSONObject details; public final String amountKey; public final String amountFallback; public final String baseAmountKey; public final double feePercent;
    public PaymentDetailsDialog(MainActivity activity, String paymentToken, JSONObject details, String amountKey, String amountFallback, String baseAmountKey, double feePercent) { this.activity = activity; this.paymentToken = paymentToken; this.details = details; this.amountKey = amountKey; this.amountFallback = amountFallback; this.baseAmountKey = baseAmountKey; this.feePercent = feePercent; }

    @Override public void run() {
        // The shown amount is the raw string from details, falling back to amountFallback. The
        // calculation below uses the separate numeric baseAmountKey value instead, which defaults
        // to 0.
        String amount = details.optString(amountKey, amountFallback);
        long base = details.optLong(baseAmountKey, 0);
        JSONObject saved = ExportUtils.loadSettings(activity);
        // The fee is rounded half up to a whole unit. Example: a base of 1000000 at 1.5 percent
        // gives 15000 and a final 1015000, while a base of 333 at 1.5 gives 4.995, which rounds to
        // 5.
        long fee = Math.round(base * feePercent / 100.0);
        LinearLayout panel = activity.createLayout(); panel.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(12));
        panel.addView(activity.createLabel("مرحله \u06f1 از \u06f2  \u2022  اطلاعات پرداخت", 13, 0xFF1266ED, true));
        panel.addView(activity.createLabel(amount, 20, 0xFF07183C, true));
        LinearLayout amountCard = activity.createLayout(); activity.applyPadding(amountCard, 14); amountCard.setBackground(activity.roundedBackground(0xFFEDF4FF, 14));
        amountCard.addView(activity.createLabel("مبلغ پلن: " + activity.formatCurrency(base), 14, 0xFF63738E, false));
        amountCard.addView(activity.createLabel("کارمزد انتقال (" + feePercent + "\u066a): " + activity.formatCurrency(fee), 13, 0xFF63738E, false));
        amountCard.addView(activity.createLabel("مبلغ نهایی: " + activity.formatCurrency(base + fee), 18, 0xFF07183C, true));
        panel.addView(amountCard, activity.createLayoutParams(-1, -2)); activity.addSpacing(panel, 10); panel.addView(activity.createLabel("اطلاعات واریز", 15, 0xFF07183C, true));
        String bank = saved.optString("bankName", ""); String card = saved.optString("cardNumber", ""); String owner = saved.optString("cardHolder", ""); String sheba = saved.optString("sheba", "");
        panel.addView(activity.createLabel("بانک: " + (bank.isEmpty() ? "ثبت نشده" : bank), 13, 0xFF63738E, false));
        panel.addView(activity.createLabel("شماره کارت: " + (card.isEmpty() ? "ثبت نشده" : card), 16, 0xFF07183C, true));
        panel.addView(activity.createLabel("به نام: " + (owner.isEmpty() ? "ثبت نشده" : owner), 13, 0xFF63738E, false));
        panel.addView(activity.createLabel("شماره شبا: " + (sheba.isEmpty() ? "ثبت نشده" : sheba), 13, 0xFF63738E, false));
        panel.addView(activity.createLabel(saved.optString("paymentInstructions", ""), 12, 0xFF63738E, false));
        // The copy action is offered only when a card number is saved.
        if (!card.isEmpty()) activity.addMenuItem(panel, "کپی شماره کارت", false, new ActionTask(activity, card, 1));
        // The payment token and the displayed amount string are passed to the ActionTask that this
        // button runs.
        activity.addButton(panel, "پرداخت کردم\u061b ثبت رسید", new ActionTask(activity, paymentToken, amount));
        activity.addMenuItem(panel, "ارتباط با پشتیبانی", false, new ActivityActionRunnable(activity, 8));
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false); scroll.addView(panel);
        // A null negative listener means the button only dismisses the dialog.
        new AlertDialog.Builder(activity).setTitle("جزئیات پلن").setView(scroll).setNegativeButton("بستن", null).show();
    }
}
