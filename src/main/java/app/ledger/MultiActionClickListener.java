/*
 * Dispatches a view click by kind. Kind 0 runs a SalesInvoiceTask and clears the activity's busy
 * flag on success. Kind 1 passes a LevelInfo index to BarcodeHandler.selectOption. Other kinds
 * open a date picker on today's date that writes into an EditText.
 */
package app.ledger;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;

import site.raymand.nativeapp.MainActivity;

/** Saves an invoice, selects a ledger or opens a date picker, depending on the kind. */
public final class MultiActionClickListener implements View.OnClickListener { public final int kind;
  public final Object target, payload;

  public MultiActionClickListener(Object target, Object payload, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }
@Override public final void onClick(View v){switch(kind){
 case 0: {
    // If execute throws, the reset is skipped and busy stays set; only the error is shown.
    SalesInvoiceTask task = (SalesInvoiceTask) payload; MainActivity activity = (MainActivity) target; try {task.execute();activity.busy=false;}catch(Exception e){activity.showError(e);} return; }
 case 1: {
    LevelInfo level = (LevelInfo) payload; ((BarcodeHandler) target).selectOption(level.index);return; }
   default: {
    Calendar c = Calendar.getInstance(); EditText field = (EditText) payload; DateSetListener listener = new DateSetListener(field);
      // Calendar.MONTH is zero-based, as DatePickerDialog expects, and DateSetListener adds 1 when
      // writing the date.
      int year = c.get(Calendar.YEAR); int month = c.get(Calendar.MONTH); int day = c.get(Calendar.DAY_OF_MONTH); MainActivity activity = (MainActivity) target;
    new DatePickerDialog(activity, listener, year, month, day).show(); return; } }   }}
