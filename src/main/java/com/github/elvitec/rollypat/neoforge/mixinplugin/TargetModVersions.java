/*
 * Decides whether specific mods are loaded at exactly pinned versions and jar file names, using
 * the mod list NeoForge builds during loading. Each public target method combines exact checks on
 * one or more mods, and one also requires another mod to be absent. Every check calls
 * LoadingModList.get() anew, so a null list makes it return false. The class holds only constants
 * and cannot be instantiated.
 */
package com.github.elvitec.rollypat.neoforge.mixinplugin;

import net.neoforged.fml.loading.LoadingModList;

public final class TargetModVersions {
    /**
     * Each mod pairs a version, compared with the mod's reported version string, with one or more
     * jar names compared with the owning file's name; both must match exactly.
     */
    private static final String EXPANDED_AE_VERSION = "2.1.1";
    private static final String EXPANDED_AE_FILE = "expandedae-2.1.1.jar";

    private static final String AE2_VERSION = "19.2.17";
    private static final String AE2_FILE = "appliedenergistics2-19.2.17.jar";

    private static final String APPLIED_FLUX_VERSION = "1.21-2.1.5-neoforge";
    private static final String APPLIED_FLUX_FILE = "AppliedFlux-1.21-2.1.5-neoforge.jar";

    private static final String QIO_INTEGRATIONS_VERSION = "1.0.2";
    private static final String QIO_INTEGRATIONS_FILE = "QIOIntegrations-1_21_1-neoforge-1.0.2.jar";

    private static final String DRUIDS_VERSION = "1.2+1.21.1";
    private static final String DRUIDS_FILE = "druids-neoforge-1.2+1.21.1.jar";

    private static final String SPECTRUM_VERSION = "1.11.9-1.21.1-neo";
    private static final String SPECTRUM_FILE = "spectrum-1.11.9-1.21.1-neo.jar";

    private static final String VALKYRIEN_SKIES_VERSION = "2.3.0-beta.8+35e8864bfe-unofficial";
    private static final String VALKYRIEN_SKIES_FILE = "valkyrienskies-1-21-1-2.3.0-beta.8+35e8864bfe_unofficial.jar";

    private static final String SODIUM_VERSION = "0.8.12+mc1.21.1";
    /**
     * Sodium lists two file names; hasExactModFile accepts the mod if its owning jar has either
     * one.
     */
    private static final String SODIUM_NESTED_FILE = "net.caffeinemc.sodium-neoforge-0.8.12+mc1.21.1-mod.jar";
    private static final String SODIUM_OUTER_FILE = "sodium-neoforge-0.8.12+mc1.21.1.jar";

    private static final String MEKANISM_VERSION = "10.7.19";
    /**
     * The version string and the number in the jar name differ here; only "10.7.19" is compared
     * with the reported version, while the jar name must match in full.
     */
    private static final String MEKANISM_FILE = "Mekanism-1.21.1-10.7.19.85.jar";

    private static final String MODULAR_ROUTERS_VERSION = "13.2.7";
    private static final String MODULAR_ROUTERS_FILE = "modular-routers-13.2.7+mc1.21.1.jar";

    private TargetModVersions() {
    }

    /**
     * The && chain stops at the first failed lookup, and the target is rejected whenever
     * advancedae is loaded, at any version.
     */
    public static boolean hasExpandedAeAppFluxTarget() {
        return hasExactModFile("expandedae", EXPANDED_AE_VERSION, EXPANDED_AE_FILE)
                && hasExactModFile("ae2", AE2_VERSION, AE2_FILE)
                && hasExactModFile("appflux", APPLIED_FLUX_VERSION, APPLIED_FLUX_FILE)
                && !hasMod("advancedae");
    }

    public static boolean hasQioIntegrationsTarget() {
        return hasExactModFile("qiointegrations", QIO_INTEGRATIONS_VERSION, QIO_INTEGRATIONS_FILE);
    }

    public static boolean hasDruidsTarget() {
        return hasExactModFile("druids", DRUIDS_VERSION, DRUIDS_FILE);
    }

    public static boolean hasSpectrumTarget() {
        return hasExactModFile("spectrum", SPECTRUM_VERSION, SPECTRUM_FILE);
    }

    public static boolean hasValkyrienSkiesTarget() {
        return hasExactModFile("valkyrienskies", VALKYRIEN_SKIES_VERSION, VALKYRIEN_SKIES_FILE);
    }

    /**
     * This and the two methods below require the exact Valkyrien Skies target before checking
     * their companion mod.
     */
    public static boolean hasValkyrienSkiesSodiumTarget() {
        return hasValkyrienSkiesTarget()
                && hasExactModFile("sodium", SODIUM_VERSION, SODIUM_NESTED_FILE, SODIUM_OUTER_FILE);
    }

    public static boolean hasValkyrienSkiesMekanismTarget() {
        return hasValkyrienSkiesTarget()
                && hasExactModFile("mekanism", MEKANISM_VERSION, MEKANISM_FILE);
    }

    public static boolean hasValkyrienSkiesModularRoutersTarget() {
        return hasValkyrienSkiesTarget()
                && hasExactModFile("modularrouters", MODULAR_ROUTERS_VERSION, MODULAR_ROUTERS_FILE);
    }

    /**
     * Matches on mod id alone, so any version or file name counts as present.
     */
    public static boolean hasMod(String modId) {
        LoadingModList loadingModList = LoadingModList.get();
        return loadingModList != null && loadingModList.getMods().stream()
                .anyMatch(mod -> modId.equals(mod.getModId()));
    }

    private static boolean hasExactModFile(
            String modId,
            String expectedVersion,
            String... expectedFileNames) {
        LoadingModList loadingModList = LoadingModList.get();
        return loadingModList != null && loadingModList.getMods().stream()
                .anyMatch(mod -> {
                    // Id and version are checked before the owning file is read; the version goes
                    // through toString, so "19.2.17" must equal that string exactly.
                    if (!modId.equals(mod.getModId()) || !expectedVersion.equals(mod.getVersion().toString())) {
                        return false;
                    }
                    String actualFileName = mod.getOwningFile().getFile().getFileName();
                    // Any single listed name suffices; with no names given, the loop finds nothing
                    // and the mod is rejected.
                    for (String expectedFileName : expectedFileNames) {
                        if (expectedFileName.equals(actualFileName)) {
                            return true;
                        }
                    }
                    return false;
                });
    }
}
