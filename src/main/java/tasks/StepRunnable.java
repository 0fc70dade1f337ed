package tasks;

import app.reset.AppUtils;

/**
 * Runs when a secure operation fails at the given step; it leaves a debug trace of that step.
 */
public final class StepRunnable implements Runnable {
    public final int step;

    public StepRunnable(int step) {
        this.step = step;
    }

    @Override
    public final void run() {
        AppUtils.logDebug("Operation", "step %s failed", step);
    }
}
