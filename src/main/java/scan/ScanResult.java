package scan;

/** A decoded candidate that ScanHelper.acceptCandidate accepts or rejects. */
public class ScanResult {
}
