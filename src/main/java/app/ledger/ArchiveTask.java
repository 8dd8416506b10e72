/*
 * Runs one of two record actions, chosen by kind. Kind 0 opens the record form through
 * ExportUtils.openRecordForm. Any other kind shows an archive confirmation dialog. That dialog's
 * positive button hands the same store, definition, record id, refresher and activity to a
 * ListSelectionListener of kind 1. Its negative button only closes the dialog.
 */
package app.ledger;

import android.app.AlertDialog;

import site.raymand.nativeapp.MainActivity;

/** Opens the record form, or asks for confirmation before archiving a record. */
public final class ArchiveTask implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final MoneyMath.ConverterUnit store;
  public final LevelInfo def;
  public final String recordId;
  public final BarcodeHandler treeRefresher;

  public ArchiveTask(
      MainActivity activity,
      MoneyMath.ConverterUnit store,
      LevelInfo def,
      String recordId,
      BarcodeHandler treeRefresher,
      int kind) {
    this.kind = kind;
    this.activity = activity;
    this.store = store;
    this.def = def;
    this.recordId = recordId;
    this.treeRefresher = treeRefresher;
  }

  @Override
  public final void run() {

    // Only 0 is matched, so every other kind, negative ones included, leads to the archive
    // confirmation.
    switch(kind){
        case 0:
           ExportUtils.openRecordForm(activity, store, def, recordId, treeRefresher);return;
   default:
        new AlertDialog.Builder(activity)
        .setTitle("بایگانی رکورد")
        .setMessage("رکورد از فهرست فعال پنهان می‌شود؛ از فایل اطلاعات پاک نخواهد شد.")
        .setNegativeButton("انصراف", null)
        .setPositiveButton("بایگانی", new ListSelectionListener(store, def, recordId, activity,treeRefresher,1)).show();}}
}
