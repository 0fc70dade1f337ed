/*
 * Runs one of many activity actions, selected by an id fixed at construction. Ids 0 to 16 each
 * have a branch, and any other id schedules a status poll. Several branches hand work to the
 * activity's single worker or post a further task on the UI handler, so one id can lead to
 * another; for example, the update check (5) always ends by posting a refresh (11). The branches
 * read and write shared activity fields such as busy flags, counters and tokens directly.
 */
package app.reset;

import org.json.JSONObject;

import app.billing.PurchaseApi;
import app.printer.reset.ProbeCallback;
import app.printer.reset.ResultTask;
import pro.wicreset.android.MainActivity;

public final class MainActionTask implements java.lang.Runnable {
	
	public final MainActivity activity;
	public final int actionId;

	public MainActionTask(MainActivity activity, int actionId) {
		super();
		this.actionId = actionId;
		this.activity = activity;
		
	}
	
	
	@Override
	public void run()
	{
		var activity = this.activity;
		switch (this.actionId) {
			case 0:
			{
				// Every service that has a stored last result is marked pending again.
				activity.pendingServices.addAll(activity.lastResults.keySet());
				break;
			}
			case 1:
			{
				activity.pollServices();
				break;
			}
			case 2:
			{
				// The keyboard is requested only when the activity is resumed and the key field is
				// focused and enabled.
				if (activity.destroyed || !activity.resumed || !activity.keyInput.hasFocus() || !activity.keyInput.isEnabled()) {
					return;
				}
				final var inputMethodManager = (android.view.inputmethod.InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
				inputMethodManager.showSoftInput(activity.keyInput, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
				break;
			}
			case 3:
			{
				// The status request is skipped if one is already in flight, if 180 have been
				// issued, or if the retry count has reached 3.
				if (!activity.isProReady() || activity.operationRunning || activity.proBusy || activity.proPending >= 180 || activity.proRetries >= 3) {
					return;
				}
				final var profile = activity.proState;
				final var printer = activity.selectedPrinter;
				final var network = activity.selectedNetwork;
				final var host = activity.selectedHost;
				// The selection and the token are captured now, so the worker uses them as they
				// were when it was scheduled.
				final var operationToken = activity.operationToken;
				// The busy flag is set before the task is submitted, so another run of this branch
				// returns early until the flag is cleared.
				activity.proBusy = true;
				++activity.proPending;
				activity.singleWorker.execute(new app.reset.StatusTask(activity, operationToken, printer, profile, host, network));
				break;
			}
			case 4:
			{
				try {
					final var result = activity.discovery.collectNames();
					activity.uiHandler.post(new ResultTask(activity, result, 1));
				} catch (Exception ignored) {
				}
				break;
			}
			case 5:
			{
				final var uiHandler = activity.uiHandler;
				try {
					final var update = activity.apiClient.request("mobile/update", new JSONObject());
					// An update result is posted only when the response reports availability.
					// Request errors are swallowed, and the finally block still posts id 11 to
					// refresh the UI.
					if (update.optBoolean("available")) {
						final var state = new ProfileException(update);
						uiHandler.post(new ResultTask(activity, state, 2));
					}
				} catch (Exception ignored) {
				} finally {
					uiHandler.post(new MainActionTask(activity, 11));
				}
				break;
			}
			case 6: {
				final var key = activity.keyInput;
				// The probe needs a resumed activity, no running operation, a selected printer, a
				// complete key and an empty confirm key.
				if (!activity.resumed || activity.operationRunning || !activity.hasPrinterSelected() || !activity.isKeyComplete() || !activity.confirmKey.isEmpty()) {
					return;
				}
				final String normalized;
				try {
					// If the key cannot be normalized, the branch ends silently.
					normalized = PurchaseApi.normalizeResetKey(key.getText().toString());
				} catch (Exception ignored) {
					return;
				}
				final var pauseToken = activity.pauseToken;
				final var probePrinter = activity.selectedPrinter;
				activity.singleWorker.execute(new ProbeCallback(activity, normalized, pauseToken, probePrinter, 1));
				break;
			}
			case 8:
				try {
					var result = activity.sessionState.getSupportId();
					activity.uiHandler.post(new MainTask(activity, result, 3));
				} catch (Exception e) {
					activity.showError(e);
				}
				break;
			case 7:
			{
				// The shared lock serialises device registration. An error is shown only if the
				// activity is not yet registered.
				Locks.lock.lock();
				try {
					if (!activity.destroyed) {
						activity.registerDevice();
						activity.sessionState.registrar.register(activity.apiClient);
					}
				} catch (Exception e) {
					if (!activity.registered) {
						activity.showError(e);
					}
				} finally {
					Locks.lock.unlock();
				}
				
				break;
			}
			case 9:
			{
				activity.pollNextService();
				break;
			}
			case 10:
			{
				activity.serviceBusy = false;
				activity.refreshUi();
				activity.pollNextService();
				break;
			}
			case 11:
			{
				activity.refreshUi();
				break;
			}
			case 12:
			{
				if (!activity.destroyed) {
					if (activity.blocked) {
						activity.showToast(pro.wicreset.android.R.string.security_blocked);
					}
					activity.refreshUi();
				}
				break;
			}
			case 13: {
				final var uiHandler = activity.uiHandler;
				final var pollRunning = activity.pollRunning;
				boolean processed = false;
				try {
					activity.pendingTasks.poll(activity.apiClient);
					processed = true;
					activity.pauseCount = 0;
				} catch (Exception ignored) {
					// The failure count is capped at 7.
					activity.pauseCount = Math.min(7, activity.pauseCount + 1);
				} finally {
					// The running flag is cleared in finally, so a later poll can start even after
					// a failure.
					pollRunning.set(false);
					final long delay;
					if (processed) {
						delay = 1500L;
					} else {
						// The backoff is 15 s shifted left by max(1, pauseCount) minus 1, capped
						// at 15 minutes. With a count of 1 it is 15 s, with 3 it is 60 s, and with
						// 7 it would be 960 s, so the 900 s cap applies.
						delay = Math.min(15L * 60_000L, 15_000L << Math.max(1, activity.pauseCount) - 1);
					}
					uiHandler.post(() -> MainActivity.postWhenTasksPending(activity,
										delay));
				}
				break;
			}
			case 14:
				if (activity.destroyed) {
					return;
				}
				// The status text is cleared before the refresh and before the next status poll is
				// scheduled.
				activity.statusText.setText("");
				activity.refreshUi();
				activity.scheduleStatusPoll();
				break;
			case 15:
				MainActivity.postWhenTasksPending(activity,
						1500L);
				break;
			case 16: {
				activity.refreshUi();
				break;
			}
			default:
				activity.scheduleStatusPoll();
				break;
		}
	}
}
