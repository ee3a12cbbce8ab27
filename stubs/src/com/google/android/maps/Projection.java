/*
 * Stand-in for the Google Maps add-on library (a map renderer): converts between screen pixels of
 * a MapView and positions.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    GeoPoint fromPixels(int x, int y);

    Point toPixels(GeoPoint in, Point out);

    float metersToEquatorPixels(float meters);
}
