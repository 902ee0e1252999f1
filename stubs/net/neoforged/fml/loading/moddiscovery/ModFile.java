// Stand-in for NeoForge FML's ModFile (FML is not served): a mod jar on disk.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

public final class ModFile {
    private final Path path;

    ModFile(Path path) {
        this.path = path;
    }

    /**
     * The jar's own file name, without its folders.
     */
    public String getFileName() {
        return path.getFileName().toString();
    }
}
