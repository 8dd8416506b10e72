/*
 * Consumes strings and discards each one without doing anything.
 */
package app.ledger;

import java.util.function.Consumer;

public final class NoOpStringConsumer implements Consumer<String> {
        @Override
        public final void accept(String ignored) { }
}
