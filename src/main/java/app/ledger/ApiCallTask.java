/*
 * Each run builds one invoice row on the UI and registers it in the shared lists that the caller
 * also gives to the summary task. The label, the quantity field and the remove button each report
 * their changes back through that summary. The three lists are appended in one place so their
 * positions stay aligned, and the listeners that recompute the total are attached last.
 */
package app.ledger;

import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

import site.raymand.nativeapp.MainActivity;

/**
 * Adds an invoice row: a product label that opens the product search, a quantity field of "1" and
 * a remove button that also updates the total. The row's entries are appended to the three
 * parallel lists, with -1 as the product index until one is chosen.
 */
public final class ApiCallTask implements Runnable {
    public final MainActivity activity;
    public final LinearLayout rows;
    public final JSONArray products;
    public final ArrayList selected;
    public final ArrayList labels;
    public final ArrayList quantities;
    public final SaleSummaryTask summary;

    public ApiCallTask(MainActivity activity, LinearLayout rows, JSONArray products, ArrayList selected, ArrayList labels, ArrayList quantities, SaleSummaryTask summary) {
        this.activity = activity;
        this.rows = rows;
        this.products = products;
        this.selected = selected;
        this.labels = labels;
        this.quantities = quantities;
        this.summary = summary;
    }

    @Override
    public final void run() {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        row.setBaselineAligned(false);
        TextView label = activity.createLabel(activity.describeProduct(null), 13, MainActivity.BLUE, true);
        label.setOnClickListener(new ProductSearchOpener(activity, labels, label, products, selected));
        // Width 0 with weight 1 lets the label take whatever width the fixed 80dp quantity field
        // and the remove button leave.
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        EditText quantity = new EditText(activity);
        quantity.setText("1");
        quantity.setHint("تعداد");
        quantity.setSingleLine(true);
        quantity.setInputType(InputType.TYPE_CLASS_NUMBER);
        row.addView(quantity, new LinearLayout.LayoutParams(activity.dp(80), ViewGroup.LayoutParams.WRAP_CONTENT));
        Button remove = new Button(activity);
        remove.setText("حذف");
        CustomerPickAction removeRow = new CustomerPickAction(selected, rows, row, labels, quantities, 1);
        // Removal runs before the summary, so the recomputed total sees the lists without this
        // row.
        remove.setOnClickListener(new RunnableClickListener(() -> { removeRow.run(); summary.run(); }, 1));
        row.addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // These three appends go together, so one index names the same row's choice, label and
        // quantity field in all three lists.
        selected.add(Integer.valueOf(-1));
        labels.add(label);
        quantities.add(quantity);
        // The text watchers below are attached only after this, so neither the initial "1" nor the
        // label's first text recomputes a total before the row is listed.
        rows.addView(row);
        // The total follows the row's quantity and its chosen product.
        quantity.addTextChangedListener(new ResettingTextWatcher(2, summary));
        label.addTextChangedListener(new ResettingTextWatcher(2, summary));
    }
}
