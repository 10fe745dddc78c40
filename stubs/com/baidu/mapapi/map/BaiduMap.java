// Stand-in for the map SDK's map object: keeps the overlays and the status instead of drawing them.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    // The visible span is taken as four 256-px tiles of a web map across, both ways:
    // 4 * 360 / 2^zoom degrees of latitude and of longitude, so it halves per zoom level
    // (about 610 m of latitude at zoom 18). Bounds are clamped to the globe, not wrapped.
    private static final double SPAN_AT_ZOOM_0 = 4 * 360.0;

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

    // The bounds of the current view around the status target (see SPAN_AT_ZOOM_0).
    public LatLngBounds getMapStatusLimit() {
        // The real bounds depend on the view's size and pixel density. Here, for example, zoom 15
        // gives half = 1440 / 32768 / 2 ≈ 0.022 degrees each way.
        double half = SPAN_AT_ZOOM_0 / Math.pow(2, mapStatus.zoom) / 2;
        LatLng t = mapStatus.target;
        return new LatLngBounds(
                new LatLng(Math.min(90, t.latitude + half), Math.min(180, t.longitude + half)),
                new LatLng(Math.max(-90, t.latitude - half), Math.max(-180, t.longitude - half)));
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
