package app.ledger;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Mode 0 fills the invoice's customer fields from the picked customer; mode 1 archives a module record. */
public final class ListSelectionListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object items, first, second, third, extra;

    public ListSelectionListener(ArrayList items, EditText name, EditText phone, EditText nationalId, String[] chosenId, int mode) {
        this((Object) items, name, phone, nationalId, chosenId, mode);
    }

    public ListSelectionListener(MoneyMath.ConverterUnit store, LevelInfo module, String recordId, MainActivity activity, BarcodeHandler refresher, int mode) {
        this((Object) store, module, recordId, activity, refresher, mode);
    }

    private ListSelectionListener(Object items, Object first, Object second, Object third, Object extra, int mode) {
        this.items = items;
        this.first = first;
        this.second = second;
        this.third = third;
        this.extra = extra;
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: {
                // The texts are set first: editing the name clears the chosen id, which is then
                // set to the picked customer's.
                JSONObject customer = (JSONObject) ((ArrayList) items).get(which);
                ((EditText) first).setText(customer.optString("name"));
                ((EditText) second).setText(customer.optString("phone"));
                ((EditText) third).setText(customer.optString("nationalId"));
                ((String[]) extra)[0] = customer.optString("id", "");
                return;
            }
            default: {
                // items is the store, first the module, second the record id, third the activity.
                MainActivity activity = (MainActivity) third;
                LevelInfo module = (LevelInfo) first;
                try {
                    ((MoneyMath.ConverterUnit) items).submit("بایگانی رکورد", new ProcessStep(module, second, 1));
                    activity.business = ((MoneyMath.ConverterUnit) items).data;
                    activity.showToast("رکورد بایگانی شد.");
                    if (extra != null) ((BarcodeHandler) extra).selectOption(module.index);
                    else activity.refreshScreen();
                } catch (Exception e) {
                    activity.showError(e);
                }
            }
        }
    }
}
