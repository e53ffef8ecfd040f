// Stand-in for Forge's ModList: the mod ids that the host marks loaded.
package net.minecraftforge.fml;

import java.util.Set;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private Set<String> loaded = Set.of();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /**
     * Forge's ModList has no such method. Each call replaces the set, and a repeated id throws.
     */
    public void setLoaded(String... modIds) {
        loaded = Set.of(modIds);
    }
}
