// Stand-in for MixinSquared's MixinCanceller interface (MixinSquared is not served).
package com.bawnorton.mixinsquared.api;

import java.util.List;

/**
 * Asked, for each other mod's mixin, whether it should be cancelled; found through ServiceLoader.
 */
public interface MixinCanceller {
    boolean shouldCancel(List<String> targetClassNames, String mixinClassName);
}
