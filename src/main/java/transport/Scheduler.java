package transport;

/**
 * The scheduler type the dispatcher hands work to.
 */
public abstract class Scheduler {
}
