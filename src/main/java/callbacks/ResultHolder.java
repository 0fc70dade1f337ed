package callbacks;

/**
 * Carries the target that NsdDispatchTask hands a result to.
 */
public final class ResultHolder {
    public final ReportTarget target;

    public ResultHolder(ReportTarget target) {
        this.target = target;
    }
}
