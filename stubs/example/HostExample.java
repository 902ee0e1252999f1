// The start: does the hosts' part (NeoForge's loader, Mixin and MixinSquared) with this package's
// real classes, and nothing more.
package example;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import com.bawnorton.mixinsquared.api.MixinCanceller;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.util.Textifier;
import org.objectweb.asm.util.TraceClassVisitor;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

/**
 * Usage: HostExample MOD_LIST [--cancel NAME]... [--rewrite MIXIN CLASSFILE]...
 * MOD_LIST holds one mod a line: modId version jarPath.
 */
public final class HostExample {
    public static void main(String[] args) throws Exception {
        // The loader: the mods it found.
        List<ModInfo> mods = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of(args[0]))) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 3) {
                mods.add(new ModInfo(fields[0], fields[1], Path.of(fields[2])));
            }
        }
        LoadingModList.set(mods);

        // Mixin: the config, its plugin, and the gating of each mixin it lists.
        JsonObject config;
        try (Reader reader = new InputStreamReader(
                HostExample.class.getResourceAsStream("/rollypat.mixins.json"), StandardCharsets.UTF_8)) {
            config = new Gson().fromJson(reader, JsonObject.class);
        }
        String mixinPackage = config.get("package").getAsString();
        IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString())
                .getDeclaredConstructor().newInstance();
        // Only onLoad is called before gating, while Mixin also calls the plugin's other methods,
        // such as acceptTargets and getMixins.
        plugin.onLoad(mixinPackage);
        for (JsonElement mixin : config.getAsJsonArray("mixins")) {
            // Passes null as the target class name, where Mixin passes the name of each class the
            // mixin targets.
            boolean applies = plugin.shouldApplyMixin(null, mixinPackage + "." + mixin.getAsString());
            System.out.println(mixin.getAsString() + ": " + (applies ? "applies" : "skipped"));
        }

        for (int i = 1; i < args.length; i++) {
            if ("--cancel".equals(args[i])) {
                // MixinSquared: every canceller that ServiceLoader finds is asked.
                String name = args[++i];
                for (MixinCanceller canceller : ServiceLoader.load(MixinCanceller.class)) {
                    boolean cancel = canceller.shouldCancel(List.of(), name);
                    System.out.println(name + ": " + (cancel ? "cancelled" : "kept"));
                }
            } else if ("--rewrite".equals(args[i])) {
                String mixin = args[++i];
                String mixinClassName = mixinPackage + "." + mixin;
                ClassNode targetClass = readClass(Path.of(args[++i]));
                String targetClassName = targetClass.name.replace('/', '.');
                if (!plugin.shouldApplyMixin(targetClassName, mixinClassName)) {
                    System.out.println(mixin + ": skipped, its target build is absent");
                    continue;
                }
                try {
                    // Passes null for the mixin info, where Mixin passes the IMixinInfo of the
                    // mixin being applied.
                    plugin.preApply(targetClassName, targetClass, mixinClassName, null);
                } catch (IllegalStateException e) {
                    System.out.println(mixin + ": " + e.getMessage());
                    System.exit(1);
                }
                targetClass.accept(new TraceClassVisitor(null, new Textifier(), new PrintWriter(System.out, true)));
            } else {
                throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
    }

    private static ClassNode readClass(Path classFile) throws IOException {
        ClassNode classNode = new ClassNode();
        new ClassReader(Files.readAllBytes(classFile)).accept(classNode, 0);
        return classNode;
    }
}
