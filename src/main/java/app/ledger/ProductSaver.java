package app.ledger;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Saves a new or edited product. */
public final class ProductSaver implements JsonHandler {
    public final MainActivity activity;
    public final String barcode, code, originalBaseUnit, name, baseUnit, saleUnit;
    public final long initialStock, sale, purchase, ratio;

    public ProductSaver(MainActivity activity, String barcode, String code, String originalBaseUnit, long initialStock, String name, long sale, long purchase, String baseUnit, String saleUnit, long ratio) {
        this.activity = activity;
        this.barcode = barcode;
        this.code = code;
        this.originalBaseUnit = originalBaseUnit;
        this.initialStock = initialStock;
        this.name = name;
        this.sale = sale;
        this.purchase = purchase;
        this.baseUnit = baseUnit;
        this.saleUnit = saleUnit;
        this.ratio = ratio;
    }

    @Override
    public final void handleJson(JSONObject data) throws Exception {
        throw new UnsupportedOperationException("ProductSaver");
    }
}
