// Stand-in for the map SDK's MapView: a plain View holding its map; nothing is rendered.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Extends a plain View, while the SDK's MapView is a ViewGroup that hosts its own rendering
 * surface and controls.
 */
public class MapView extends View {
    private final BaiduMap map = new BaiduMap();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        // No renderer runs in the stand-in, so there is no drawing to resume.
    }

    public void onPause() {
        // No renderer runs in the stand-in, so there is no drawing to pause.
    }

    // Releases what the map holds.
    public void onDestroy() {
        map.clear();
    }
}
