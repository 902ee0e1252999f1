/*
 * Decides which of this mod's compatibility mixins apply, based on the mods TargetModVersions
 * detects, and edits three target classes' bytecode with ASM just before their mixin applies.
 * shouldApplyMixin maps each mixin class name to one check, and preApply picks one rewrite by
 * mixin name, rechecking that same condition. Each rewrite finds an exact instruction pattern,
 * replaces or deletes it, and counts or locates its matches. If the layout differs from what it
 * expects, it throws IllegalStateException, so a changed target class fails loudly instead of
 * being half patched. The rewritten code calls static rollypat$ methods on the target class itself
 * in place of the original references.
 */
package com.github.elvitec.rollypat.neoforge.mixinplugin;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class RollyPATMixinPlugin implements IMixinConfigPlugin {
    private static final String REP_EXT_REG_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.repextreg.RecipeManagerMixin";
    private static final String EXPANDED_AE_APPFLUX_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.expandedae.ExpandedAeAppFluxPatternProviderLogicMixin";
    private static final String VS_SODIUM_RENDER_SECTION_MANAGER_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.valkyrienskies.SodiumRenderSectionManagerMixin";
    private static final String VS_MEKANISM_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.valkyrienskies.MekanismRadiationManagerMixin";
    private static final String VS_MODULAR_ROUTERS_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.valkyrienskies.ModularRoutersRouterMenuMixin";
    private static final String QIO_INTEGRATIONS_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.qiointegrations.QIOIntegrationsNeoForgeMixin";
    private static final String DRUIDS_SPELLS_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.druids.DruidSpellsMixin";
    private static final String DRUIDS_CLIENT_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.druids.DruidsClientMixin";
    private static final String SPECTRUM_AE2_COMPAT_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.spectrum.SpectrumAE2CompatMixin";
    private static final String SPECTRUM_ENTITY_TYPE_MIXIN =
            "com.github.elvitec.rollypat.neoforge.mixin.spectrum.SpectrumEntityTypeMixin";
    /**
     * Class names and descriptors use the slash-separated JVM form because ASM nodes report owner,
     * name and desc that way, and the string comparisons below need an exact match.
     */
    private static final String QIO_NEOFORGE_CLASS = "gg/drak/qiointegrations/neoforge/QIOIntegrationsNeoForge";
    private static final String QIO_NEOFORGE_CONSTRUCTOR = "(Lnet/neoforged/bus/api/IEventBus;)V";
    private static final String NEOFORGE_MOD_LIST = "net/neoforged/fml/ModList";
    private static final String NEOFORGE_MOD_LIST_DESCRIPTOR = "Lnet/neoforged/fml/ModList;";
    private static final String OPTIONAL_REFINED_STORAGE_MOD_ID = "refinedstorage";
    /**
     * The trailing slash makes startsWith match only classes inside this package, not a sibling
     * package whose name merely begins the same way.
     */
    private static final String REFINED_STORAGE_PACKAGE = "com/refinedmods/refinedstorage/";
    private static final String QIO_REFINED_STORAGE_PACKAGE =
            "gg/drak/qiointegrations/refinedstorage/";
    private static final String QIO_REFINED_STORAGE_INIT_METHOD = "rollypat$initializeRefinedStorage";
    private static final String DRUIDS_SPELLS_CLASS = "io/github/rulft44/druids/spell/DruidSpells";
    private static final String DRUIDS_ROOTSTRIDE_METHOD = "druid_tier_2_passive_1";
    private static final String DRUIDS_ROOTSTRIDE_DESCRIPTOR = "()Lio/github/rulft44/druids/spell/DruidSpells$Entry;";
    private static final String SKILL_EFFECTS_CLASS = "net/skill_tree_rpgs/effect/SkillEffects";
    private static final String NATURES_GRASP_FIELD = "NATURES_GRASP";
    private static final String EFFECT_ENTRY_DESCRIPTOR = "Lnet/spell_engine/api/effect/Effects$Entry;";
    private static final String EFFECT_ENTRY_CLASS = "net/spell_engine/api/effect/Effects$Entry";
    private static final String RESOURCE_LOCATION_DESCRIPTOR = "Lnet/minecraft/resources/ResourceLocation;";
    private static final String DRUIDS_NATURES_GRASP_ID_METHOD = "rollypat$naturesGraspId";
    private static final String DRUIDS_CLIENT_CLASS = "io/github/rulft44/druids/client/DruidsClient";
    private static final String DRUIDS_SKILL_DEFINITIONS_CLASS =
            "io/github/rulft44/druids/spell/skill/DruidsSkillDefinitions";
    private static final String DRUIDS_SKILL_ENTRIES_FIELD = "ENTRIES";
    private static final String DRUIDS_SKILL_ENTRIES_DESCRIPTOR = "Ljava/util/ArrayList;";
    private static final String DRUIDS_HAS_PUFFISH_SKILLS_METHOD = "rollypat$hasPuffishSkills";
    private static final String SKILL_TREE_TRANSLATION_UTIL = "net/skill_tree_rpgs/utils/TranslationUtil";
    private static final String DRUIDS_TRANSLATION_RESOLVERS_METHOD = "rollypat$translationResolvers";
    private static final String DRUIDS_RESOLVE_SPELL_DETAILS_METHOD = "rollypat$resolveSpellDetails";
    private static final String RESOLVE_SPELL_DETAILS_DESCRIPTOR =
            "(Lnet/minecraft/resources/ResourceLocation;)Ljava/util/List;";

    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        // Returning null leaves Mixin to use the refmap setting from the mixin config.
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Unknown mixin names fall to default false, so a mixin listed in the config without a
        // case here never applies.
        return switch (mixinClassName) {
            case REP_EXT_REG_MIXIN -> TargetModVersions.hasMod("rep_ext_reg");
            case EXPANDED_AE_APPFLUX_MIXIN -> TargetModVersions.hasExpandedAeAppFluxTarget();
            case VS_SODIUM_RENDER_SECTION_MANAGER_MIXIN -> TargetModVersions.hasValkyrienSkiesSodiumTarget();
            case VS_MEKANISM_MIXIN -> TargetModVersions.hasValkyrienSkiesMekanismTarget();
            case VS_MODULAR_ROUTERS_MIXIN -> TargetModVersions.hasValkyrienSkiesModularRoutersTarget();
            case QIO_INTEGRATIONS_MIXIN -> TargetModVersions.hasQioIntegrationsTarget();
            // Both mixins in each shared case share one condition, so they always apply together
            // or not at all.
            case DRUIDS_SPELLS_MIXIN, DRUIDS_CLIENT_MIXIN -> TargetModVersions.hasDruidsTarget();
            case SPECTRUM_AE2_COMPAT_MIXIN, SPECTRUM_ENTITY_TYPE_MIXIN -> TargetModVersions.hasSpectrumTarget();
            default -> false;
        };
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        // Null adds no mixins beyond those listed in the config file.
        return null;
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
        // The same check gates the rewrite as gated the mixin, so bytecode is only edited when its
        // mixin is also going in. Mixin names that match no branch pass through untouched.
        if (QIO_INTEGRATIONS_MIXIN.equals(mixinClassName)
                && TargetModVersions.hasQioIntegrationsTarget()) {
            rewriteQioRefinedStorageInitialization(targetClass);
        } else if (DRUIDS_SPELLS_MIXIN.equals(mixinClassName)
                && TargetModVersions.hasDruidsTarget()) {
            rewriteDruidsNaturesGraspReference(targetClass);
        } else if (DRUIDS_CLIENT_MIXIN.equals(mixinClassName)
                && TargetModVersions.hasDruidsTarget()) {
            rewriteDruidsTranslationUtilReferences(targetClass);
        }
    }

    /**
     * Turns the read of SkillEffects.NATURES_GRASP followed by its id field, inside the rootstride
     * factory method, into one call to rollypat$naturesGraspId. After the rewrite, that method no
     * longer links SKILL_EFFECTS_CLASS. It needs exactly one such read and throws on zero or on
     * more than one.
     */
    private static void rewriteDruidsNaturesGraspReference(ClassNode classNode) {
        if (!DRUIDS_SPELLS_CLASS.equals(classNode.name)) {
            throw new IllegalStateException("Unexpected Druids spell target class: " + classNode.name);
        }

        MethodNode rootstride = classNode.methods.stream()
                .filter(method -> DRUIDS_ROOTSTRIDE_METHOD.equals(method.name)
                        && DRUIDS_ROOTSTRIDE_DESCRIPTOR.equals(method.desc))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Could not find Druids 1.2's Rootstride spell factory."));

        int replacements = 0;
        // next is declared outside the loop so the body can move it past nodes it removes.
        AbstractInsnNode next;
        for (AbstractInsnNode instruction = rootstride.instructions.getFirst();
             instruction != null;
             instruction = next) {
            next = instruction.getNext();
            if (!(instruction instanceof FieldInsnNode skillEffect)
                    || skillEffect.getOpcode() != Opcodes.GETSTATIC
                    || !SKILL_EFFECTS_CLASS.equals(skillEffect.owner)
                    || !NATURES_GRASP_FIELD.equals(skillEffect.name)
                    || !EFFECT_ENTRY_DESCRIPTOR.equals(skillEffect.desc)) {
                continue;
            }

            // nextExecutable skips labels, line-number and frame nodes, so a debug node between
            // GETSTATIC and GETFIELD does not break the match.
            AbstractInsnNode idInstruction = nextExecutable(instruction);
            if (!(idInstruction instanceof FieldInsnNode effectId)
                    || effectId.getOpcode() != Opcodes.GETFIELD
                    || !EFFECT_ENTRY_CLASS.equals(effectId.owner)
                    || !"id".equals(effectId.name)
                    || !RESOURCE_LOCATION_DESCRIPTOR.equals(effectId.desc)) {
                // A matching GETSTATIC not followed by the id read is an error rather than a skip,
                // because leaving it in place would keep the unwanted field link.
                throw new IllegalStateException("Druids 1.2's NATURES_GRASP access no longer "
                        + "reads Effects.Entry.id as expected.");
            }

            // The stack effect is unchanged. GETSTATIC pushes an Entry and GETFIELD swaps it for a
            // ResourceLocation, while the single static call with descriptor ()ResourceLocation
            // pushes one ResourceLocation directly.
            rootstride.instructions.set(skillEffect, new MethodInsnNode(
                    Opcodes.INVOKESTATIC,
                    DRUIDS_SPELLS_CLASS,
                    DRUIDS_NATURES_GRASP_ID_METHOD,
                    "()" + RESOURCE_LOCATION_DESCRIPTOR,
                    false));
            // set() and remove() unlink the replaced pair, so the walk goes on after the GETFIELD.
            next = effectId.getNext();
            rootstride.instructions.remove(effectId);
            replacements++;
        }

        // The count must be exactly 1. A count of 0 means the read has moved or vanished, and 2 or
        // more means the method has changed shape.
        if (replacements != 1) {
            throw new IllegalStateException("Expected one Druids 1.2 NATURES_GRASP reference, found "
                    + replacements + ".");
        }
    }

    /**
     * Scans every method of the client class and redirects two TranslationUtil links to
     * same-shaped static helpers on DRUIDS_CLIENT_CLASS: reads of the resolvers map become calls
     * returning a Map, and resolveSpellDetails calls keep their descriptor. When the totals match,
     * it then adds the skills-loop guard.
     */
    private static void rewriteDruidsTranslationUtilReferences(ClassNode classNode) {
        if (!DRUIDS_CLIENT_CLASS.equals(classNode.name)) {
            throw new IllegalStateException("Unexpected Druids client target class: " + classNode.name);
        }

        int resolverFieldReplacements = 0;
        int spellDetailsReplacements = 0;
        for (MethodNode method : classNode.methods) {
            AbstractInsnNode next;
            for (AbstractInsnNode instruction = method.instructions.getFirst();
                 instruction != null;
                 instruction = next) {
                // next is read before set(), because set() clears the replaced node's links. The
                // new node is never visited, since the walk resumes at the old node's successor.
                next = instruction.getNext();
                if (instruction instanceof FieldInsnNode field
                        && field.getOpcode() == Opcodes.GETSTATIC
                        && SKILL_TREE_TRANSLATION_UTIL.equals(field.owner)
                        && "resolvers".equals(field.name)
                        && "Ljava/util/Map;".equals(field.desc)) {
                    // A static call with descriptor ()Ljava/util/Map; pushes one Map, just as the
                    // GETSTATIC did, so the surrounding code is unaffected.
                    method.instructions.set(field, new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            DRUIDS_CLIENT_CLASS,
                            DRUIDS_TRANSLATION_RESOLVERS_METHOD,
                            "()Ljava/util/Map;",
                            false));
                    resolverFieldReplacements++;
                } else if (instruction instanceof MethodInsnNode call
                        && call.getOpcode() == Opcodes.INVOKESTATIC
                        && SKILL_TREE_TRANSLATION_UTIL.equals(call.owner)
                        && "resolveSpellDetails".equals(call.name)
                        && RESOLVE_SPELL_DETAILS_DESCRIPTOR.equals(call.desc)) {
                    method.instructions.set(call, new MethodInsnNode(
                            Opcodes.INVOKESTATIC,
                            DRUIDS_CLIENT_CLASS,
                            DRUIDS_RESOLVE_SPELL_DETAILS_METHOD,
                            RESOLVE_SPELL_DETAILS_DESCRIPTOR,
                            false));
                    spellDetailsReplacements++;
                }
            }
        }

        // The counts are totals across all methods. For example, one resolvers read in each of two
        // methods passes, as do two reads in one method.
        if (resolverFieldReplacements != 2 || spellDetailsReplacements != 1) {
            throw new IllegalStateException("Unexpected Druids 1.2 TranslationUtil layout: resolvers="
                    + resolverFieldReplacements + ", resolveSpellDetails=" + spellDetailsReplacements
                    + ".");
        }
        // The guard is added only after the counts check passes, so a mismatched class is never
        // partly guarded.
        guardDruidsPuffishSkillsIntegration(classNode);
    }

    /**
     * Finds the for-each loop over DruidsSkillDefinitions.ENTRIES in init()V and prepends "if
     * rollypat$hasPuffishSkills() is false, jump to the loop's exit". When the helper returns
     * false, the ENTRIES read and the whole loop are skipped. The exit label is taken from the
     * IFEQ that follows the loop's Iterator.hasNext call.
     */
    private static void guardDruidsPuffishSkillsIntegration(ClassNode classNode) {
        MethodNode init = classNode.methods.stream()
                .filter(method -> "init".equals(method.name) && "()V".equals(method.desc))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Could not find Druids 1.2's client initializer."));

        FieldInsnNode skillEntriesAccess = null;
        // The scan has no break, so a second ENTRIES read is detected and rejected instead of
        // silently guarding only the first.
        for (AbstractInsnNode instruction = init.instructions.getFirst();
             instruction != null;
             instruction = instruction.getNext()) {
            if (instruction instanceof FieldInsnNode field
                    && field.getOpcode() == Opcodes.GETSTATIC
                    && DRUIDS_SKILL_DEFINITIONS_CLASS.equals(field.owner)
                    && DRUIDS_SKILL_ENTRIES_FIELD.equals(field.name)
                    && DRUIDS_SKILL_ENTRIES_DESCRIPTOR.equals(field.desc)) {
                if (skillEntriesAccess != null) {
                    throw new IllegalStateException("Druids 1.2's client initializer contains multiple "
                            + "skill-definition ENTRIES accesses.");
                }
                skillEntriesAccess = field;
            }
        }
        if (skillEntriesAccess == null) {
            throw new IllegalStateException("Could not locate Druids 1.2's Puffish Skills definition loop.");
        }

        JumpInsnNode loopExit = null;
        // The search starts after the ENTRIES read. The first hasNext whose next executable
        // instruction is an IFEQ counts as the loop test. A hasNext followed by anything else is
        // passed over and the search goes on.
        for (AbstractInsnNode instruction = skillEntriesAccess.getNext();
             instruction != null;
             instruction = instruction.getNext()) {
            if (instruction instanceof MethodInsnNode call
                    && call.getOpcode() == Opcodes.INVOKEINTERFACE
                    && "java/util/Iterator".equals(call.owner)
                    && "hasNext".equals(call.name)
                    && "()Z".equals(call.desc)) {
                AbstractInsnNode jumpInstruction = nextExecutable(instruction);
                if (jumpInstruction instanceof JumpInsnNode jump
                        && jump.getOpcode() == Opcodes.IFEQ) {
                    loopExit = jump;
                    break;
                }
            }
        }
        if (loopExit == null) {
            throw new IllegalStateException("Could not locate Druids 1.2's Puffish Skills "
                    + "definition-loop exit.");
        }

        InsnList guard = new InsnList();
        guard.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                DRUIDS_CLIENT_CLASS,
                DRUIDS_HAS_PUFFISH_SKILLS_METHOD,
                "()Z",
                false));
        // IFEQ jumps when the boolean on the stack is 0, that is when the helper returns false.
        // The jump target is the label the loop's own exit branch uses.
        guard.add(new JumpInsnNode(Opcodes.IFEQ, loopExit.label));
        // The guard is inserted before the ENTRIES read so it runs before the list or its iterator
        // is touched.
        init.instructions.insertBefore(skillEntriesAccess, guard);
    }

    /**
     * In the (IEventBus)V constructor, finds the block guarded by
     * ModList.get().isLoaded(OPTIONAL_REFINED_STORAGE_MOD_ID) and replaces the check and its body
     * with rollypat$initializeRefinedStorage(getClass().getClassLoader()). It then verifies that
     * no method call left in the constructor names a type from either Refined Storage package.
     */
    private static void rewriteQioRefinedStorageInitialization(ClassNode classNode) {
        if (!QIO_NEOFORGE_CLASS.equals(classNode.name)) {
            throw new IllegalStateException("Unexpected QIO Integrations target class: " + classNode.name);
        }

        MethodNode constructor = classNode.methods.stream()
                .filter(method -> "<init>".equals(method.name) && QIO_NEOFORGE_CONSTRUCTOR.equals(method.desc))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Could not find QIO Integrations 1.0.2's NeoForge constructor."));

        MethodInsnNode blockStart = null;
        JumpInsnNode blockEndJump = null;

        for (AbstractInsnNode instruction = constructor.instructions.getFirst();
             instruction != null;
             instruction = instruction.getNext()) {
            if (!(instruction instanceof MethodInsnNode getModList)
                    || getModList.getOpcode() != Opcodes.INVOKESTATIC
                    || !NEOFORGE_MOD_LIST.equals(getModList.owner)
                    || !"get".equals(getModList.name)
                    || !("()" + NEOFORGE_MOD_LIST_DESCRIPTOR).equals(getModList.desc)) {
                continue;
            }

            // nextExecutable returns null for a null argument, so this chain is safe near the end
            // of the list. A null result fails the instanceof tests below and the scan continues.
            AbstractInsnNode modIdInstruction = nextExecutable(instruction);
            AbstractInsnNode isLoadedInstruction = nextExecutable(modIdInstruction);
            AbstractInsnNode jumpInstruction = nextExecutable(isLoadedInstruction);
            if (modIdInstruction instanceof LdcInsnNode modId
                    && OPTIONAL_REFINED_STORAGE_MOD_ID.equals(modId.cst)
                    && isLoadedInstruction instanceof MethodInsnNode isLoaded
                    && isLoaded.getOpcode() == Opcodes.INVOKEVIRTUAL
                    && NEOFORGE_MOD_LIST.equals(isLoaded.owner)
                    && "isLoaded".equals(isLoaded.name)
                    && "(Ljava/lang/String;)Z".equals(isLoaded.desc)
                    && jumpInstruction instanceof JumpInsnNode jump
                    && jump.getOpcode() == Opcodes.IFEQ) {
                blockStart = getModList;
                blockEndJump = jump;
                break;
            }
        }

        if (blockStart == null || blockEndJump == null) {
            throw new IllegalStateException("Could not locate QIO Integrations 1.0.2's "
                    + "Refined Storage initialization block.");
        }

        // When isLoaded returns false, the IFEQ jumps to this label, so everything from
        // ModList.get() up to, but not including, the label is the check plus its conditional
        // body.
        LabelNode label = blockEndJump.label;
        InsnList replacement = new InsnList();
        // In a constructor, local 0 is this. getClass and getClassLoader turn it into a
        // ClassLoader, which the static call consumes, so the inserted sequence leaves the stack
        // as it found it.
        replacement.add(new VarInsnNode(Opcodes.ALOAD, 0));
        replacement.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                "java/lang/Object",
                "getClass",
                "()Ljava/lang/Class;",
                false));
        replacement.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                "java/lang/Class",
                "getClassLoader",
                "()Ljava/lang/ClassLoader;",
                false));
        replacement.add(new MethodInsnNode(
                Opcodes.INVOKESTATIC,
                QIO_NEOFORGE_CLASS,
                QIO_REFINED_STORAGE_INIT_METHOD,
                "(Ljava/lang/ClassLoader;)V",
                false));
        // The replacement goes before blockStart, so the removal loop below, which begins at
        // blockStart, never deletes it.
        constructor.instructions.insertBefore(blockStart, replacement);

        // Removes every node from blockStart up to the label, keeping the label itself as the
        // point where execution continues. Reaching null means the label is not in this method's
        // list.
        for (AbstractInsnNode instruction = blockStart; instruction != label; ) {
            if (instruction == null) {
                throw new IllegalStateException("QIO Integrations 1.0.2's Refined Storage "
                        + "branch target was not in its constructor.");
            }
            // next is read before remove(), because remove() clears the node's links.
            AbstractInsnNode next = instruction.getNext();
            constructor.instructions.remove(instruction);
            instruction = next;
        }

        // The final check looks only at method call instructions, and it tests each call's owner
        // and descriptor.
        for (AbstractInsnNode instruction = constructor.instructions.getFirst();
             instruction != null;
             instruction = instruction.getNext()) {
            if (instruction instanceof MethodInsnNode method
                    && hasRefinedStorageReference(method.owner, method.desc)) {
                throw new IllegalStateException("QIO Integrations 1.0.2's constructor still links "
                        + "an optional Refined Storage type: " + method.owner + method.desc);
            }
        }
    }

    /**
     * Returns the first node after instruction whose opcode is not negative. ASM gives labels,
     * line numbers and frames an opcode of -1. For example, GETSTATIC, then a LineNumberNode, then
     * GETFIELD returns the GETFIELD. The result is null when the input is null or no real
     * instruction follows.
     */
    private static AbstractInsnNode nextExecutable(AbstractInsnNode instruction) {
        AbstractInsnNode next = instruction == null ? null : instruction.getNext();
        while (next != null && next.getOpcode() < 0) {
            next = next.getNext();
        }
        return next;
    }

    /**
     * Owners are tested by prefix and descriptors by substring, since a descriptor holds package
     * paths inside L...; entries. For example, a method taking a type from REFINED_STORAGE_PACKAGE
     * has that path somewhere in its descriptor.
     */
    private static boolean hasRefinedStorageReference(String owner, String descriptor) {
        return owner.startsWith(REFINED_STORAGE_PACKAGE)
                || owner.startsWith(QIO_REFINED_STORAGE_PACKAGE)
                || descriptor.contains(REFINED_STORAGE_PACKAGE)
                || descriptor.contains(QIO_REFINED_STORAGE_PACKAGE);
    }

    /**
     * No post-processing is needed, because every bytecode edit happens in preApply, before the
     * mixin is merged.
     */
    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo) {
    }
}
