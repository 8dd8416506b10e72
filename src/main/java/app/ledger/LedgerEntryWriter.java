/*
 * Applies a stock adjustment or a cash expense to the app's JSON data and posts the matching debit
 * and credit pair through Ledger. The three generic fields are read by mode. In mode 0, label is
 * the product id, amount the signed stock change and note the warehouse id. Otherwise they are the
 * expense category, amount and description.
 */
package app.ledger;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class LedgerEntryWriter implements JsonHandler {

    public final int mode;
    public final MainActivity activity;

    public final String label;
    public final long amount;
    public final String note;

    public LedgerEntryWriter(MainActivity activity, String label, long amount, String note, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
        this.amount = amount;
        this.note = note;
    }


    @Override
    public final void handleJson(JSONObject data) throws Exception {
        String entryNote = note;
        long entryAmount = amount;
        String entryLabel = label;
        switch (mode) {
            case 0:
                long changeValue = entryAmount;
                String warehouseId = entryNote;
                String productId = entryLabel;
                JSONArray findItems = data.getJSONArray("products");
                JSONObject findItem = MainActivity.findById(findItems, productId);
                long value = findItem.getLong("stock");
                // addExact throws on overflow. The negative check comes before any write, so a
                // rejected change leaves both the product stock and the warehouse stock untouched.
                long newValue = Math.addExact(value, changeValue);
                if (newValue < 0) throw new Exception("موجودی نباید منفی شود.");
                AppSettings.adjustStock(data, productId, warehouseId, changeValue);
                findItem.put("stock", newValue);
                // Cost falls back from avgCost to buy and then to 0, and at 0 no journal entry is
                // posted. Example: stock 10, change -3 and avgCost 5000 give stock 7 and a value
                // of -15000, posted as a debit to 5200 and a credit to 1200 of 15000 each.
                long avgCost = findItem.optLong("avgCost", findItem.optLong("buy"));
                long stockEventAmount = Math.multiplyExact(changeValue, avgCost);
                String entryId = MainActivity.newUuid();
                if (stockEventAmount > 0)
                    Ledger.postJournalEntry(data, "INVENTORY_PLUS", entryId, "اصلاح مثبت موجودی", Ledger.debitLine(stockEventAmount, "1200"), Ledger.creditLine(stockEventAmount, "3000"));
                if (stockEventAmount < 0)
                    Ledger.postJournalEntry(data, "INVENTORY_MINUS", entryId, "کسری یا ضایعات", Ledger.debitLine(Math.negateExact(stockEventAmount), "5200"), Ledger.creditLine(Math.negateExact(stockEventAmount), "1200"));
                break;
            default:
                String category = entryLabel;
                long expenseAmount = entryAmount;
                String entityNote = entryNote;
                String expenseId = MainActivity.newUuid();
                JSONArray expenseRows = data.getJSONArray("expenses");
                JSONObject expenseRecord = new JSONObject()
                        .put("id", expenseId)
                        .put("date", MainActivity.nowString())
                        .put("category", category)
                        .put("amount", expenseAmount)
                        .put("description", entityNote);
                // The expense row and its journal entry share expenseId, which links the two
                // records.
                expenseRows.put(expenseRecord);
                Ledger.postJournalEntry(data, "EXPENSE", expenseId, "هزینه پرداخت\u200cشده نقدی", Ledger.debitLine(expenseAmount, "5100"), Ledger.creditLine(expenseAmount, "1000"));
                break;
        }
    }
}
