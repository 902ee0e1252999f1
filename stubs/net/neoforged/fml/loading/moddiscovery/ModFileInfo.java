// Stand-in for NeoForge FML's ModFileInfo (FML is not served): the mod file a mod comes from.
package net.neoforged.fml.loading.moddiscovery;

public final class ModFileInfo {
    private final ModFile file;

    ModFileInfo(ModFile file) {
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }
}
