/*
 * Tells MixinSquared which mixins from other mods to cancel. shouldCancel matches the mixin's
 * fully qualified class name against six fixed names and returns the TargetModVersions check
 * paired with that name, so each listed mixin is cancelled only while its check is true. The
 * target class names are ignored, and any other mixin name returns false and is left alone.
 */
package com.github.elvitec.rollypat.neoforge.mixinplugin;

import com.bawnorton.mixinsquared.api.MixinCanceller;

import java.util.List;

public final class RollyPATMixinCanceller implements MixinCanceller {
    private static final String EXPANDED_AE_APPFLUX_MIXIN =
            "lu.kolja.expandedae.mixin.compat.appflux.AppFluxMixinPatternProviderLogic";
    private static final String SPECTRUM_ENTITY_TYPE_MIXIN = "de.dafuqs.spectrum.mixin.EntityTypeMixin";
    private static final String VS_ARGUMENT_TYPE_INFOS_MIXIN =
            "org.valkyrienskies.mod.mixin.feature.commands.MixinArgumentTypeInfos";
    private static final String VS_SODIUM_RENDER_SECTION_MANAGER_MIXIN =
            "org.valkyrienskies.mod.mixin.mod_compat.sodium.MixinRenderSectionManager";
    private static final String VS_MEKANISM_MIXIN =
            "org.valkyrienskies.mod.forge.mixin.compat.mekanism.MixinRadiationManager";
    private static final String VS_MODULAR_ROUTERS_MIXIN =
            "org.valkyrienskies.mod.forge.mixin.compat.modular_routers.MixinRouterMenu";

    @Override
    public boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        // Five of these six checks are the ones RollyPATMixinPlugin uses to enable its own mixins,
        // so cancelling a foreign mixin and applying this mod's mixin depend on the same
        // condition.
        return switch (mixinClassName) {
            case EXPANDED_AE_APPFLUX_MIXIN -> TargetModVersions.hasExpandedAeAppFluxTarget();
            case SPECTRUM_ENTITY_TYPE_MIXIN -> TargetModVersions.hasSpectrumTarget();
            case VS_ARGUMENT_TYPE_INFOS_MIXIN -> TargetModVersions.hasValkyrienSkiesTarget();
            case VS_SODIUM_RENDER_SECTION_MANAGER_MIXIN -> TargetModVersions.hasValkyrienSkiesSodiumTarget();
            case VS_MEKANISM_MIXIN -> TargetModVersions.hasValkyrienSkiesMekanismTarget();
            case VS_MODULAR_ROUTERS_MIXIN -> TargetModVersions.hasValkyrienSkiesModularRoutersTarget();
            default -> false;
        };
    }
}
