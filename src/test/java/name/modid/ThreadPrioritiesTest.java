package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ThreadPrioritiesTest {
    static final Path FILE = Path.of("config", "threadpriorities.json");
    static final Config DEFAULTS = new Config();

    @BeforeEach
    void noSettingsFileAndNoOtherMods() throws Exception {
        Files.deleteIfExists(FILE);
        ModList.get().setLoaded();
    }

    // A sleeping thread at priority 1.
    static Thread idle(String name) {
        Thread thread = new Thread(() -> {
            try {
                Thread.sleep(Long.MAX_VALUE);
            } catch (InterruptedException e) {
            }
        }, name);
        thread.setDaemon(true);
        thread.setPriority(1);
        thread.start();
        while (thread.getState() != Thread.State.TIMED_WAITING) Thread.onSpinWait();
        return thread;
    }

    @Test
    void loadingWritesDefaultsAndSetsGameThreadPriorities() throws Exception {
        Thread render = idle("Render thread");
        Thread server = idle("Server thread");
        Thread worker = idle("Worker-Main-1");
        Thread io = idle("IO-Worker-1");
        Thread bootstrap = idle("Worker-Bootstrap-1");
        Thread other = idle("Other-1");

        new ThreadPriorities();

        assertTrue(Files.readString(FILE).contains("\"ioThreadPriority\": " + DEFAULTS.ioThreadPriority));
        assertEquals(DEFAULTS.renderThreadPriority, render.getPriority());
        assertEquals(DEFAULTS.serverThreadPriority, server.getPriority());
        assertEquals(DEFAULTS.backgroundThreadPriority, worker.getPriority());
        assertEquals(DEFAULTS.ioThreadPriority, io.getPriority());
        assertEquals(DEFAULTS.bootstrapThreadPriority, bootstrap.getPriority());
        assertEquals(1, other.getPriority());
    }

    @Test
    void c2meThreadsAreManagedOnlyWhenC2meIsLoaded() {
        ThreadPriorities mod = new ThreadPriorities();
        Thread scheduler = idle("c2me-sched-2");
        Thread worker = idle("C2ME worker #2");
        mod.applyThreadPriorities();
        assertEquals(1, scheduler.getPriority());
        assertEquals(1, worker.getPriority());

        ModList.get().setLoaded("c2me");
        new ThreadPriorities();
        assertEquals(DEFAULTS.c2meSchedulerPriority, scheduler.getPriority());
        assertEquals(DEFAULTS.c2meWorkerPriority, worker.getPriority());
    }

    @Test
    void priorityOutsideOneToTenIsSkipped() throws Exception {
        Files.createDirectories(FILE.getParent());
        Files.writeString(FILE, "{\"serverThreadPriority\": 42}");
        ThreadPriorities mod = new ThreadPriorities();
        Thread server = idle("Server thread 3");
        mod.applyThreadPriorities();
        assertEquals(1, server.getPriority());
    }

    @Test
    void watchdogCatchesThreadsStartedLater() throws Exception {
        new ThreadPriorities();
        Thread late = idle("IO-Worker-4");
        for (int i = 0; i < 200 && late.getPriority() == 1; i++) Thread.sleep(100);
        assertEquals(DEFAULTS.ioThreadPriority, late.getPriority());
    }
}
