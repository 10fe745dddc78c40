// Stand-in for the map SDK's map object: keeps the overlays and the status instead of drawing them.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    private final List<Overlay> overlays = new ArrayList<>();
    // Before any status is set the map shows the whole world.
    private MapStatus mapStatus = new MapStatus(new LatLng(0, 0), 0);
    private OnMarkerClickListener markerClickListener;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlays.add(overlay);
        return overlay;
    }

    public void clear() {
        overlays.clear();
    }

    public void setMapStatus(MapStatusUpdate update) {
        LatLng target = update.status.target != null ? update.status.target : mapStatus.target;
        float zoom = !Float.isNaN(update.status.zoom) ? update.status.zoom : mapStatus.zoom;
        mapStatus = new MapStatus(target, zoom);
    }

    public MapStatus getMapStatus() {
        return mapStatus;
    }

    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && bounds.contains(((Marker) overlay).getPosition())) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    // Only stored: nothing is drawn, so no marker is ever tapped.
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }
}
