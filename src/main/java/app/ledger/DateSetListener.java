/*
 * Writes the date chosen in an Android date picker into an EditText as year-month-day.
 */
package app.ledger;

import android.app.DatePickerDialog;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Locale;

/** Receives date after Android date picker confirmation. */
public final class DateSetListener implements DatePickerDialog.OnDateSetListener {
  public final EditText target;

  public DateSetListener(EditText value) {
    target = value;
  }

  @Override
  public final void onDateSet(DatePicker view, int year, int month, int day) {
    // The picker's month is zero-based, hence the +1, so month 0 is written as 01. Zero padding
    // also turns day 5 into 05.
    String value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    target.setText(value);
  }
}
