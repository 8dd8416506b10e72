/*
 * Opens invoice and purchase actions, chosen by the mode fixed at construction. Modes 0, 1, 4 and
 * the default build a form with the activity's layout helpers and pass it to showFormDialog with a
 * mode-specific submit action. Mode 0 is a sale return, mode 1 a cash receipt, mode 4 a supplier
 * payment and the default a purchase return. Mode 2 opens a single-choice dialog of print
 * templates, and mode 3 prints the invoice at once. Every mode reads the shared invoice JSON and
 * never changes it here.
 */
package app.ledger;

import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class InvoiceActionTask implements Runnable { public final JSONObject invoice; public final MainActivity activity; public final int mode;

    public InvoiceActionTask(MainActivity activity, JSONObject invoice, int mode) { this.mode = mode; this.activity = activity; this.invoice = invoice; }
    @Override
    public final void run() {
            switch (mode) {
                case 0:
                        {
            // An invoice with no items array, or an empty one, only shows a toast. Returning here
            // ends run just as break would.
            JSONArray items = this.invoice.optJSONArray("items"); if (items == null || items.length() == 0) { this.activity.showToast("فاکتور فاقد قلم است"); return; }
            // A null item still gets a "?" label, so each spinner position keeps the same index as
            // its item in the array. An item named Pen with qty 3 shows as "Pen — 3" plus the unit
            // word.
            LinearLayout content = this.activity.createLayout(); this.activity.applyPadding(content, 14); content.addView(this.activity.createLabel("فاکتور " + this.invoice.optString("no") + " · فقط اقلام دارای قیمت و بهای تاریخی، بدون تخفیف و مالیات", 13, MainActivity.NAVY, true)); String[] labels = new String[items.length()]; for (int index = 0; index < items.length(); index++) { JSONObject item = items.optJSONObject(index); labels[index] = item == null ? "?" : item.optString("name") + " — " + item.optLong("qty") + " عدد"; }
            // The quantity field starts at "1" and the reason field starts empty. FormActionTask
            // mode 0 receives the spinner and the invoice so it can tell which item was chosen.
            Spinner spinner = new Spinner(this.activity); spinner.setAdapter(new ArrayAdapter<String>(this.activity, android.R.layout.simple_spinner_dropdown_item, labels)); content.addView(spinner, this.activity.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50)); EditText quantity = this.activity.addEditField(content, "تعداد مرجوعی", "1", true); EditText reason = this.activity.addEditField(content, "دلیل مرجوعی", "", false); this.activity.showFormDialog("مرجوعی فروش و ثبت سند معکوس", content, new FormActionTask(this.activity, quantity, reason, spinner, this.invoice, 0));
        }
                    break;
                case 1:
                        {
            // optLong returns 0 when due is missing, so an invoice without a due field is treated
            // as settled and no dialog opens.
            if (this.invoice.optLong("due") <= 0) { this.activity.showToast("مانده\u200cای برای تسویه وجود ندارد"); break; }
            // The amount field is prefilled with the full due. A due of 250000 opens with 250000,
            // which the user may lower before submitting to PaymentDialogAction mode 1.
            LinearLayout content = this.activity.createLayout(); this.activity.applyPadding(content, 13); content.addView(this.activity.createLabel("مانده فاکتور " + this.invoice.optString("no") + ": " + this.activity.formatCurrency(this.invoice.optLong("due")), 16, MainActivity.NAVY, true)); EditText amount = this.activity.addEditField(content, "مبلغ دریافت نقدی", String.valueOf(this.invoice.optLong("due")), true); EditText description = this.activity.addEditField(content, "توضیح دریافت", "", false); this.activity.showFormDialog("دریافت نقدی فاکتور", content, new PaymentDialogAction(this.activity, amount, this.invoice, description, 1));
        }
                    break;
                case 2:
                        try {
            String[] templateNames = AppSettings.getTemplateNames(this.activity.business);
            String[] templateIds = AppSettings.getTemplateIds(this.activity.business);
            // The current template is the invoice's own printTemplate if present, otherwise the
            // business defaultInvoiceTemplate, otherwise "store-a".
            String selectedTemplate = this.invoice.optString("printTemplate", this.activity.business.optString("defaultInvoiceTemplate", "store-a"));
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this.activity);
            builder.setTitle("قالب چاپ فاکتور " + this.invoice.optString("no"));
            // The preselected row is found through AppSettings.indexOfTemplate. The listener gets
            // the id array so it can turn the tapped position into a template id for this invoice.
            int selection = AppSettings.indexOfTemplate(selectedTemplate, this.activity.business);
            builder.setSingleChoiceItems(templateNames, selection, new DialogChoiceListener(this.activity, this.invoice, templateIds, 0));
            builder.setNegativeButton("انصراف", null).show();
        } catch (Exception error) { this.activity.showError(error); }
                    break;
                case 3:
                        this.activity.printInvoice(this.invoice);
                    break;
                case 4:
                        {
            // This is the same due guard as the invoice receipt, applied to a purchase. A due that
            // is missing, zero or negative only shows a toast.
            if (this.invoice.optLong("due") <= 0) { this.activity.showToast("این خرید مانده پرداخت\u200cنشده ندارد"); break; }
            LinearLayout content = this.activity.createLayout(); this.activity.applyPadding(content, 13); content.addView(this.activity.createLabel("مانده بدهی به " + this.invoice.optString("supplier") + " : " + this.activity.formatCurrency(this.invoice.optLong("due")), 15, MainActivity.NAVY, true)); EditText amount = this.activity.addEditField(content, "مبلغ پرداخت نقدی", String.valueOf(this.invoice.optLong("due")), true); EditText description = this.activity.addEditField(content, "توضیح پرداخت", "", false); this.activity.showFormDialog("پرداخت به تأمین\u200cکننده", content, new PaymentDialogAction(this.activity, amount, this.invoice, description, 0));
        }
                    break;
                default:
                        {
            // getString throws when the purchase has no id. That error, or any failure from
            // returnableQuantity, is shown and the dialog is not opened.
            JSONObject purchase = this.invoice; long returnable; try { returnable = AppSettings.returnableQuantity(purchase.getString("id"), this.activity.business); } catch (Exception error) { this.activity.showError(error); break; }
            // The returnable count passed on is the value read when the dialog opened.
            LinearLayout content = this.activity.createLayout(); this.activity.applyPadding(content, 13); content.addView(this.activity.createLabel("خرید از " + purchase.optString("supplier") + " · " + purchase.optString("product"), 15, MainActivity.NAVY, true)); content.addView(this.activity.createLabel("تعداد قابل مرجوعی: " + returnable + " · مانده بدهی: " + this.activity.formatCurrency(purchase.optLong("due")), 12, MainActivity.GREY, false)); content.addView(this.activity.createLabel("ثبت مرجوعی، موجودی انبار و بدهی/بازپرداخت را با سند دوبل اصلاح می\u200cکند.", 12, MainActivity.GREY, false)); EditText quantity = this.activity.addEditField(content, "تعداد مرجوعی", "1", true); EditText reason = this.activity.addEditField(content, "دلیل مرجوعی", "", false); this.activity.showFormDialog("مرجوعی خرید و ثبت سند معکوس", content, new TransactionRecorder(this.activity, quantity, reason, returnable, purchase, 2));
        }
                    break;
            }
    }
}
