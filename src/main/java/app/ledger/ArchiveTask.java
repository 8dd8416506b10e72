package app.ledger;

import android.app.AlertDialog;

import site.raymand.nativeapp.MainActivity;

/** Opens the record form, or asks for confirmation before archiving a record. */
public final class ArchiveTask implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final MoneyMath.ConverterUnit callback;
  public final LevelInfo def;
  public final String title;
  public final BarcodeHandler treeRefresher;

  public ArchiveTask(
      MainActivity activity,
      MoneyMath.ConverterUnit callback,
      LevelInfo def,
      String title,
      BarcodeHandler treeRefresher,
      int kind) {
    this.kind = kind;
    this.activity = activity;
    this.callback = callback;
    this.def = def;
    this.title = title;
    this.treeRefresher = treeRefresher;
  }

  @Override
  public final void run() {

    switch(kind){
        case 0:
           // Kind 0 opens the form directly. Any other kind asks for confirmation first.
           ExportUtils.openRecordForm(activity, callback, def, title, treeRefresher);return;
   default:
        // Archiving runs only from the positive button; cancel does nothing. The message states
        // the record is hidden, not deleted.
        new AlertDialog.Builder(activity)
        .setTitle("بایگانی رکورد")
        .setMessage("رکورد از فهرست فعال پنهان می‌شود؛ از فایل اطلاعات پاک نخواهد شد.")
        .setNegativeButton("انصراف", null)
        .setPositiveButton("بایگانی", new ListSelectionListener(callback, def, title, activity,treeRefresher,1)).show();}}
}
