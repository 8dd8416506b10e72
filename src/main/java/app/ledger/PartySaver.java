/*
 * Saves a customer (kind 0) or a supplier (any other kind) into the matching array of the data
 * object. A null partyId creates a new record with a fresh id and appends it. A non-null partyId
 * looks up the existing record by id and overwrites all six contact fields with the values passed
 * in, whatever they are.
 */
package app.ledger;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class PartySaver implements JsonHandler {
    public final int kind;
    public final MainActivity activity;
    public final String partyId;
    public final String partyName;
    public final String phone;
    public final String email;
    public final String nationalId;
    public final String address;
    public final String note;

    public PartySaver(MainActivity activity, String partyId, String partyName, String phone, String email, String nationalId, String address, String note, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.partyId = partyId;
        this.partyName = partyName;
        this.phone = phone;
        this.email = email;
        this.nationalId = nationalId;
        this.address = address;
        this.note = note;
    }

    @Override
    public final void handleJson(JSONObject data) throws Exception {
        switch (kind) {
            case 0:
                activity.getClass();
                JSONArray customers = data.getJSONArray("customers");
                // A new record starts with only an id; the shared put chain below fills it the
                // same way as an edited one.
                JSONObject customer = partyId == null ? new JSONObject().put("id", MainActivity.newUuid()) : MainActivity.findById(customers, partyId);
                customer.put("name", partyName).put("phone", phone).put("email", email).put("nationalId", nationalId).put("address", address).put("note", note);
                // Only new records are appended, so an edit does not add a second entry with the
                // same id.
                if (partyId == null) customers.put(customer);
                break;
            default:
                activity.getClass();
                JSONArray suppliers = data.getJSONArray("suppliers");
                // Same steps as the customer branch, applied to the suppliers array.
                JSONObject supplier = partyId == null ? new JSONObject().put("id", MainActivity.newUuid()) : MainActivity.findById(suppliers, partyId);
                supplier.put("name", partyName).put("phone", phone).put("email", email).put("nationalId", nationalId).put("address", address).put("note", note);
                if (partyId == null) suppliers.put(supplier);
                break;
        }
    }
}
