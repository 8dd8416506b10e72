/*
 * Records stock and accounting movements from five captured values whose meaning depends on the
 * entry point. As a Task it always builds a purchase return, whatever the kind, and passes it to
 * MainActivity.saveEntry. As a JsonHandler, kind 0 moves stock between two warehouses and logs the
 * transfer. Any other kind posts a two-line manual journal entry. field4 is the quantity or amount
 * on every path.
 */
package app.ledger;

import android.widget.EditText;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/**
 * JsonHandler / Task with five captured fields.  As a JsonHandler the kind
 * selects a warehouse transfer or a manual journal entry; as a Task it
 * records a purchase return.
 */
public final class TransactionRecorder implements JsonHandler, Task {

    private final int kind;
    private final Object field1;
    private final Object field2;
    private final Object field3;
    private final long field4;
    private final Object field5;

    public TransactionRecorder(Object field1, Object field2, Object field3, long field4, Object field5, int kind) {
        this.kind = kind;
        this.field1 = field1;
        this.field2 = field2;
        this.field3 = field3;
        this.field4 = field4;
        this.field5 = field5;
    }

    @Override
    public void execute() throws Exception {
        // On this path field1 is the MainActivity, field2 and field3 are the quantity and reason
        // EditTexts, field4 is the returnable limit, and field5 is the purchase JSONObject.
        final long quantity = MainActivity.readPositiveLong((EditText) field2, "تعداد مرجوعی");
        final String reason = MainActivity.readRequiredText((EditText) field3, "دلیل مرجوعی");
        // A quantity equal to the limit is allowed. Example: with 5 returnable, 5 passes and 6
        // throws.
        if (quantity > field4) {
            throw new Exception("تعداد از مقدار قابل مرجوعی بیشتر است.");
        }
        final JSONObject purchase = (JSONObject) field5;
        final String id = purchase.getString("id");
        ((MainActivity) field1).saveEntry(
                "مرجوعی خرید از " + purchase.optString("supplier"),
                new LedgerAction(1, quantity, id, reason));
    }

    @Override
    public void handleJson(JSONObject settings) throws Exception {
        switch (kind) {
            case 0: {
                AppSettings.ensureWarehouses(settings);
                // The quantity must lie within 1 to 1,000,000 before any warehouse lookup is made.
                if (field4 < 1 || field4 > 1_000_000) {
                    throw new Exception("تعداد انتقال معتبر نیست.");
                }
                final String fromId = (String) field2;
                final String toId = (String) field3;
                // Both ids are validated before equals is called, which also rejects a transfer
                // from a warehouse to itself.
                if (!AppSettings.isWarehouse(fromId, settings) || !AppSettings.isWarehouse(toId, settings) || fromId.equals(toId)) {
                    throw new Exception("دو انبار انتقال باید متفاوت و معتبر باشند.");
                }
                final String note = (String) field5;
                // The note is optional. Its length is checked before trimming, and it is stored
                // trimmed, with null becoming "".
                if (note != null && note.length() > 180) {
                    throw new Exception("شرح انتقال بیش از حد مجاز است.");
                }
                final String productId = (String) field1;
                // Example: with 5 in the source warehouse, a transfer of 7 throws and one of 5 is
                // allowed.
                if (field4 > AppSettings.stockAt(settings, productId, fromId)) {
                    throw new Exception("موجودی انبار مبدأ کافی نیست.");
                }
                final JSONArray transfers = settings.getJSONArray("warehouseTransfers");
                // The log cap is checked before any stock moves, so hitting the cap leaves the
                // stock unchanged.
                if (transfers.length() >= 100_000) {
                    throw new Exception("سقف دفتر انتقال انبار تکمیل شده است.");
                }
                // The same quantity is removed from the source and added to the target, so the
                // product's total across warehouses does not change.
                AppSettings.adjustStock(settings, productId, fromId, -field4);
                AppSettings.adjustStock(settings, productId, toId, field4);
                transfers.put(new JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("productId", productId)
                        .put("from", fromId)
                        .put("to", toId)
                        .put("qty", field4)
                        .put("note", note == null ? "" : note.trim())
                        .put("createdAt", System.currentTimeMillis()));
                break;
            }
            default: {
                // One debit and one credit of the same amount field4 keep the entry balanced. The
                // debit goes to the account string in field3 and the credit to the one in field5.
                final JournalLine[] lines = new JournalLine[]{
                        Ledger.debitLine(field4, (String) field3),
                        Ledger.creditLine(field4, (String) field5)
                };
                // field1 and field2 are passed through unchanged along with the "MANUAL" tag.
                Ledger.postJournalEntry(settings, "MANUAL", (String) field1, (String) field2, lines);
            }
        }
    }
}
