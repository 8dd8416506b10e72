/*
 * Looks up a scanned barcode among the activity's stored products. An unknown code opens an empty
 * product form prefilled with that code, and a known one opens that product's dialog. selectOption
 * separately passes a chosen index on to MainActivity.setScreen.
 */
package app.ledger;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class BarcodeHandler implements StringCallback {
    public final MainActivity activity;

    public BarcodeHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept(String barcode) throws Exception {
        JSONObject product = ExportUtils.findItemByCode(activity.getJsonArray("products"), barcode);
        if (product == null) {
            activity.showToast("بارکد جدید است؛ مشخصات کالا را تکمیل کن.");
            activity.showProductForm(null, barcode);
        } else {
            activity.showToast("کالا پیدا شد؛ مشخصات آن باز می‌شود.");
            activity.showProductDialog(product.getString("id"));
        }
    }

    public void selectOption(int selectedIndex) {
        MainActivity.setScreen(this.activity, selectedIndex);
    }
}
