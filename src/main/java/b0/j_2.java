package b0;

import java.util.ArrayList;

/**
 * The scheduler: keeps the work it is given, in order.
 */
public final class j_2 extends c0.c_2 {
    public final ArrayList<g_2> a = new ArrayList<>();

    public final synchronized void f(g_2 work) {
        a.add(work);
    }
}
