package transport;

/**
 * Callback type passed along with a scheduled event.
 */
public final class ScheduleCallback {
}
