/*
 * Backs two sale-form actions. Each constructor fixes a mode and stores its arguments in shared
 * fields whose meaning depends on that mode. Mode 0 recomputes the invoice total from per-row
 * product indexes and quantity fields, plus the discount, tax percent and received amount, and
 * writes a summary line to totalView. Mode 1 rebuilds a product picker list filtered by the search
 * text and reports the match count in totalView. Clicking a row in mode 1 goes to a
 * ChoiceClickListener that shares the adapter and the dialog holder.
 */
package app.ledger;

import android.app.AlertDialog;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.ledger.MoneyMath.ConverterUnit;
import site.raymand.nativeapp.MainActivity;

/**
 * In mode 0, container holds the quantity fields, searchField the discount, callback the tax
 * percent and dialogs the received amount. In mode 1 the fields hold what their names say. items
 * holds Integer product indexes into products in both modes.
 */
public final class SaleSummaryTask implements Runnable { public final JSONArray products; public final ArrayList items; public final MainActivity activity; public final EditText searchField; public final Object dialogs, callback, container; public final TextView totalView; public final int mode;

    public SaleSummaryTask(MainActivity activity, ArrayList items, JSONArray products, ArrayList quantityFields, EditText discountField, EditText taxField, EditText receivedField, TextView totalView) { this.mode = 0; this.activity = activity; this.items = items; this.products = products; this.container = quantityFields; this.searchField = discountField; this.callback = taxField; this.dialogs = receivedField; this.totalView = totalView; }

    public SaleSummaryTask(MainActivity activity, EditText searchField, LinearLayout container, ArrayList items, JSONArray products, OptionsAdapter callback, AlertDialog[] dialogs, TextView totalView) { this.mode = 1; this.activity = activity; this.searchField = searchField; this.container = container; this.items = items; this.products = products; this.callback = callback; this.dialogs = dialogs; this.totalView = totalView; }
    @Override
    public final void run() {
            switch (mode) {
                case 0:
                        try {
            long subtotal = 0;
            // A negative index marks a row with no product chosen and aborts the calculation. The
            // quantity times unitsPerSale (default 1) is overflow-checked, then combined with the
            // price by ConverterUnit.multiply. For example, a quantity of 2 and unitsPerSale of 3
            // gives 6 units. Addition into subtotal is also overflow-checked, and the resulting
            // ArithmeticException is shown like any other error.
            ArrayList<EditText> quantityInputs = (ArrayList<EditText>) container; for (int index = 0; index < items.size(); index++) { if ((Integer)items.get(index) < 0) throw new Exception("برای هر ردیف، کالا یا خدمت انتخاب کن."); JSONObject product = products.optJSONObject((Integer)items.get(index)); subtotal = Math.addExact(subtotal, ConverterUnit.multiply(Math.multiplyExact(MainActivity.readPositiveLong(quantityInputs.get(index), "تعداد"), product.optLong("unitsPerSale", 1)), product.optLong("price"))); }
            // A discount above the subtotal or a tax percent over 100 is rejected. Tax applies
            // after the discount: a subtotal of 10000 with a discount of 1000 gives a tax base of
            // 9000, and calculateTax gets the percent as a string.
            long discount = MainActivity.readPositiveLong((EditText)searchField, "تخفیف"); long taxPercent = MainActivity.readPositiveLong((EditText)callback, "مالیات"); long received = MainActivity.readPositiveLong((EditText)dialogs, "دریافت"); if (discount > subtotal || taxPercent > 100) throw new Exception("تخفیف یا درصد مالیات نامعتبر است."); long taxBase = subtotal - discount; long taxAmount = AppSettings.calculateTax(taxBase, String.valueOf(taxPercent));
            // The summary is written before the received check. If received is 10000 against a
            // total of 9000, the line shows a remainder of -1000 and then the error appears.
            long total = Math.addExact(taxBase, taxAmount); totalView.setText("جمع فاکتور: " + activity.formatCurrency(total) + " | دریافت: " + activity.formatCurrency(received) + " | مانده: " + activity.formatCurrency(total - received)); if (received > total) throw new Exception("دریافت از کل فاکتور بیشتر است.");
        } catch (Exception error) { activity.showError(error); }
                    break;
                // The list is cleared and rebuilt on every run. An empty query matches every
                // product. Otherwise, the normalized name, sku and barcode joined by spaces must
                // contain the query. Matching rows alternate backgrounds by match count, so the
                // first match uses PAGE and the second uses white. totalView shows the count, and
                // zero matches adds a centered notice.
                default:
                        // Both the query and each product's searchable text pass through
                        // normalizePersian, so matching compares the same normalized forms.
                        String query = MainActivity.normalizePersian(((EditText)searchField).getText().toString());
            ((LinearLayout)container).removeAllViews(); int matches = 0; for (Object item : items) { int productIndex = (Integer) item; JSONObject product = products.optJSONObject(productIndex); String searchable = MainActivity.normalizePersian(product.optString("name") + " " + product.optString("sku") + " " + product.optString("barcode")); if (query.isEmpty() || searchable.contains(query)) { LinearLayout row = activity.createLayout(); activity.applyPadding(row, 10); row.setBackground(activity.roundedBackground(++matches % 2 == 0 ? Color.WHITE : MainActivity.PAGE, 10)); TextView name = activity.createLabel(product.optString("name", "کالا"), 14, MainActivity.NAVY, true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); row.addView(name); TextView details = activity.createLabel("کد: " + (product.optString("sku").isEmpty() ? "—" : product.optString("sku")) + "   ·   موجودی: " + product.optLong("stock") + "   ·   " + activity.formatCurrency(product.optLong("price")), 11, MainActivity.GREY, false); details.setSingleLine(true); details.setEllipsize(TextUtils.TruncateAt.END); row.addView(details); LinearLayout.LayoutParams rowParams = activity.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rowParams.bottomMargin = activity.dp(5); ((LinearLayout)container).addView(row, rowParams); row.setOnClickListener(new ChoiceClickListener((OptionsAdapter)callback, productIndex, (AlertDialog[])dialogs)); } } totalView.setText(matches + " محصول" + (query.isEmpty() ? "" : " پیدا شد")); if (matches == 0) { TextView empty = activity.createLabel("محصولی با این نام یا کد پیدا نشد.", 13, MainActivity.GREY, false); empty.setGravity(Gravity.CENTER); ((LinearLayout)container).addView(empty, activity.createLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 80)); }
                    break;
            }
    }
}
