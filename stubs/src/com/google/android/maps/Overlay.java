/*
 * Stand-in for the Google Maps add-on library (a map renderer): something a MapView draws on top
 * of the map.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
        return false;
    }
}
