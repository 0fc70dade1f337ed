/*
 * One click handler shared by many views, where the action number chosen at construction selects
 * what the click does. Numbers 0 to 25 cast the target to MainActivity and call into it: focusing
 * or pasting the key, confirming resets, reading counters, sending service commands, opening pages
 * and starting network printer discovery. Any other number treats the target as a LinearLayout and
 * toggles its visibility. Because each case casts, an action number must be paired with a target
 * of the matching type, or the click throws ClassCastException.
 */
package app.reset;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.wifi.WifiManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import printer.service2.CleaningAction;
import printer.service2.ServiceProfile;
import pro.wicreset.android.MainActivity;
import pro.wicreset.android.R;
import app.printer.reset.NetworkTarget;
import tasks.StepRunnable;

public final class MainClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick; values 0 to 25 act on a MainActivity, and any other value
     * acts on a LinearLayout.
     */
    public final int action;
    /**
     * Typed as KeyEvent.Callback because both Activity and View implement it, so one field can
     * hold either kind of target.
     */
    public final KeyEvent.Callback target;

    public MainClickListener(KeyEvent.Callback callback, int action) {
        this.action = action;
        this.target = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // Focus is requested first, and the follow-up task is posted to the field's
                // message queue so that it runs after the focus change has been handled.
                mainActivity.keyInput.requestFocus();
                mainActivity.keyInput.post(new MainActionTask(mainActivity, 2));
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) this.target;
                ClipboardManager clipboardManager = (ClipboardManager) mainActivity2.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData primaryClip = clipboardManager.getPrimaryClip();
                // Nothing happens when the clipboard is empty or when its first item has no text
                // form, for example an item that holds only a URI or an intent.
                if (primaryClip != null && primaryClip.getItemCount() != 0) {
                    CharSequence text = primaryClip.getItemAt(0).getText();
                    if (text != null) {
                        // Locale.ROOT makes the upper-casing the same for every device language;
                        // for example, a clipboard value of " ab12 " is set as "AB12".
                        mainActivity2.keyInput.setText(text.toString().trim().toUpperCase(Locale.ROOT));
                        EditText editText = mainActivity2.keyInput;
                        // Moves the cursor to the end of the pasted text.
                        editText.setSelection(editText.length());
                    }
                }
                return;
            case 2:
                MainActivity mainActivity3 = (MainActivity) this.target;
                // Cases 2 and 3 differ only in the flag they pass to confirmReset.
                mainActivity3.confirmReset(false);
                return;
            case 3:
                MainActivity mainActivity4 = (MainActivity) this.target;
                mainActivity4.confirmReset(true);
                return;
            case 4:
                MainActivity mainActivity5 = (MainActivity) this.target;
                // The key is trimmed before it goes into the NetworkTarget, so leading and
                // trailing spaces are not passed on.
                String trim = mainActivity5.keyInput.getText().toString().trim();
                mainActivity5.runSecureOperation(new NetworkTarget(mainActivity5, trim, 3), new StepRunnable(1), true);
                return;
            case 5:
                MainActivity mainActivity6 = (MainActivity) this.target;
                mainActivity6.openUrl("https://vendor.example/terms/");
                return;
            case 6:
                MainActivity mainActivity7 = (MainActivity) this.target;
                mainActivity7.openUrl("https://vendor.example/privacy/");
                return;
            case 7:
                MainActivity mainActivity8 = (MainActivity) this.target;
                // The task is handed to singleWorker's execute method rather than being run inside
                // this click callback.
                mainActivity8.singleWorker.execute(new MainActionTask(mainActivity8, 8));
                return;
            case 8:
                MainActivity mainActivity9 = (MainActivity) this.target;
                mainActivity9.openBrowserUpdate();
                return;
            case 9:
                MainActivity mainActivity10 = (MainActivity) this.target;
                // The neutral button is handled by a DialogClickListener with action 1. The
                // positive Close button has no listener, so it only dismisses the dialog.
                new AlertDialog.Builder(mainActivity10).setTitle(mainActivity10.getString(R.string.instructions)).setMessage(mainActivity10.getString(R.string.wifi_help) + "\n\n" + mainActivity10.getString(R.string.help_key)).setNeutralButton(mainActivity10.getString(R.string.supported_models), new DialogClickListener(mainActivity10, 1)).setPositiveButton(mainActivity10.getString(R.string.close), null).show();
                return;
            case 10:
                MainActivity mainActivity11 = (MainActivity) this.target;
                // A click is ignored while an operation is running, so discovery never restarts in
                // the middle of an operation.
                if (!mainActivity11.operationRunning) {
                    // Any earlier search is stopped and its found names, resolved services, radio
                    // buttons and rows are cleared first, so results from the earlier search do
                    // not mix with the new one.
                    mainActivity11.stopDiscovery();
                    mainActivity11.keyRowContainer.removeAllViews();
                    mainActivity11.keyRowContainer.setVisibility(View.VISIBLE);
                    mainActivity11.discoveredNames.clear();
                    mainActivity11.resolvedServices.clear();
                    mainActivity11.radioButtons.clear();
                    mainActivity11.discoveryPanel.setVisibility(View.GONE);
                    mainActivity11.showToast(R.string.searching);
                    try {
                        mainActivity11.discoveryNetwork = mainActivity11.findWifiNetwork();
                        // The generation read here goes to every listener and to the timeout task.
                        // NsdDispatchTask drops a found service when discoveryGeneration no longer
                        // equals the generation it carries.
                        int generation = mainActivity11.discoveryGeneration;
                        // Wi-Fi normally filters multicast packets, and DNS-SD discovery depends
                        // on them, so a multicast lock is held during the search.
                        WifiManager.MulticastLock multicastLock = ((WifiManager) mainActivity11.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock("vendor-discovery");
                        mainActivity11.multicastLock = multicastLock;
                        // The lock is not reference counted, so a single release frees it no
                        // matter how often acquire was called.
                        multicastLock.setReferenceCounted(false);
                        mainActivity11.multicastLock.acquire();
                        // Each service type gets its own listener because NsdManager refuses a
                        // listener that is already in use.
                        for (String serviceType : new String[]{"_ipp._tcp.", "_printer._tcp.", "_pdl-datastream._tcp."}) {
                            NsdDiscoveryListener listener = new NsdDiscoveryListener(mainActivity11, generation);
                            mainActivity11.discoveryListeners.add(listener);
                            mainActivity11.nsdManager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener);
                        }
                        // A ViewRefreshTask of kind 0 carrying this generation is posted to run 12
                        // seconds (12000 ms) after the search starts.
                        mainActivity11.uiHandler.postDelayed(new ViewRefreshTask(mainActivity11, generation, 0), 12000);
                    } catch (Exception exc) {
                        // If any step fails, for example findWifiNetwork or a discoverServices
                        // call, stopDiscovery runs before the error is shown.
                        mainActivity11.stopDiscovery();
                        mainActivity11.showError(exc);
                    }
                }
                return;
            case 11:
                MainActivity mainActivity12 = (MainActivity) this.target;
                mainActivity12.beginRead();
                return;
            case 12:
                MainActivity mainActivity13 = (MainActivity) this.target;
                // Does nothing unless a printer is selected, no operation is running and blocked
                // is false.
                if (mainActivity13.hasPrinterSelected() && !mainActivity13.operationRunning && !mainActivity13.blocked) {
                    try {
                        // The site opens only when tryLocalReset returns false. A true result ends
                        // the click without opening it; an exception is shown as an error.
                        if (mainActivity13.freeResetClient.tryLocalReset()) {
                            return;
                        }
                    } catch (Exception exception) {
                        mainActivity13.showError(exception);
                        return;
                    }
                    mainActivity13.openUrl("https://vendor.example/");
                }
                return;
            case 13:
                MainActivity mainActivity14 = (MainActivity) this.target;
                return;
            case 14:
                MainActivity mainActivity15 = (MainActivity) this.target;
                // Unlike case 0, this case first makes keyPanel visible, because a view whose
                // panel is gone cannot take focus.
                mainActivity15.keyPanel.setVisibility(View.VISIBLE);
                mainActivity15.keyInput.requestFocus();
                mainActivity15.keyInput.post(new MainActionTask(mainActivity15, 2));
                return;
            case 15:
                MainActivity mainActivity16 = (MainActivity) this.target;
                // Case 15 clears proChecked and case 16 sets it. Both redraw and then call
                // scheduleStatusPoll, and only case 15 cancels a scheduled poll first.
                mainActivity16.cancelScheduledPoll();
                mainActivity16.proChecked = false;
                mainActivity16.refreshUi();
                mainActivity16.scheduleStatusPoll();
                return;
            case 16:
                MainActivity mainActivity17 = (MainActivity) this.target;
                mainActivity17.proChecked = true;
                mainActivity17.hideKeyboard();
                mainActivity17.refreshUi();
                mainActivity17.scheduleStatusPoll();
                // A counter read starts automatically only when a printer is selected, no pro
                // profile is loaded yet and nothing is running, so a profile that is already
                // loaded is not read again.
                if (mainActivity17.hasPrinterSelected() && mainActivity17.proState == null && !mainActivity17.operationRunning) {
                    mainActivity17.startCounterRead();
                    return;
                }
                return;
            case 17:
                MainActivity mainActivity18 = (MainActivity) this.target;
                mainActivity18.startCounterRead();
                return;
            case 18:
                MainActivity mainActivity19 = (MainActivity) this.target;
                mainActivity19.confirmServiceCommand("nozzle", mainActivity19.getString(R.string.pro_nozzle));
                return;
            case 19:
                MainActivity mainActivity20 = (MainActivity) this.target;
                mainActivity20.confirmServiceCommand("colour", mainActivity20.getString(R.string.report_label_f0c6afe36841));
                return;
            case 20:
                MainActivity mainActivity21 = (MainActivity) this.target;
                ServiceProfile profile = mainActivity21.proState;
                // The cleaning menu opens only when a profile is loaded, no operation is running
                // and isPrinterSubmitted is false.
                if (profile != null && !mainActivity21.operationRunning && !mainActivity21.isPrinterSubmitted()) {
                    int size = profile.cleaningActions.size();
                    CharSequence[] labels = new CharSequence[size];
                    for (int index = 0; index < size; index++) {
                        // Each row shows the text from cleanLabel and is coloured according to the
                        // action's label.
                        String cleanLabel = mainActivity21.cleanLabel((CleaningAction) profile.cleaningActions.get(index), index);
                        int color;
                        String level = ((CleaningAction) profile.cleaningActions.get(index)).label;
                        int colorIndex = -1;
                        switch (level) {
                            case "medium":
                                colorIndex = 0;
                                break;
                            case "normal":
                                colorIndex = 1;
                                break;
                            case "strong":
                                colorIndex = 2;
                                break;
                            case "gentle":
                                colorIndex = 3;
                                break;
                        }
                        // The label "medium" maps to accentColor, "normal" and "gentle" map to
                        // okColor, and "strong" maps to errorColor.
                        switch (colorIndex) {
                            case 0:
                                color = mainActivity21.accentColor;
                                break;
                            case 1:
                            case 3:
                                color = mainActivity21.okColor;
                                break;
                            case 2:
                                color = mainActivity21.errorColor;
                                break;
                            default:
                                // Levels without a known label are coloured by their position in the list.
                                if (index != 0) {
                                    if (index == 1) {
                                        color = mainActivity21.accentColor;
                                        break;
                                    }
                                    color = mainActivity21.errorColor;
                                } else {
                                    color = mainActivity21.okColor;
                                    break;
                                }
                                break;
                        }
                        SpannableString spannableString = new SpannableString(cleanLabel);
                        // The colour covers the whole label.
                        spannableString.setSpan(new ForegroundColorSpan(color), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        labels[index] = spannableString;
                    }
                    // Rows are built in cleaningActions order, so the position of a tapped row is
                    // the index of its action in the same profile passed to ProfileClickListener.
                    new AlertDialog.Builder(mainActivity21).setTitle(mainActivity21.getString(R.string.pro_clean)).setItems(labels, new ProfileClickListener(mainActivity21, profile, labels)).setNegativeButton(mainActivity21.getString(R.string.cancel), null).show();
                    return;
                }
                return;
            case 21:
                MainActivity mainActivity22 = (MainActivity) this.target;
                // Cases 21 and 22 differ only in the flag passed to runPendingAction, and cases 23
                // and 25 both call retryReadIfNeeded.
                mainActivity22.runPendingAction(false);
                return;
            case 22:
                MainActivity mainActivity23 = (MainActivity) this.target;
                mainActivity23.runPendingAction(true);
                return;
            case 23:
                MainActivity mainActivity24 = (MainActivity) this.target;
                mainActivity24.retryReadIfNeeded();
                return;
            case 24:
                MainActivity mainActivity25 = (MainActivity) this.target;
                mainActivity25.confirmServiceCommand("clear_errors", mainActivity25.getString(R.string.pro_clear));
                return;
            case 25:
                MainActivity mainActivity26 = (MainActivity) this.target;
                mainActivity26.retryReadIfNeeded();
                return;
            default:
                // Toggles a LinearLayout. Any state but VISIBLE, including INVISIBLE, becomes
                // VISIBLE.
                View panel = (LinearLayout) this.target;
                boolean visible = panel.getVisibility() == View.VISIBLE;
                if (!visible) {
                    panel.setVisibility(View.VISIBLE);
                    return;
                }
                panel.setVisibility(View.GONE);
                return;
        }
    }
}
