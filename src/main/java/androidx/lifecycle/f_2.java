/*
 * Empty final class with no fields, methods or constructors declared.
 */
package androidx.lifecycle;

public final class f_2 {
}
