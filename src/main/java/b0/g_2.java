package b0;

/**
 * One piece of scheduled work: the dispatcher, the event's destination and the mapped event.
 */
public final class g_2 {
    public final z.a_2 a;
    public final u.j_2 b;
    public final u.i_2 c;

    public g_2(z.a_2 dispatcher, u.j_2 context, u.i_2 event) {
        this.a = dispatcher;
        this.b = context;
        this.c = event;
    }
}
