/*
 * Runs one of two UI actions, chosen by the mode fixed at construction. Mode 0 lists the stored
 * customers in a dialog and hands the user's pick to a ListSelectionListener together with the
 * form fields to fill. Any other mode removes one row from a layout, along with the entries at the
 * same index in three parallel lists. The constructor takes untyped Object and View slots that
 * each mode casts to its own types, so callers must pass the types that mode expects.
 */
package app.ledger;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

public final class CustomerPickAction implements Runnable { public final Object subject, extra1, extra2; public final View primaryView, secondaryView; public final int mode;

    public CustomerPickAction(Object subject, View primaryView, View secondaryView, Object extra1, Object extra2, int mode) { this.mode = mode; this.subject = subject; this.primaryView = primaryView; this.secondaryView = secondaryView; this.extra1 = extra1; this.extra2 = extra2; }
    @Override
    public final void run() {
            switch (mode) {
                case 0:
                        MainActivity activity = (MainActivity) subject;
                        // An empty customer list only shows a toast and opens no dialog.
                        JSONArray customers = activity.getJsonArray("customers"); if (customers.length() == 0) activity.showToast("هنوز مشتری ثبت\u200cشده\u200cای وجود ندارد."); else {
                        ArrayList<JSONObject> projectedList = new ArrayList<JSONObject>();
                        // Null entries are skipped in both lists, so a label's position always
                        // matches its customer in projectedList rather than in the raw array. For
                        // example, with customers [A, null, B], picking the second label selects
                        // B. A blank or missing phone leaves just the name, and a missing name
                        // falls back to a default label.
                        ArrayList<String> labels = new ArrayList<String>(); for (int index = 0; index < customers.length(); index++) { JSONObject c = customers.optJSONObject(index); if (c == null) continue; projectedList.add(c); String phone = c.optString("phone", "").trim(); labels.add(c.optString("name", "مشتری") + (phone.isEmpty() ? "" : "  ·  " + phone)); }
                        // The View and Object slots are cast here to three EditTexts and a String
                        // array, so mode 0 fails with a ClassCastException if it was built with
                        // other types.
                        new android.app.AlertDialog.Builder(activity).setTitle("انتخاب مشتری ثبت\u200cشده").setItems(labels.toArray(new String[0]), new ListSelectionListener(projectedList, (EditText)primaryView, (EditText)secondaryView, (EditText)extra1, (String[])extra2, 0)).setNegativeButton("انصراف", null).show(); }
                    break;
                default:
                        // Removes a row and its entries in the parallel lists, always keeping at least one row.
                        ArrayList<?> values = (ArrayList<?>) subject; if (values.size() > 1) { LinearLayout container = (LinearLayout)primaryView; LinearLayout row = (LinearLayout)secondaryView; int index = container.indexOfChild(row); if (index >= 0) { values.remove(index); ((ArrayList<?>)extra1).remove(index); ((ArrayList<?>)extra2).remove(index); container.removeView(row); } }
                    break;
            }
    }
}
