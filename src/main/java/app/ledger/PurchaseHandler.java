/*
 * Turns purchase-form input and barcode scans into ledger actions for the main activity. The first
 * constructor builds a handler whose execute reads supplier, quantity and price fields, takes the
 * product and warehouse from two spinners, and hands a PurchaseRecorder to saveEntry. The second
 * builds a handler whose accept adds a scanned product to a list of invoice rows, raising an
 * existing row's quantity or filling a row. The Object-typed fields are cast in each method, so
 * each method only works on an instance built by its matching constructor.
 */
package app.ledger;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class PurchaseHandler implements Task, StringCallback {
  public final MainActivity activity;
  public final JSONArray items;
  public final EditText supplierField;
  /**
   * Typed Object because the two constructors store different kinds here: an EditText, or the
   * one-element int[] counter of scans that accept has applied.
   */
  public final Object priceField;
  public final Object productSpinner;
  public final Object warehouseSpinner;
  public final Object quantityLabels;
  public final Object quantityField;

  public PurchaseHandler(MainActivity mainActivity, EditText supplierInput, EditText numberInput, EditText priceInput, JSONArray productItems, Spinner productList, Spinner warehouseList, String[] quantityValues) {
    super();
    this.activity = mainActivity;
    this.supplierField = supplierInput;
    this.quantityField = numberInput;
    this.priceField = priceInput;
    this.items = productItems;
    this.productSpinner = productList;
    this.warehouseSpinner = warehouseList;
    this.quantityLabels = quantityValues;
  }

  public PurchaseHandler(MainActivity mainActivity, JSONArray productItems, ArrayList quantityValues, int[] changedMarker, ArrayList productRows, EditText quantityText, ApiCallTask rowAdder, ArrayList productLabels) {
    super();
    this.activity = mainActivity;
    this.items = productItems;
    this.quantityField = quantityValues;
    this.priceField = changedMarker;
    this.productSpinner = productRows;
    this.supplierField = quantityText;
    this.warehouseSpinner = rowAdder;
    this.quantityLabels = productLabels;
  }

  // Scanned barcode: bump the quantity of a row holding the same product, or fill a new row.
  @Override
  public void accept(String scannedValue) throws Exception {
    // The lookup may return null; then the index below stays -1 and the scan is rejected.
    String barcode = ExportUtils.normalizeCode(scannedValue);
    JSONObject scannedProduct = ExportUtils.findItemByCode(this.items, barcode);
    int existingProductIndex = -1;
    if (scannedProduct != null) {
      String scannedProductId = scannedProduct.optString("id");
      // Finds the position of the first item sharing the scanned product's id, because rows store
      // positions into items rather than ids.
      for (int productIndex = 0; productIndex < this.items.length(); productIndex++) {
        if (scannedProductId.equals(this.items.optJSONObject(productIndex).optString("id"))) {
          existingProductIndex = productIndex;
          break;
        }
      }
    }
    // An unknown code only shows a toast and leaves every row and the counter untouched.
    if (existingProductIndex < 0) {
      activity.showToast("\u0628\u0627\u0631\u06a9\u062f \u0628\u0647 \u06a9\u0627\u0644\u0627\u06cc\u06cc \u0648\u0635\u0644 \u0646\u06cc\u0633\u062a\u061b \u0627\u0628\u062a\u062f\u0627 \u062f\u0631 \u0627\u0646\u0628\u0627\u0631 \u062b\u0628\u062a\u0634 \u06a9\u0646.");
      return;
    }
    for (int rowIndex = 0; rowIndex < ((ArrayList) this.quantityField).size(); rowIndex++) {
      // quantityField holds each row's item position. A matching row is skipped while the counter
      // is 0 or below and only one row exists, so a lone untouched row goes to the reuse path
      // below instead of being incremented.
      if (((Integer)((ArrayList) this.quantityField).get(rowIndex)).intValue() != existingProductIndex || ((int[]) this.priceField)[0] <= 0 && ((ArrayList) this.quantityField).size() <= 1) {
        continue;
      }
      // In this role productSpinner is the list of per-row quantity fields, indexed like
      // quantityField.
      long currentQuantity = MainActivity.readPositiveLong((EditText)((ArrayList) this.productSpinner).get(rowIndex), "\u062a\u0639\u062f\u0627\u062f");
      // The cap is checked before adding one, so a row can reach at most 1,000,000; a stored
      // 999,999 becomes 1,000,000, and 1,000,000 throws.
      if (currentQuantity >= 1000000L) {
        throw new Exception("\u062a\u0639\u062f\u0627\u062f \u06a9\u0627\u0644\u0627 \u0628\u06cc\u0634 \u0627\u0632 \u062d\u062f \u0645\u062c\u0627\u0632 \u0627\u0633\u062a.");
      }
      ((EditText)((ArrayList) this.productSpinner).get(rowIndex)).setText(String.valueOf(currentQuantity + 1L));
      ((int[]) this.priceField)[0] += 1;
      // In this role supplierField is the scan input, cleared so the next scan starts empty.
      this.supplierField.setText("");
      activity.showToast("\u062a\u0639\u062f\u0627\u062f \u0627\u06cc\u0646 \u06a9\u0627\u0644\u0627 \u0627\u0641\u0632\u0627\u06cc\u0634 \u06cc\u0627\u0641\u062a: " + (currentQuantity + 1L));
      return;
    }
    // A single untouched row with quantity "1" is reused; otherwise a new row is appended.
    int targetRow = 0;
    // Reuse needs all three: exactly one row, a counter of 0, and that row's quantity text equal
    // to "1". Otherwise, with rows [2, 5] for example, a row is added.
    if (((ArrayList) this.quantityField).size() != 1 || ((int[]) this.priceField)[0] != 0 || !"1".equals(((EditText)((ArrayList) this.productSpinner).get(0)).getText().toString().trim())) {
      ((ApiCallTask) this.warehouseSpinner).run();
      // Assumes running the row adder appends one entry to quantityField, so the new row is the
      // last index.
      targetRow = ((ArrayList) this.quantityField).size() - 1;
    }
    ((ArrayList) this.quantityField).set(targetRow, Integer.valueOf(existingProductIndex));
    ((TextView)((ArrayList) this.quantityLabels).get(targetRow)).setText(activity.describeProduct(this.items.optJSONObject(existingProductIndex)));
    ((EditText)((ArrayList) this.productSpinner).get(targetRow)).setText("1");
    ((int[]) this.priceField)[0] += 1;
    this.supplierField.setText("");
    activity.showToast("\u06a9\u0627\u0644\u0627 \u0628\u0647 \u0627\u0642\u0644\u0627\u0645 \u0641\u0627\u06a9\u062a\u0648\u0631 \u0627\u0636\u0627\u0641\u0647 \u0634\u062f.");
  }

  @Override
  public void execute() throws Exception {
    // The supplier text must be present; the quantity and price must parse as positive longs
    // before the range check runs.
    String supplier = MainActivity.readRequiredText(this.supplierField, "\u062a\u0623\u0645\u06cc\u0646\u200c\u06a9\u0646\u0646\u062f\u0647");
    long quantity = MainActivity.readPositiveLong((EditText)this.quantityField, "\u062a\u0639\u062f\u0627\u062f");
    long price = MainActivity.readPositiveLong((EditText)this.priceField, "\u0642\u06cc\u0645\u062a \u062e\u0631\u06cc\u062f");
    // Quantity must fall between 1 and 1,000,000 inclusive; 1,000,001 throws.
    if (quantity < 1L || quantity > 1000000L) {
      throw new Exception("\u062a\u0639\u062f\u0627\u062f \u062e\u0631\u06cc\u062f \u0646\u0627\u0645\u0639\u062a\u0628\u0631 \u0627\u0633\u062a.");
    }
    // The spinner position indexes items directly, so the spinner must list products in items
    // order; an out-of-range position makes getJSONObject throw.
    int selectedPosition = ((Spinner) this.productSpinner).getSelectedItemPosition();
    String productId = this.items.getJSONObject(selectedPosition).getString("id");
    String warehouseId = activity.getSelectedWarehouseId((Spinner) this.warehouseSpinner);
    // The String[] captured by the first constructor is passed through unchanged to the recorder.
    activity.saveEntry("\u062e\u0631\u06cc\u062f \u0648 \u0648\u0631\u0648\u062f \u06a9\u0627\u0644\u0627", new PurchaseRecorder(activity, productId, quantity, price, warehouseId, supplier, (String[]) this.quantityLabels));
  }
}
