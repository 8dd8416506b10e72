/*
 * Declares one deferred unit of work whose execute may throw any Exception.
 */
package app.ledger;

public interface Task {
    void execute() throws Exception;
}
