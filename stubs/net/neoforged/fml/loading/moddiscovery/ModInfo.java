// Stand-in for NeoForge FML's ModInfo (FML is not served): a loaded mod's id, version and jar.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public final class ModInfo {
    private final String modId;
    private final ArtifactVersion version;
    private final ModFileInfo owningFile;

    public ModInfo(String modId, String version, Path jarPath) {
        this.modId = modId;
        this.version = new DefaultArtifactVersion(version);
        this.owningFile = new ModFileInfo(new ModFile(jarPath));
    }

    public String getModId() {
        return modId;
    }

    public ArtifactVersion getVersion() {
        return version;
    }

    public ModFileInfo getOwningFile() {
        return owningFile;
    }
}
