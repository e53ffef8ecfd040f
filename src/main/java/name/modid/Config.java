/*
 * Reads the JSON settings file into one shared instance that get() hands out, first writing the
 * defaults pretty-printed when the file is absent; until load() runs, get() gives the defaults.
 */
package name.modid;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** The settings file, its keys the field names; written with the defaults when missing. */
public class Config {
    static final Path FILE = Path.of("config", "threadpriorities.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static Config current = new Config();

    public boolean enableDynamicMultithreading = true;
    public boolean enableWatchdog = true;
    public int renderThreadPriority = 10;
    public int serverThreadPriority = 10;
    public int backgroundThreadPriority = 4;
    public int ioThreadPriority = 3;
    public int bootstrapThreadPriority = 2;
    public int c2meSchedulerPriority = 8;
    public int c2meWorkerPriority = 4;
    // Set at load by dynamic multithreading, not kept in the file.
    public static int detectedOptimalThreads;

    public static void load() {
        try {
            if (Files.exists(FILE)) {
                // Gson creates the object through the no-argument constructor, so keys absent from
                // the file keep their initializer values: a file holding only serverThreadPriority
                // leaves ioThreadPriority at 3.
                current = GSON.fromJson(Files.readString(FILE), Config.class);
            } else {
                current = new Config();
                Files.createDirectories(FILE.getParent());
                Files.writeString(FILE, GSON.toJson(current));
            }
        } catch (IOException e) {
            // Read or write failures come out unchecked, so load() declares no checked exception.
            throw new UncheckedIOException(e);
        }
    }

    public static Config get() {
        return current;
    }
}
