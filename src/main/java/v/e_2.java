package v;

/**
 * A transport backend, as kept in the backend registry.
 */
public abstract class e_2 {
}
