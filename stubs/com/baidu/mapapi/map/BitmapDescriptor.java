// Stand-in for the map SDK's BitmapDescriptor: remembers the resource or view a marker icon came from.
package com.baidu.mapapi.map;

import android.view.View;

public class BitmapDescriptor {
    private final int resourceId;
    private final View view;

    BitmapDescriptor(int resourceId, View view) {
        this.resourceId = resourceId;
        this.view = view;
    }

    // The drawable resource the icon was made from, or 0 when it was made from a view.
    public int getResourceId() {
        return resourceId;
    }

    // The view the icon was made from, or null when it was made from a resource.
    public View getView() {
        return view;
    }
}
