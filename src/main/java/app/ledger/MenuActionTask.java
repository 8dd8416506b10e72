/*
 * Dispatches menu entries to activity screens and dialogs, chosen by the mode fixed at
 * construction. Modes 1 to 3 open the operation form for the capital, transfer and draw types.
 * Mode 4 opens an empty customer dialog, mode 5 refreshes the subscription and mode 6 opens
 * settings. Mode 0 shows a performance report, and the default switches to tab 11.
 */
package app.ledger;

import site.raymand.nativeapp.MainActivity;

public final class MenuActionTask implements Runnable { public final MainActivity activity; public final int mode;

    public MenuActionTask(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }
    @Override
    public final void run() {
            switch (mode) {
                case 0:
                        try {
            // The whole report text comes from AppSettings.buildPerformanceReport. Any exception
            // there is shown as an error instead of opening the dialog.
            new android.app.AlertDialog.Builder(activity).setTitle("گزارش عملکرد").setMessage(AppSettings.buildPerformanceReport(activity.business)).setPositiveButton("بستن", null).show();
        } catch (Exception error) { activity.showError(error); }
                    break;
                case 1:
                        activity.showOperationForm("CAPITAL");
                    break;
                case 2:
                        activity.showOperationForm("TRANSFER");
                    break;
                case 3:
                        activity.showOperationForm("DRAW");
                    break;
                case 4:
                        // Passing null asks the customer dialog to start without an existing
                        // customer.
                        activity.showCustomerDialog(null);
                    break;
                case 5:
                        activity.refreshSubscription();
                    break;
                case 6:
                        activity.showSettings();
                    break;
                default:
                        // The busy flag is cleared and tab 11 is selected before refreshScreen
                        // runs, so the redraw sees the new tab. A refresh failure is shown, not
                        // rethrown.
                        activity.isBusy = false; activity.selectedTab = 11; try { activity.refreshScreen(); } catch (Exception error) { activity.showError(error); }
                    break;
            }
    }
}
