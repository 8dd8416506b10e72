package app.ledger;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONObject;

import site.raymand.nativeapp.MainActivity;

/** Validates a ledger form and passes the write to the store. */
public final class SaveLedgerClickListener implements View.OnClickListener { public final String recordId;
  public final LevelInfo ledger;
  public final HashMap views;
  public final MoneyMath.ConverterUnit store;
  public final AlertDialog dialog;
  public final MainActivity activity;
  public final BarcodeHandler refresher;

  public SaveLedgerClickListener(
      MoneyMath.ConverterUnit store,
      BarcodeHandler refresher,
      LevelInfo ledger,
      AlertDialog dialog,
      String recordId,
      HashMap views,
      MainActivity activity) {
    this.ledger = ledger;
    this.views = views;
    this.store = store;
    this.recordId = recordId;
    this.dialog = dialog;
    this.activity = activity;
    this.refresher = refresher;
  }

  @Override
  public final void onClick(View ignored) {
    try {
      JSONObject row = new JSONObject();
      // Spinners give the string form of their selected item; every other control is cast to
      // EditText. A key missing from views throws, and the error is reported below.
      for (FieldSpec spec : ledger.rows) {
        View control = (View) views.get(spec.key);
        String value =
            control instanceof Spinner
                ? String.valueOf(((Spinner) control).getSelectedItem())
                : ((EditText) control).getText().toString();
        row.put(spec.key, value);
      }
      // Validate the complete row before writing it.
      ModuleRegistry.validateValues(ledger, row);
      // Validation and submit come before dismiss. Any failure up to this point leaves the dialog
      // open with the input intact.
      store.submit(
          "ثبت دفتر " + ledger.index + ": " + ledger.label,
          new FormSaver(ledger, recordId, row, 3));
      dialog.dismiss();
      Toast.makeText(
              activity, "اطلاعات به‌صورت آفلاین ثبت شد", Toast.LENGTH_SHORT)
          .show();
      MainActivity screen = refresher.activity;
      // A refresh failure is shown on its own, so it is not reported as a failed save after the
      // write was already submitted.
      try {
        screen.refreshScreen();
      } catch (Exception refreshError) {
        screen.showError(refreshError);
      }
    } catch (Exception error) {
      activity.showError(error);
    }
  }

  }
