package app.ui;

import java.util.function.Consumer;

/** Hands one answer to its consumer on the UI thread; mode tells the callers' answers apart. */
public final class UiRunnable implements Runnable {
    public final Consumer consumer;
    public final Object value;
    public final int mode;

    public UiRunnable(Consumer consumer, Object value, int mode) {
        this.consumer = consumer;
        this.value = value;
        this.mode = mode;
    }

    @Override
    public final void run() {
        consumer.accept(value);
    }
}
