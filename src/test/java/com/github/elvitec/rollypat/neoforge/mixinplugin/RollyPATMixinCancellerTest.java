/*
 * Checks the MixinCanceller that ServiceLoader finds against the loaded mod list, which this test
 * sets through RollyPATMixinPluginTest.loadMods. With every target build loaded, each listed
 * foreign mixin must be cancelled and an unlisted one kept. With only the QIO mod loaded, none of
 * them may be cancelled.
 */
package com.github.elvitec.rollypat.neoforge.mixinplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.ServiceLoader;

import com.bawnorton.mixinsquared.api.MixinCanceller;
import net.neoforged.fml.loading.LoadingModList;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class RollyPATMixinCancellerTest {
    static final List<String> FOREIGN_MIXINS = List.of(
            "lu.kolja.expandedae.mixin.compat.appflux.AppFluxMixinPatternProviderLogic",
            "de.dafuqs.spectrum.mixin.EntityTypeMixin",
            "org.valkyrienskies.mod.mixin.feature.commands.MixinArgumentTypeInfos",
            "org.valkyrienskies.mod.mixin.mod_compat.sodium.MixinRenderSectionManager",
            "org.valkyrienskies.mod.forge.mixin.compat.mekanism.MixinRadiationManager",
            "org.valkyrienskies.mod.forge.mixin.compat.modular_routers.MixinRouterMenu");

    /**
     * findFirst takes the first provider registered on the test class path, and orElseThrow fails
     * the test instance's construction when none is registered.
     */
    final MixinCanceller canceller = ServiceLoader.load(MixinCanceller.class).findFirst().orElseThrow();

    @AfterEach
    void clearMods() {
        LoadingModList.set(null);
    }

    @Test
    void foreignMixinsAreCancelledOnlyWithTheirExactTargets() {
        assertEquals(RollyPATMixinCanceller.class, canceller.getClass());
        RollyPATMixinPluginTest.loadMods(RollyPATMixinPluginTest.ALL_TARGETS);
        for (String mixin : FOREIGN_MIXINS) {
            assertTrue(canceller.shouldCancel(List.of(), mixin), mixin);
        }
        // A mixin in the same spectrum package that is not in the list is kept, even though its
        // package matches a listed one.
        assertFalse(canceller.shouldCancel(List.of(), "de.dafuqs.spectrum.mixin.OtherMixin"));
        RollyPATMixinPluginTest.loadMods(RollyPATMixinPluginTest.QIO);
        for (String mixin : FOREIGN_MIXINS) {
            assertFalse(canceller.shouldCancel(List.of(), mixin), mixin);
        }
    }
}
