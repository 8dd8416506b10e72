/*
 * Declares a callback that consumes one String and may throw any Exception.
 */
package app.ledger;

public interface StringCallback {
    void accept(String value) throws Exception;
}
