/*
 * Opens an app section when a view is tapped. Mode 0 always shows the screen at the given
 * position. Any other mode does the same for a non-negative position, while a negative position
 * shows a dialog listing all sections.
 */
package app.ledger;

import android.app.AlertDialog;
import android.view.View;

import site.raymand.nativeapp.MainActivity;

public final class SectionPickerListener implements View.OnClickListener {
  public final int mode;
  public final MainActivity activity;
  public final int position;

  public SectionPickerListener(MainActivity activity, int position, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.position = position;
  }

  @Override
  public final void onClick(View view) {
    switch (mode) { case 0:
      
      activity.showScreen(position);
      break;
    default:
      
      // A negative position opens the section menu instead of a single screen.
      if (position < 0) {
        activity.getClass();
        String[] titles = new String[]{
            "همه ماژول‌های دفترا",
            "مشتریان و اشخاص",
            "خرید کالا",
            "درآمد و هزینه",
            "تنظیمات و پشتیبانی",
            "حسابداری و گزارش",
            "صندوق و بانک",
            "گزارش بهای موجودی",
            "کنترل مالیات فروش",
            "مدیریت چند انبار"
        };
        // The six section ids and four action codes total ten, matching the ten titles.
        // DialogChoiceListener in mode 3 decides how a chosen index maps to them.
        int[] sectionIds = new int[]{8, 2, 4, 5, 7, 6};
        int[] actions = new int[]{
            18, 14, 23, 13
        };
        new AlertDialog.Builder(activity).setTitle("بخش‌های دفترا").setItems(titles, new DialogChoiceListener(activity, sectionIds, actions, 3)).setNegativeButton("بستن", null).show();
      } else {
        activity.showScreen(position);
      }
      break;
    }
  }
}
