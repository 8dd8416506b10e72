/*
 * Routes a navigation click by action. Action 0 clears busy and opens screen 3, 1 shows the menu
 * dialog, and any other value opens screen 7.
 */
package app.ledger;

import android.view.View;

import site.raymand.nativeapp.MainActivity;

/** Button handler for the main navigation actions. */
public final class NavigationClickListener implements View.OnClickListener { public final int action;
  public final MainActivity activity;

  public NavigationClickListener(MainActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public final void onClick(View v) {
    MainActivity host = activity;
    switch (action) {
      case 0:
        // Only this path clears busy; the menu and screen 7 paths leave it unchanged.
        host.busy = false;
        host.showScreen(3);
        return;
      case 1:
        host.showMenuDialog();
        return;
      default:
        host.showScreen(7);
        return;
    }
  }
}
