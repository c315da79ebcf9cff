// Stand-in for the Fabric SDK (io.fabric.sdk.android), written from the app's callers: a kit Fabric.with starts.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {
    protected abstract void onStart(Context context);
}
