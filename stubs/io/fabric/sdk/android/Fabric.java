// Stand-in for Fabric's entry point: the real SDK can't be had here; starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Returns void and accepts any objects; Fabric's with takes kits and returns the Fabric
     * instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
