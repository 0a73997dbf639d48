// Stand-in for the Fabric SDK (discontinued): the one call the app makes; starts nothing. Not the library's code.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
