package concurrent;

/**
 * Type handed to ServiceHelper's abstract hooks.
 */
public final class Session {
}
