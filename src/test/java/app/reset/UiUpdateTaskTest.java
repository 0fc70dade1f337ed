package app.reset;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.*;
import org.junit.Test;

public class UiUpdateTaskTest {
    private final b0.j_2 scheduler = new b0.j_2();
    private final z.BackendRegistry registry = new z.BackendRegistry();
    private final z.a_2 dispatcher = new z.a_2(registry, scheduler);

    private void run(String backend) {
        new UiUpdateTask(dispatcher, new u.j_2(backend), new u.q_2(), new u.i_2("opened", null)).run();
    }

    @Test
    public void eventReachesTheSchedulerThroughItsBackend() {
        registry.backends.put("cct", new s.c_2("cct-backend"));
        run("cct");
        assertEquals(1, scheduler.a.size());
        b0.g_2 work = scheduler.a.get(0);
        assertSame(dispatcher, work.a);
        assertEquals("cct", work.b.a);
        assertEquals("opened", work.c.a);
        assertEquals("cct-backend", work.c.b);
    }

    @Test
    public void unknownBackendOnlyLogsAWarning() {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { records.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        z.a_2.f.addHandler(handler);
        z.a_2.f.setUseParentHandlers(false);
        try {
            run("missing");
        } finally {
            z.a_2.f.removeHandler(handler);
            z.a_2.f.setUseParentHandlers(true);
        }
        assertTrue(scheduler.a.isEmpty());
        assertEquals(1, records.size());
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertEquals("Transport backend 'missing' is not registered", records.get(0).getMessage());
    }
}
