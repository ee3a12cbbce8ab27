/*
 * Stand-in for the Google Maps add-on library (a map renderer): moves and zooms a MapView.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mMapView.mCenter = point;
        mMapView.invalidate();
    }

    public int setZoom(int zoomLevel) {
        mMapView.mZoom = Math.max(1, Math.min(21, zoomLevel));
        mMapView.invalidate();
        return mMapView.mZoom;
    }
}
