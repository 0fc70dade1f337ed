package pro.wicreset.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Network;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.ApiServer;
import stubs.Host;
import stubs.PrinterAgent;

/**
 * Launches MainActivity the way the host does, with the stand-ins running, and drives it through
 * its views. The app's worker is a real thread, so waiting means draining it and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected Network wifi;

    @Before
    public void launch() {
        wifi = Host.install(RuntimeEnvironment.getApplication());
        PrinterAgent.reset();
        ApiServer.reset();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        settle();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    // Runs the worker and the main looper until both are idle.
    protected void settle() {
        for (int round = 0; round < 5; round++) {
            try {
                activity.singleWorker.submit(() -> { }).get();
            } catch (Exception error) {
                throw new AssertionError(error);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            settle();
        }
    }

    protected View find(String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertTrue("no view shows " + text, view != null);
        return view;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                View found = find(((ViewGroup) view).getChildAt(index), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void click(String text) {
        find(text).performClick();
        settle();
    }

    protected void clickDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    // Picks the printer stand-in by its address and waits for its counters to be read.
    protected void selectPrinter() {
        click("Drukarka po adresie IP");
        activity.ipInput.setText(PrinterAgent.address());
        click("Wybierz");
        await("the counter read", () -> activity.selectedPrinter != null && !activity.operationRunning);
    }
}
