/*
 * Tests ThreadPriorities by starting sleeping threads named like the game's, constructing the mod,
 * then checking their priorities, the written settings file or the threads command output. The
 * settings file, the ModList singleton and the static event bus are shared by all tests, and idle
 * threads never stop, so earlier tests' threads stay alive later.
 */
package name.modid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Default priorities: render 10, server 10, background 4, IO 3, bootstrap 2, C2ME 8 and 4.
class ThreadPrioritiesTest {
    /**
     * Deleting the file makes each test load freshly written defaults, and setLoaded with no ids
     * marks no mod loaded, so C2ME threads stay unmanaged until a test loads c2me.
     */
    @BeforeEach
    void noSettingsFileAndNoOtherMods() throws Exception {
        Files.deleteIfExists(Config.FILE);
        ModList.get().setLoaded();
    }

    // Sleeping threads at priority 1.
    static List<Thread> idle(String... names) {
        return Stream.of(names).map(name -> {
            Thread thread = new Thread(() -> {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                }
            }, name);
            // Daemon, so the never-ending sleep does not keep the JVM from exiting after the
            // tests.
            thread.setDaemon(true);
            // Priority 1 is the baseline: any other value afterwards was set by the mod.
            thread.setPriority(1);
            // The spin-wait after start returns each thread only once it sleeps, so status shows
            // TIMED_WAITING.
            thread.start();
            while (thread.getState() != Thread.State.TIMED_WAITING) Thread.onSpinWait();
            return thread;
        }).toList();
    }

    static List<Integer> priorities(List<Thread> threads) {
        return threads.stream().map(Thread::getPriority).toList();
    }

    // Posts RegisterCommandsEvent as the server does and runs the command, returning its messages.
    static List<String> run(String command) {
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        List<String> messages = new ArrayList<>();
        // Replies sent to the source are collected as plain strings; an unknown command makes the
        // dispatcher throw.
        dispatcher.execute(command, new CommandSourceStack(message -> messages.add(message.getString())));
        return messages;
    }

    @Test
    void loadingWritesDefaultsAndSetsGameThreadPriorities() throws Exception {
        List<Thread> threads = idle("Render thread", "Server thread", "Worker-Main-1", "IO-Worker-1", "Worker-Bootstrap-1", "Other-1");
        new ThreadPriorities();
        assertTrue(Files.readString(Config.FILE).contains("\"ioThreadPriority\": 3"));
        // In name order: render and server 10, Worker-Main 4, IO-Worker 3, Worker-Bootstrap 2, and
        // Other-1 keeps 1.
        assertEquals(List.of(10, 10, 4, 3, 2, 1), priorities(threads));
    }

    @Test
    void c2meThreadsAreManagedOnlyWhenC2meIsLoaded() {
        ThreadPriorities mod = new ThreadPriorities();
        List<Thread> threads = idle("c2me-sched-2", "C2ME worker #2");
        mod.applyThreadPriorities();
        // Started after construction and with c2me not loaded, both stay at 1; the second instance
        // then sets scheduler 8 and worker 4.
        assertEquals(List.of(1, 1), priorities(threads));

        ModList.get().setLoaded("c2me");
        new ThreadPriorities();
        assertEquals(List.of(8, 4), priorities(threads));
    }

    @Test
    void priorityOutsideOneToTenIsSkipped() throws Exception {
        Files.createDirectories(Config.FILE.getParent());
        // 42 exceeds Thread.MAX_PRIORITY, where setPriority would throw IllegalArgumentException;
        // the test expects no exception and the thread left at 1.
        Files.writeString(Config.FILE, "{\"serverThreadPriority\": 42}");
        ThreadPriorities mod = new ThreadPriorities();
        List<Thread> server = idle("Server thread 3");
        mod.applyThreadPriorities();
        assertEquals(List.of(1), priorities(server));
    }

    @Test
    void watchdogCatchesThreadsStartedLater() throws Exception {
        new ThreadPriorities();
        List<Thread> late = idle("IO-Worker-4");
        // Polls at most 200 times 100 ms, about 20 s, leaving once the priority moves off 1;
        // nothing here calls applyThreadPriorities, so only the mod's own later scan can change
        // it.
        for (int i = 0; i < 200 && priorities(late).equals(List.of(1)); i++) Thread.sleep(100);
        assertEquals(List.of(3), priorities(late));
    }

    @Test
    void statusListsSettingsAndManagedThreads() {
        idle("Worker-Main-5", "c2me-sched-5", "Other-5");
        new ThreadPriorities();
        String status = String.join("\n", run("threads status"));
        assertTrue(status.contains("§eBackground Priority: §a4\n"));
        assertTrue(status.contains("§eWorker-Main-5§r: Priority §a4§r [TIMED_WAITING]"));
        // The lowercase check also covers c2me-named threads left alive by earlier tests.
        assertFalse(status.contains("Other-5") || status.toLowerCase().contains("c2me"));

        ModList.get().setLoaded("c2me");
        new ThreadPriorities();
        status = String.join("\n", run("threads status"));
        assertTrue(status.contains("§bC2ME Scheduler Priority: §a8\n§bC2ME Worker Priority: §a4"));
        assertTrue(status.contains("§ec2me-sched-5§r: Priority §a8§r [TIMED_WAITING]"));
    }

    @Test
    void reloadAppliesTheEditedSettingsFile() throws Exception {
        List<Thread> server = idle("Server thread 6");
        new ThreadPriorities();
        Files.writeString(Config.FILE, "{\"serverThreadPriority\": 3}");
        assertEquals(List.of("§aRe-applied thread priorities from config!"), run("threads reload"));
        assertEquals(List.of(3), priorities(server));
    }

    @Test
    void dynamicMultithreadingAllotsHalfTheCoresAndStatusShowsIt() {
        System.clearProperty("max.bg.threads");
        new ThreadPriorities();
        // For example 8 processors give 4, and 1 processor gives 0, raised to 1.
        int allotted = Math.max(1, Runtime.getRuntime().availableProcessors() / 2);
        assertEquals(String.valueOf(allotted), System.getProperty("max.bg.threads"));
        run("threads reload");
        assertTrue(run("threads status").contains("§eDetected Optimal Threads: §a" + allotted));
    }
}
