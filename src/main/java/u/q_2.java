package u;

/**
 * Callback type passed along with a scheduled event.
 */
public final class q_2 {
}
