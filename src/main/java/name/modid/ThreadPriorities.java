/*
 * Sets the JVM priority of game threads to values read from Config, choosing each thread's
 * priority by a substring of its name. The constructor loads the config and, if enabled, derives a
 * background thread count from the core count. It then applies priorities once and, if the
 * watchdog is enabled, has a low-priority daemon thread reapply them every five seconds. Thread
 * discovery climbs to the root ThreadGroup and enumerates its threads recursively. Commands under
 * "threads" either report configured values and matching live threads, or reload the config and
 * reapply. The c2meLoaded flag extends both matching and reporting to C2ME thread names.
 */
package name.modid;

import com.mojang.brigadier.Command;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod("threadpriorities")
public class ThreadPriorities {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * A daemon thread so the watchdog does not keep the JVM alive at exit, and minimum priority so
     * its periodic scans do not compete with the threads it adjusts.
     */
    private static final ScheduledExecutorService WATCHDOG = 
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "Priority-Watchdog");
            t.setDaemon(true);
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        });
    
    /**
     * Static and assigned in the constructor before the first applyThreadPriorities call, so every
     * later watchdog or command pass sees the same value.
     */
    private static boolean c2meLoaded = false;
    
    public ThreadPriorities() {
        // Must run before any Config.get() below, since the multithreading, watchdog and priority
        // settings all come from the loaded config.
        Config.load();
        c2meLoaded = ModList.get().isLoaded("c2me");

        // Handle runtime dynamic multithreading assistance
        if (Config.get().enableDynamicMultithreading) {
            // Example: 12 cores gives 6 threads; 1 core gives 0 from integer division, which
            // Math.max raises to 1.
            int cores = Runtime.getRuntime().availableProcessors();
            // Target 50% of available cores for background tasks
            int optimalThreads = Math.max(1, cores / 2);
            
            // The property holds the count as a string, while detectedOptimalThreads keeps the int
            // for the status command and is left untouched when the feature is off.
            System.setProperty("max.bg.threads", String.valueOf(optimalThreads));
            Config.detectedOptimalThreads = optimalThreads;
            LOGGER.info("Dynamic Multithreading setting updated: {} threads allocated across {} cores.", optimalThreads, cores);
        }

        applyThreadPriorities();
        
        if (Config.get().enableWatchdog) {
            // The first run comes 5 seconds after startup, then every 5 seconds. This catches
            // threads created later and restores priorities changed elsewhere; each pass calls
            // Config.get(), so reloaded values take effect.
            WATCHDOG.scheduleAtFixedRate(
                this::applyThreadPriorities, 
                5, 5, TimeUnit.SECONDS
            );
        }
        
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        LOGGER.info("Thread Priorities mod initialized on Forge.");
        if (c2meLoaded) {
            LOGGER.info("C2ME detected. Thread Priorities will actively manage C2ME thread performance.");
        }
    }
    
    /**
     * The name checks run in order and the first match wins, so a name containing both "Render
     * thread" and "Bootstrap" gets the render priority. A value of -1 means no match, and such
     * threads are left alone.
     */
    public void applyThreadPriorities() {
        Config config = Config.get();
        for (Thread thread : getActiveThreads()) {
            if (!thread.isAlive()) continue;
            
            String name = thread.getName();
            int targetPriority = -1;
            
            // Standard Minecraft threads
            if (name.contains("Render thread")) {
                targetPriority = config.renderThreadPriority;
            } else if (name.contains("Server thread")) {
                targetPriority = config.serverThreadPriority;
            } else if (name.contains("Worker-Main")) {
                targetPriority = config.backgroundThreadPriority;
            } else if (name.contains("IO-Worker")) {
                targetPriority = config.ioThreadPriority;
            } else if (name.contains("Bootstrap")) {
                targetPriority = config.bootstrapThreadPriority;
            }
            
            // C2ME specific threads
            if (c2meLoaded) {
                // Checked after the standard names, so a C2ME match overrides any standard match
                // on the same thread.
                if (name.contains("c2me-sched")) {
                    targetPriority = config.c2meSchedulerPriority;
                } else if (name.contains("C2ME worker")) {
                    targetPriority = config.c2meWorkerPriority;
                }
            }
            
            // Skips setPriority when the thread already has the target, so most watchdog ticks
            // change nothing.
            if (targetPriority != -1 && thread.getPriority() != targetPriority) {
                // setPriority throws IllegalArgumentException outside Thread.MIN_PRIORITY to
                // MAX_PRIORITY (1 to 10), so an out-of-range config value leaves that thread as it
                // was without any message.
                try {
                    thread.setPriority(targetPriority);
                } catch (SecurityException | IllegalArgumentException e) {
                    // Ignore thread priority assignment errors
                }
            }
        }
    }
    
    private List<Thread> getActiveThreads() {
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup parentGroup;
        // Reaching the root group lets enumeration cover threads in every group, not only the
        // caller's.
        while ((parentGroup = rootGroup.getParent()) != null) {
            rootGroup = parentGroup;
        }
        
        int count = rootGroup.activeCount();
        // activeCount is an estimate and enumerate drops threads that do not fit, so half again as
        // much room is allocated; an estimate of 40 gives 60 slots.
        Thread[] threads = new Thread[count + count / 2];
        int actualCount = rootGroup.enumerate(threads, true);
        
        List<Thread> result = new ArrayList<>(actualCount);
        for (int i = 0; i < actualCount; i++) {
            if (threads[i] != null) result.add(threads[i]);
        }
        return result;
    }
    
    private static void send(CommandSourceStack src, String msg) {
        src.m_288197_(() -> Component.m_237113_(msg), false);
    }
    
    /**
     * Both subcommands are attached to the one "threads" literal registered on the dispatcher.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("threads")
                .then(Commands.m_82127_("status")
                    .executes(context -> {
                        CommandSourceStack src = context.getSource();
                        Config config = Config.get();
                        
                        send(src, "§6=== Thread Priorities Configuration ===");
                        send(src, String.format("§eRender Priority: §a%d", config.renderThreadPriority));
                        send(src, String.format("§eServer Priority: §a%d", config.serverThreadPriority));
                        send(src, String.format("§eBackground Priority: §a%d", config.backgroundThreadPriority));
                        send(src, String.format("§eI/O Priority: §a%d", config.ioThreadPriority));
                        send(src, String.format("§eBootstrap Priority: §a%d", config.bootstrapThreadPriority));
                        
                        if (c2meLoaded) {
                            send(src, String.format("§bC2ME Scheduler Priority: §a%d", config.c2meSchedulerPriority));
                            send(src, String.format("§bC2ME Worker Priority: §a%d", config.c2meWorkerPriority));
                        }
                        
                        send(src, String.format("§eDetected Optimal Threads: §a%d", Config.detectedOptimalThreads));
                        
                        send(src, "§6=== Active Managed Threads ===");
                        // Filters with isTrackedThread, so the list shows the same names that
                        // applyThreadPriorities matches.
                        for (Thread t : getActiveThreads()) {
                            if (isTrackedThread(t.getName())) {
                                send(src, String.format("§e%s§r: Priority §a%d§r [%s]", 
                                    t.getName(), t.getPriority(), t.getState()));
                            }
                        }
                        return Command.SINGLE_SUCCESS;
                    })
                )
                .then(Commands.m_82127_("reload")
                    .executes(context -> {
                        // Reloads and applies immediately rather than waiting for the next
                        // watchdog tick, which also makes reload work when the watchdog is
                        // disabled.
                        Config.load();
                        applyThreadPriorities();
                        send(context.getSource(), "§aRe-applied thread priorities from config!");
                        return Command.SINGLE_SUCCESS;
                    })
                )
        );
    }
    
    /**
     * Must stay in step with the name checks in applyThreadPriorities; a name added to only one of
     * them makes the status list disagree with what is actually managed.
     */
    private boolean isTrackedThread(String name) {
        boolean isStandard = name.contains("Render thread") || 
               name.contains("Server thread") ||
               name.contains("Worker-Main") ||
               name.contains("IO-Worker") ||
               name.contains("Bootstrap");
               
        if (c2meLoaded) {
            return isStandard || name.contains("c2me-sched") || name.contains("C2ME worker");
        }
        return isStandard;
    }
}
