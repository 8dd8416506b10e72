package scan;

/** The state of one scan, passed to ScanHelper's accept checks. */
public class ScanContext {
}
