package errors;

/** Thrown when a scan finds nothing; one shared instance without a stack trace. */
public final class ScanException extends Exception {
	public static final ScanException INSTANCE = new ScanException();

	private ScanException() {
		super(null, null, false, false);
	}
}
