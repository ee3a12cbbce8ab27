/*
 * Stand-in for the Google Maps add-on library (a map renderer), which can't be had here. It draws
 * no map tiles: a plain background, then its overlays. Its projection is the Web Mercator one of
 * the real maps (256 pixels for the world at zoom 0), centred on the view's middle.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private static final double EQUATOR_METERS = 40075016.686;

    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    GeoPoint mCenter = new GeoPoint(0, 0);
    int mZoom = 1;

    /**
     * This stub accepts any Context, while Google Maps throws unless the view sits in a
     * MapActivity.
     */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    /**
     * This stub adds no zoom buttons, unlike Google Maps, where true shows built-in zoom controls.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    private double worldSize() {
        return 256.0 * (1 << mZoom);
    }

    private double worldX(double lonDegrees) {
        return (lonDegrees + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double latDegrees) {
        double lat = Math.toRadians(latDegrees);
        return (1.0 - Math.log(Math.tan(lat) + 1.0 / Math.cos(lat)) / Math.PI) / 2.0 * worldSize();
    }

    public Projection getProjection() {
        final double centerX = worldX(mCenter.getLongitudeE6() / 1E6);
        final double centerY = worldY(mCenter.getLatitudeE6() / 1E6);
        final double halfWidth = getWidth() / 2.0;
        final double halfHeight = getHeight() / 2.0;
        return new Projection() {
            public GeoPoint fromPixels(int x, int y) {
                double wx = centerX + x - halfWidth;
                double wy = centerY + y - halfHeight;
                double lon = wx / worldSize() * 360.0 - 180.0;
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize()))));
                return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
            }

            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                out.x = (int) Math.round(worldX(in.getLongitudeE6() / 1E6) - centerX + halfWidth);
                out.y = (int) Math.round(worldY(in.getLatitudeE6() / 1E6) - centerY + halfHeight);
                return out;
            }

            public float metersToEquatorPixels(float meters) {
                return (float) (meters / (EQUATOR_METERS / worldSize()));
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xe8, 0xe4, 0xd8));
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false, getDrawingTime());
        }
    }
}
