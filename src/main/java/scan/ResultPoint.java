package scan;

/** A point found in the image, passed to ScanHelper's pairing callbacks. */
public class ResultPoint {
}
