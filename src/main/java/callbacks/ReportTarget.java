package callbacks;

/**
 * Receives a result code and its payload on the UI thread.
 */
public interface ReportTarget {
    void report(int code, Object payload);
}
