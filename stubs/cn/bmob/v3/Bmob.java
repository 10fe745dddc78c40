// Stand-in for the cloud data service's client SDK: its entry point.
package cn.bmob.v3;

import android.content.Context;

public class Bmob {

    /** Loads the tables (see DataStore); the local tables need no application id. */
    public static void initialize(Context context, String appId) {
        DataStore.load();
    }
}
