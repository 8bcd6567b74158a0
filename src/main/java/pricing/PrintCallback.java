package pricing;

/**
 * Result of a print or a check: an empty or informative message, and the exception on failure.
 */
public interface PrintCallback {
    void onPrintResult(String message, Exception e);
}
