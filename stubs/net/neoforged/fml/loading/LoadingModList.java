// Stand-in for NeoForge FML's LoadingModList (FML is not served): only what TargetModVersions
// calls, plus set() for the host's part (the example, tests) in place of the loader.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModInfo;

public final class LoadingModList {
    private static LoadingModList current;

    private final List<ModInfo> mods;

    private LoadingModList(List<ModInfo> mods) {
        this.mods = List.copyOf(mods);
    }

    /**
     * Sets the list that get() returns, as the loader does once it has found the mods; null
     * clears it.
     */
    public static void set(List<ModInfo> mods) {
        current = mods == null ? null : new LoadingModList(mods);
    }

    /**
     * Null until a list has been set.
     */
    public static LoadingModList get() {
        return current;
    }

    public List<ModInfo> getMods() {
        return mods;
    }
}
