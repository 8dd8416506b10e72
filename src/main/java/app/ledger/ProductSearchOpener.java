/*
 * Opens a product picker for one line-item row. The clicked view is located in target, and indices
 * maps it to a row. The dialog holds a search field, an info label and a scrolling list with
 * capped height. Every JSON object in values is listed, sorted by name. SaleSummaryTask fills the
 * list and runs again through ResettingTextWatcher whenever the search text changes.
 * OptionsAdapter carries the row being edited.
 */
package app.ledger;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

import site.raymand.nativeapp.MainActivity;

/** Opens product search. */
public final class ProductSearchOpener implements View.OnClickListener { public final MainActivity activity;
  public final ArrayList target;
  public final TextView targetView;
  public final JSONArray values;
  public final ArrayList indices;

  public ProductSearchOpener(
      MainActivity activity,
      ArrayList target,
      TextView targetView,
      JSONArray values,
      ArrayList indices) {
    this.activity = activity;
    this.target = target;
    this.targetView = targetView;
    this.values = values;
    this.indices = indices;
  }

  @Override
  public final void onClick(View ignored) {
  MainActivity activity=this.activity;
    EditText searchField;
    TextView info;
    // A view not found in target gives -1, and the click is ignored.
    int index = target.indexOf(targetView);
    if (index < 0) return;
    final int rowIndex=((Integer) indices.get(index)).intValue();
    final OptionsAdapter state =
        new OptionsAdapter(activity, indices, index, target, values);
    LinearLayout box = activity.createLayout();
    activity.applyPadding(box, 12);
    searchField =
        activity.addEditField(box, "نام کالا، کد اختصاصی یا بارکد را جست‌وجو کن", "", false);
    searchField.setSingleLine(true);
    info = activity.createLabel("", 12, MainActivity.GREY, false);
    box.addView(info, activity.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 32));
    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(false);
    LinearLayout rows = activity.createLayout();
    scroll.addView(rows);
    // The list is limited to the smaller of 440 dp and 56% of screen height; on a 1600-pixel
    // screen the second value is 896 pixels.
    int maxHeight =
        Math.min(
            activity.dp(440), (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.56f));
    box.addView(scroll, activity.createLayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, maxHeight));
    // Products are sorted by name with a Persian-locale collator.
    final ArrayList<Integer> products = new ArrayList<Integer>();
    // products holds positions in values. Entries that are not JSON objects are left out, so the
    // positions can skip numbers.
    for (int productIndex = 0; productIndex < values.length(); productIndex = productIndex + 1) { if (values.optJSONObject(productIndex) != null) {
      products.add(Integer.valueOf(productIndex));
    }}
    // The "fa"/"IR" locale makes NameComparator sort names by Persian collation rules.
    final Collator rtlCollator = Collator.getInstance(new Locale("fa", "IR"));
    products.sort(new NameComparator(rtlCollator, values));
    // The refresh task receives this one-slot array before any dialog exists; slot 0 is filled
    // only after the first refresh.
    final AlertDialog[] productDialog = new AlertDialog[] {null};
    final SaleSummaryTask refresh =
        new SaleSummaryTask(
            activity, searchField, rows, products, values, state, productDialog, info);
    searchField.addTextChangedListener(new ResettingTextWatcher(2, refresh));
    // This first run fills the list before any typing, while productDialog[0] is still null.
    refresh.run();
    productDialog[0] =
            new AlertDialog.Builder(activity)
                .setTitle("انتخاب محصول")
                .setView(box)
                .setNegativeButton("بستن", null)
                .create();
    productDialog[0].show();
    }
}
