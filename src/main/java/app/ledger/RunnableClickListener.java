/*
 * Click listener that runs the wrapped Runnable on each click. Every kind value leads to the same
 * action.run() call, so kind does not change behaviour.
 */
package app.ledger;

import android.view.View;

import site.raymand.nativeapp.MainActivity;

public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        Runnable action = this.action;
        switch (kind) {
            case 0:
                action.run();
                break;

            case 1:
                action.run();
                break;

            default:
                action.run();
                break;
        }
    }
}
