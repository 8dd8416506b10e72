package app.ledger;

/** Adds an invoice row. */
public final class ApiCallTask implements Runnable {
    @Override
    public final void run() {
        throw new UnsupportedOperationException("ApiCallTask");
    }
}
