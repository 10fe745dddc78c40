// Stand-in for the map SDK's initializer: there is no native library or key check to load.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
        // The stand-in map needs no native library, key or cache, so there is nothing to set up.
    }
}
