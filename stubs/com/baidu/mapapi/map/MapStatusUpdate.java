// Stand-in for the map SDK's MapStatusUpdate: a change of the map's status applied by BaiduMap.setMapStatus.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
