/*
 * Reads and checks the item edit form, then passes the values to the activity's saveEntry inside a
 * ProductSaver. Any failed check throws an Exception with a message for the user, so nothing is
 * saved unless every field passes. A non-null originalBaseUnit marks an existing item, and in that
 * case the base unit must stay the same.
 */
package app.ledger;

import android.widget.EditText;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class ItemSaveAction implements Task {
  public final MainActivity activity;
  public final EditText nameField;
  public final EditText codeField;
  public final EditText barcodeField;
  public final EditText sellPriceField;
  public final EditText buyPriceField;
  public final EditText stockField;
  public final EditText baseUnitField;
  public final EditText saleUnitField;
  public final EditText ratioField;
  public final String originalBaseUnit;
  public final JSONObject originalItem;

  public ItemSaveAction(MainActivity activity, EditText nameField, EditText codeField, EditText barcodeField, EditText sellPriceField, EditText buyPriceField, EditText stockField, EditText baseUnitField, EditText saleUnitField, EditText ratioField, String originalBaseUnit, JSONObject originalItem) {
    this.activity = activity;
    this.nameField = nameField;
    this.codeField = codeField;
    this.barcodeField = barcodeField;
    this.sellPriceField = sellPriceField;
    this.buyPriceField = buyPriceField;
    this.stockField = stockField;
    this.baseUnitField = baseUnitField;
    this.saleUnitField = saleUnitField;
    this.ratioField = ratioField;
    this.originalBaseUnit = originalBaseUnit;
    this.originalItem = originalItem;
  }

  @Override
  public final void execute() throws Exception {
    activity.getClass();
    String name = MainActivity.readRequiredText(nameField, "نام کالا");
    String code = MainActivity.readRequiredText(codeField, "کد کالا");
    // The barcode is optional: it is normalized but not required.
    String barcode = ExportUtils.normalizeCode(barcodeField.getText().toString());
    long sale = MainActivity.readPositiveLong(sellPriceField, "قیمت فروش");
    long purchase = MainActivity.readPositiveLong(buyPriceField, "قیمت خرید");
    // When no stock field was supplied, the initial stock is 0 and is not validated.
    long initialStock = stockField == null ? 0L : MainActivity.readPositiveLong(stockField, "موجودی اولیه");
    String baseUnit = MainActivity.readRequiredText(baseUnitField, "واحد پایه");
    String saleUnit = MainActivity.readRequiredText(saleUnitField, "واحد فروش");
    // Each unit name may have at most 35 characters.
    if (baseUnit.length() > 35 || saleUnit.length() > 35) throw new Exception("نام واحد حداکثر ۳۵ کاراکتر است.");
    long ratio = MainActivity.readPositiveLong(ratioField, "ضریب تبدیل");
    // The conversion ratio must be an integer from 1 to 1,000,000: for example 12 passes, while 0
    // and 2,000,000 are rejected.
    if (ratio < 1 || ratio > 1000000L) throw new Exception("ضریب تبدیل باید عدد صحیح ۱ تا ۱۰۰۰۰۰۰ باشد.");
    // The check compares against the stored item's baseUnit, or against a fixed fallback when that
    // key is absent, so originalItem must be non-null whenever originalBaseUnit is.
    if (originalBaseUnit != null && !baseUnit.equals(originalItem.optString("baseUnit", "عدد"))) throw new Exception("واحد پایه کالای ثبت‌شده برای حفظ سوابق تغییر نمی‌کند؛ از واحد فروش و ضریب تبدیل استفاده کنید.");
    activity.saveEntry("ثبت/ویرایش کالا", new ProductSaver(activity, barcode, code, originalBaseUnit, initialStock, name, sale, purchase, baseUnit, saleUnit, ratio));
  }
}
