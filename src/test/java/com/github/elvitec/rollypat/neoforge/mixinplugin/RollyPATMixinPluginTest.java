/*
 * Tests the mixin config plugin in two ways. In gating, the plugin named by rollypat.mixins.json
 * decides from the loaded mod list whether each mixin applies. In rewriting, preApply edits
 * hand-built ASM class nodes before a mixin lands. Each test first installs a mod list through
 * loadMods, and clearMods wipes that static list afterwards. The rewrite tests build a one-method
 * ClassNode with classWith, run preApply, and then either compare the method with executable's
 * flattened list of owners and opcodes or expect IllegalStateException when the bytecode lacks the
 * expected shape.
 */
package com.github.elvitec.rollypat.neoforge.mixinplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.objectweb.asm.Opcodes.*;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LineNumberNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

class RollyPATMixinPluginTest {
    /**
     * Config entries are relative names, and this prefix turns them into the full class names
     * passed to the plugin; it keeps its trailing dot.
     */
    static final String MIXIN_PACKAGE = "com.github.elvitec.rollypat.neoforge.mixin.";
    /**
     * Each mod string is a loadMods line of mod id, version and jar file name, split on single
     * spaces, so none of the three parts may contain a space.
     */
    static final String QIO = "qiointegrations 1.0.2 QIOIntegrations-1_21_1-neoforge-1.0.2.jar";
    static final String DRUIDS = "druids 1.2+1.21.1 druids-neoforge-1.2+1.21.1.jar";
    /**
     * The trailing space of the first part separates the version from the jar name, so the joined
     * line still splits into three fields.
     */
    static final String VALKYRIEN_SKIES = "valkyrienskies 2.3.0-beta.8+35e8864bfe-unofficial "
            + "valkyrienskies-1-21-1-2.3.0-beta.8+35e8864bfe_unofficial.jar";
    static final String[] EXPANDED_AE = {"expandedae 2.1.1 expandedae-2.1.1.jar",
            "ae2 19.2.17 appliedenergistics2-19.2.17.jar",
            "appflux 1.21-2.1.5-neoforge AppliedFlux-1.21-2.1.5-neoforge.jar"};
    /**
     * Holds every target build at once; under this list the gating test expects each configured
     * mixin to apply and the canceller test expects each listed foreign mixin to be cancelled.
     */
    static final String[] ALL_TARGETS = {QIO, DRUIDS, VALKYRIEN_SKIES, EXPANDED_AE[0], EXPANDED_AE[1], EXPANDED_AE[2],
            "mekanism 10.7.19 Mekanism-1.21.1-10.7.19.85.jar",
            "modularrouters 13.2.7 modular-routers-13.2.7+mc1.21.1.jar",
            "sodium 0.8.12+mc1.21.1 sodium-neoforge-0.8.12+mc1.21.1.jar",
            "spectrum 1.11.9-1.21.1-neo spectrum-1.11.9-1.21.1-neo.jar",
            "rep_ext_reg 0.1 rep_ext_reg.jar"};

    /**
     * Sets the loader's mod list from lines of "modId version jarPath", jars under mods/.
     */
    static void loadMods(String... lines) {
        List<ModInfo> mods = new ArrayList<>();
        for (String line : lines) {
            // A double space would shift the fields, and a line with fewer than three fields
            // throws ArrayIndexOutOfBoundsException.
            String[] fields = line.split(" ");
            mods.add(new ModInfo(fields[0], fields[1], Path.of("mods", fields[2])));
        }
        // Replaces any earlier list rather than adding to it, so each call describes the whole mod
        // set.
        LoadingModList.set(mods);
    }

    @AfterEach
    void clearMods() {
        // Resetting to null means a test that loads nothing sees no mod list at all, which the
        // first check of otherBuildsAndNoModListKeepMixinsOut relies on.
        LoadingModList.set(null);
    }

    @Nested
    class Gating {
        final JsonObject config;
        final IMixinConfigPlugin plugin;

        /**
         * Loads the plugin reflectively from the config's plugin entry, so the test also proves
         * that entry names a loadable class with a no-argument constructor.
         */
        Gating() throws Exception {
            // A missing resource gives a null stream, and InputStreamReader then throws
            // NullPointerException, failing construction.
            try (Reader reader = new InputStreamReader(
                    getClass().getResourceAsStream("/rollypat.mixins.json"), StandardCharsets.UTF_8)) {
                config = new Gson().fromJson(reader, JsonObject.class);
            }
            plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString())
                    .getDeclaredConstructor().newInstance();
            // onLoad gets the config's package before any shouldApplyMixin call, the same order in
            // which Mixin calls a config plugin.
            plugin.onLoad(config.get("package").getAsString());
        }

        boolean applies(String mixin) {
            // The target class name is fixed, so only the mixin name and the loaded mod list vary
            // between calls.
            return plugin.shouldApplyMixin("target.Class", MIXIN_PACKAGE + mixin);
        }

        @Test
        void exactTargetBuildsLetEveryConfiguredMixinApply() {
            loadMods(ALL_TARGETS);
            // Pins the config at ten mixins, so adding or removing one fails this test until the
            // number is updated.
            assertEquals(10, config.getAsJsonArray("mixins").size());
            for (JsonElement mixin : config.getAsJsonArray("mixins")) {
                assertTrue(applies(mixin.getAsString()), mixin.getAsString());
            }
            // A name under the mixin package that the config does not list is rejected even with
            // every target build present.
            assertFalse(applies("other.UnknownMixin"));
        }

        @Test
        void otherBuildsAndNoModListKeepMixinsOut() {
            // Runs before any loadMods, so the mod list is still null here.
            assertFalse(applies("repextreg.RecipeManagerMixin"));
            // Each line is close to its exact target: druids at 1.2.0+1.21.1 instead of
            // 1.2+1.21.1, and a QIO jar name without its 1_21_1-neoforge part. Either difference
            // must keep the mixin out.
            loadMods("druids 1.2.0+1.21.1 druids-neoforge-1.2+1.21.1.jar",
                    "qiointegrations 1.0.2 QIOIntegrations-1.0.2.jar");
            assertFalse(applies("druids.DruidSpellsMixin"));
            assertFalse(applies("qiointegrations.QIOIntegrationsNeoForgeMixin"));
            // The exact Expanded AE builds are all present, so only the extra advancedae mod can
            // be what keeps this mixin out.
            loadMods(EXPANDED_AE[0], EXPANDED_AE[1], EXPANDED_AE[2], "advancedae 1.0 advancedae.jar");
            assertFalse(applies("expandedae.ExpandedAeAppFluxPatternProviderLogicMixin"));
        }

        @Test
        void sodiumIsAcceptedUnderBothJarNames() {
            // Two jar names count as sodium's target build and the third does not: the expected
            // result is true for the first two and false for sodium-0.8.12.jar.
            for (String jar : new String[] {"sodium-neoforge-0.8.12+mc1.21.1.jar",
                    "net.caffeinemc.sodium-neoforge-0.8.12+mc1.21.1-mod.jar", "sodium-0.8.12.jar"}) {
                loadMods(VALKYRIEN_SKIES, "sodium 0.8.12+mc1.21.1 " + jar);
                assertEquals(!jar.equals("sodium-0.8.12.jar"),
                        applies("valkyrienskies.SodiumRenderSectionManagerMixin"), jar);
            }
        }
    }

    static void preApply(String mixin, ClassNode target) {
        // The dotted target name is derived from the internal name, so a/b/C becomes a.b.C; the
        // mixin info argument is passed as null.
        new RollyPATMixinPlugin().preApply(target.name.replace('/', '.'), target, MIXIN_PACKAGE + mixin, null);
    }

    /**
     * A class holding one method with the given instructions, a line-number node after each label.
     */
    static ClassNode classWith(String name, String method, String desc, AbstractInsnNode... instructions) {
        MethodNode methodNode = new MethodNode(ACC_PUBLIC, method, desc, null, null);
        for (AbstractInsnNode instruction : instructions) {
            methodNode.instructions.add(instruction);
            if (instruction instanceof LabelNode label) {
                // A line number after every label puts debug nodes between the instructions a
                // rewrite matches; executable skips them, since their opcode is -1.
                methodNode.instructions.add(new LineNumberNode(10, label));
            }
        }
        ClassNode classNode = new ClassNode();
        classNode.name = name;
        classNode.methods.add(methodNode);
        return classNode;
    }

    static MethodInsnNode call(int opcode, String owner, String name, String desc) {
        // The interface flag follows the opcode, so only INVOKEINTERFACE calls are marked as
        // interface methods.
        return new MethodInsnNode(opcode, owner, name, desc, opcode == INVOKEINTERFACE);
    }

    /**
     * The executable instructions as "owner.name" for calls and field reads, opcodes otherwise.
     */
    static List<String> executable(ClassNode classNode) {
        List<String> names = new ArrayList<>();
        // Reads only the first method, which is the only one classWith creates.
        for (AbstractInsnNode instruction : classNode.methods.get(0).instructions) {
            if (instruction instanceof MethodInsnNode method) {
                names.add(method.owner + "." + method.name);
            } else if (instruction instanceof FieldInsnNode field) {
                names.add(field.owner + "." + field.name);
            } else if (instruction.getOpcode() >= 0) {
                names.add(String.valueOf(instruction.getOpcode()));
            }
        }
        return names;
    }

    @Nested
    class QioRewrite {
        static final String QIO_CLASS = "gg/drak/qiointegrations/neoforge/QIOIntegrationsNeoForge";
        static final String MIXIN = "qiointegrations.QIOIntegrationsNeoForgeMixin";
        /**
         * The if-block's end label; refinedStorageBlockBecomesHelperCall checks that the rewrite
         * keeps it in the method.
         */
        final LabelNode blockEnd = new LabelNode();

        /**
         * The argument is placed after the block's end label, so a test can end the constructor
         * with RETURN or with a leftover RefinedStorage call.
         */
        ClassNode qio(AbstractInsnNode afterBlock) {
            return classWith(QIO_CLASS, "<init>", "(Lnet/neoforged/bus/api/IEventBus;)V",
                    call(INVOKESTATIC, "net/neoforged/fml/ModList", "get", "()Lnet/neoforged/fml/ModList;"),
                    new LabelNode(), new LdcInsnNode("refinedstorage"),
                    call(INVOKEVIRTUAL, "net/neoforged/fml/ModList", "isLoaded", "(Ljava/lang/String;)Z"),
                    new JumpInsnNode(IFEQ, blockEnd), new VarInsnNode(ALOAD, 1),
                    call(INVOKESTATIC, "gg/drak/qiointegrations/refinedstorage/RSIntegration", "init",
                            "(Lnet/neoforged/bus/api/IEventBus;)V"),
                    blockEnd, afterBlock);
        }

        @Test
        void refinedStorageBlockBecomesHelperCall() {
            loadMods(QIO);
            ClassNode target = qio(new InsnNode(RETURN));
            preApply(MIXIN, target);
            // After the rewrite, ModList.get, the refinedstorage check, the IFEQ and the
            // RSIntegration.init call are gone. In their place a local is loaded, its class loader
            // is reached through getClass and getClassLoader, and
            // rollypat$initializeRefinedStorage is called on the QIO class, followed by the
            // original RETURN.
            assertEquals(List.of(String.valueOf(ALOAD), "java/lang/Object.getClass", "java/lang/Class.getClassLoader",
                    QIO_CLASS + ".rollypat$initializeRefinedStorage", String.valueOf(RETURN)), executable(target));
            assertTrue(target.methods.get(0).instructions.contains(blockEnd));
        }

        @Test
        void missingBlockOrRemainingRefinedStorageCallFails() {
            loadMods(QIO);
            // A constructor with no RefinedStorage block at all is rejected rather than left as it
            // is.
            assertThrows(IllegalStateException.class, () -> preApply(MIXIN,
                    classWith(QIO_CLASS, "<init>", "(Lnet/neoforged/bus/api/IEventBus;)V", new InsnNode(RETURN))));
            // The block is present, but a later call on the QIO class whose descriptor takes a
            // com/refinedmods type still makes preApply throw.
            assertThrows(IllegalStateException.class, () -> preApply(MIXIN, qio(call(INVOKESTATIC, QIO_CLASS,
                    "register", "(Lcom/refinedmods/refinedstorage/api/Api;)V"))));
        }
    }

    @Nested
    class DruidsRewrite {
        static final String SPELLS_CLASS = "io/github/rulft44/druids/spell/DruidSpells";
        static final String SPELLS_MIXIN = "druids.DruidSpellsMixin";
        static final String CLIENT_CLASS = "io/github/rulft44/druids/client/DruidsClient";
        static final String ENTRIES = "io/github/rulft44/druids/spell/skill/DruidsSkillDefinitions.ENTRIES";

        /**
         * Builds a fresh node on each call, because an ASM instruction node can belong to only one
         * InsnList.
         */
        static FieldInsnNode naturesGrasp() {
            return new FieldInsnNode(GETSTATIC, "net/skill_tree_rpgs/effect/SkillEffects", "NATURES_GRASP",
                    "Lnet/spell_engine/api/effect/Effects$Entry;");
        }

        static FieldInsnNode entryId() {
            return new FieldInsnNode(GETFIELD, "net/spell_engine/api/effect/Effects$Entry", "id",
                    "Lnet/minecraft/resources/ResourceLocation;");
        }

        static ClassNode spells(String name, AbstractInsnNode... instructions) {
            return classWith(name, "druid_tier_2_passive_1", "()Lio/github/rulft44/druids/spell/DruidSpells$Entry;",
                    instructions);
        }

        @Test
        void naturesGraspReadBecomesHelperCall() {
            loadMods(DRUIDS);
            // The label, and the line number that classWith adds after it, sit between the two
            // reads, so the rewrite must match across debug nodes.
            ClassNode target = spells(SPELLS_CLASS, naturesGrasp(), new LabelNode(), entryId(), new InsnNode(ARETURN));
            preApply(SPELLS_MIXIN, target);
            // The GETSTATIC NATURES_GRASP and GETFIELD id pair collapses into one
            // rollypat$naturesGraspId call; the label and line number remain but are not listed.
            assertEquals(List.of(SPELLS_CLASS + ".rollypat$naturesGraspId", String.valueOf(ARETURN)),
                    executable(target));
        }

        @Test
        void otherNaturesGraspLayoutsFail() {
            loadMods(DRUIDS);
            // Two read pairs make preApply throw, and the message reports the count it found, here
            // 2.
            IllegalStateException twice = assertThrows(IllegalStateException.class, () -> preApply(SPELLS_MIXIN,
                    spells(SPELLS_CLASS, naturesGrasp(), entryId(), new InsnNode(POP), naturesGrasp(), entryId())));
            assertTrue(twice.getMessage().contains("found 2."), twice.getMessage());
            // A NATURES_GRASP read with no id read after it also fails.
            assertThrows(IllegalStateException.class,
                    () -> preApply(SPELLS_MIXIN, spells(SPELLS_CLASS, naturesGrasp(), new InsnNode(ARETURN))));
            // A correct pair in a class other than DruidSpells fails too, so the class the method
            // sits in matters to the rewrite.
            assertThrows(IllegalStateException.class, () -> preApply(SPELLS_MIXIN,
                    spells("io/github/rulft44/druids/spell/OtherSpells", naturesGrasp(), entryId())));
        }

        /**
         * Builds DruidsClient.init with the given number of TranslationUtil.resolvers reads, then
         * a resolveSpellDetails call and a loop over the ENTRIES iterator whose IFEQ jumps to
         * exit.
         */
        static ClassNode client(int resolverReads) {
            List<AbstractInsnNode> instructions = new ArrayList<>();
            for (int i = 0; i < resolverReads; i++) {
                instructions.add(new FieldInsnNode(GETSTATIC, "net/skill_tree_rpgs/utils/TranslationUtil",
                        "resolvers", "Ljava/util/Map;"));
            }
            LabelNode loop = new LabelNode();
            LabelNode exit = new LabelNode();
            instructions.addAll(List.of(new InsnNode(ACONST_NULL),
                    call(INVOKESTATIC, "net/skill_tree_rpgs/utils/TranslationUtil", "resolveSpellDetails",
                            "(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/List;"),
                    new FieldInsnNode(GETSTATIC, ENTRIES.split("\\.")[0], "ENTRIES", "Ljava/util/ArrayList;"),
                    call(INVOKEVIRTUAL, "java/util/ArrayList", "iterator", "()Ljava/util/Iterator;"),
                    new VarInsnNode(ASTORE, 0), loop, new VarInsnNode(ALOAD, 0),
                    call(INVOKEINTERFACE, "java/util/Iterator", "hasNext", "()Z"),
                    new JumpInsnNode(IFEQ, exit), new JumpInsnNode(GOTO, loop), exit, new InsnNode(RETURN)));
            return classWith(CLIENT_CLASS, "init", "()V", instructions.toArray(AbstractInsnNode[]::new));
        }

        @Test
        void translationUtilUsesAreRoutedAndSkillLoopGuarded() {
            loadMods(DRUIDS);
            ClassNode target = client(2);
            preApply("druids.DruidsClientMixin", target);
            assertEquals(List.of(CLIENT_CLASS + ".rollypat$translationResolvers",
                    CLIENT_CLASS + ".rollypat$translationResolvers", String.valueOf(ACONST_NULL),
                    CLIENT_CLASS + ".rollypat$resolveSpellDetails", CLIENT_CLASS + ".rollypat$hasPuffishSkills",
                    String.valueOf(IFEQ), ENTRIES), executable(target).subList(0, 7));
            InsnList instructions = target.methods.get(0).instructions;
            // Index 5 is the inserted guard: the four rewritten or kept instructions are followed
            // by the hasPuffishSkills call at 4 and its IFEQ at 5.
            JumpInsnNode guard = (JumpInsnNode) instructions.get(5);
            // Index 13 is the loop's own IFEQ, its original index 11 shifted by those two inserts;
            // both jumps must share the exit label, so a false guard skips the whole loop.
            JumpInsnNode loopExit = (JumpInsnNode) instructions.get(13);
            assertSame(loopExit.label, guard.label);
        }

        @Test
        void otherTranslationUtilLayoutFails() {
            loadMods(DRUIDS);
            // With one resolvers read instead of two, preApply throws.
            assertThrows(IllegalStateException.class, () -> preApply("druids.DruidsClientMixin", client(1)));
        }

        @Test
        void classIsUntouchedWhenTargetBuildIsAbsent() {
            // A rewrite that ran would fail on this class's name.
            ClassNode target = spells("other/Class", naturesGrasp());
            // The DruidSpells mixin runs with only QIO loaded, and the QIO mixin runs with no list
            // at all; neither build is present, so the lone GETSTATIC must survive both calls.
            loadMods(QIO);
            preApply(SPELLS_MIXIN, target);
            LoadingModList.set(null);
            preApply(QioRewrite.MIXIN, target);
            assertEquals(List.of("net/skill_tree_rpgs/effect/SkillEffects.NATURES_GRASP"), executable(target));
        }
    }
}
