// Stand-in for the Fabric SDK (io.fabric.sdk.android), written from the app's callers: starts the given kits.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {
    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
        }
    }
}
