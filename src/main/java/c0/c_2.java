package c0;

/**
 * The scheduler type the dispatcher hands work to.
 */
public abstract class c_2 {
}
