package app.reset;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.*;
import org.junit.Test;
import transport.BackendRegistry;
import transport.Event;
import transport.EventDestination;
import transport.EventDispatcher;
import transport.NamedBackend;
import transport.ScheduleCallback;
import transport.ScheduledWork;
import transport.WorkQueue;

public class UiUpdateTaskTest {
    private final WorkQueue scheduler = new WorkQueue();
    private final BackendRegistry registry = new BackendRegistry();
    private final EventDispatcher dispatcher = new EventDispatcher(registry, scheduler);

    private void run(String backend) {
        new UiUpdateTask(dispatcher, new EventDestination(backend), new ScheduleCallback(), new Event("opened", null)).run();
    }

    @Test
    public void eventReachesTheSchedulerThroughItsBackend() {
        registry.backends.put("cct", new NamedBackend("cct-backend"));
        run("cct");
        assertEquals(1, scheduler.work.size());
        ScheduledWork work = scheduler.work.get(0);
        assertSame(dispatcher, work.dispatcher);
        assertEquals("cct", work.destination.backendName);
        assertEquals("opened", work.event.name);
        assertEquals("cct-backend", work.event.backend);
    }

    @Test
    public void unknownBackendOnlyLogsAWarning() {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) { records.add(r); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        EventDispatcher.logger.addHandler(handler);
        EventDispatcher.logger.setUseParentHandlers(false);
        try {
            run("missing");
        } finally {
            EventDispatcher.logger.removeHandler(handler);
            EventDispatcher.logger.setUseParentHandlers(true);
        }
        assertTrue(scheduler.work.isEmpty());
        assertEquals(1, records.size());
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertEquals("Transport backend 'missing' is not registered", records.get(0).getMessage());
    }
}
