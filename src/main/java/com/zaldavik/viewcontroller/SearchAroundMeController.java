package com.zaldavik.viewcontroller;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.zaldavik.R;
import com.zaldavik.listener.IbwsKeyListener;
import com.zaldavik.listener.IbwsLocationListener;
import com.zaldavik.utils.ApplicationState;
import com.zaldavik.views.SearchMainTab;

import java.util.List;

/**
 * Controller handling the 'Around me' map view in the search tab.
 */
public class SearchAroundMeController implements IbwsKeyListener, IbwsLocationListener, SeekBar.OnSeekBarChangeListener, LocationListener, View.OnTouchListener, DialogInterface.OnCancelListener{

    /**
     * Bound to the thread that builds the controller; locationError and setLocationInfo post
     * through it so dialog and map calls run on that thread.
     */
    private Handler mHandler = new Handler();

    private Context mContext = null;
    private SearchMainTab mParentView = null;
    private ApplicationState mAppState = null;
    private View mSearchAroundMeView = null;
    private SeekBar mSeekBar = null;
    private boolean mHasMovedMap = false;
    private boolean mGpsIsEnabled = false;
    private boolean mNetworkPositioningIsEnabled = false;
    /**
     * Gates drawing of the search circle in MapOverlay and, in onCancel, whether DIALOG_UNABLE_TO_LOCATE is
     * shown.
     */
    private boolean mHasValidPosition = false;

    private MapView mMapView;
    private MapController mMapController;
    private LocationManager mLocationManager;

    GeoPoint mGeoPoint;
    Point point = new Point();

    
    /**
     * Constructor.
     *
     * @param context The context
     * @param parent the parent view
     */
    public SearchAroundMeController(Context context, SearchMainTab parent){
        mContext = context;
        mParentView = parent;

        mAppState = ApplicationState.getInstance();

        mSearchAroundMeView = View.inflate(context, R.layout.map_view_layout, null);

        mSeekBar = (SeekBar)mSearchAroundMeView.findViewById(R.id.AroundSeekBar);
        mSeekBar.setOnSeekBarChangeListener(this);

        mMapView = (MapView) mSearchAroundMeView.findViewById(R.id.mapview);
        mMapView.setOnTouchListener(this);
        List<Overlay> mapOverlays = mMapView.getOverlays();
        mapOverlays.add(new MapOverlay());

        mMapView.setBuiltInZoomControls(true);
        mMapController = mMapView.getController();


        // Insert correct location
        mLocationManager = (LocationManager) context.getSystemService(  Context.LOCATION_SERVICE );
        if (mAppState.getCurrentPosition() != null){

            // Map the current position on to the map
            mHasValidPosition = true;
            // Location gives degrees as a double, while GeoPoint takes whole microdegrees:
            // 12.345678 * 1E6 gives 12345678. The cast truncates toward zero.
            int lat = (int) (mAppState.getCurrentPosition().getLatitude() * 1E6);
            int lon = (int) (mAppState.getCurrentPosition().getLongitude() * 1E6);
            mGeoPoint  = new GeoPoint (lat,lon);
            mMapController.setCenter(mGeoPoint);
            mMapController.setZoom(11);
        }else{
            
            mHasValidPosition = false;
            // Just inserting a default location if we have no positioning info
            int lat = 59337440;
            int lon = 18070540;
            mGeoPoint  = new GeoPoint (lat,lon);
            mMapController.setCenter(mGeoPoint);
            mMapController.setZoom(11);
        }
    }

    /**
     * Set the state of the GPS and network positioning based on user settings.
     * 
     * @param gps
     * @param network
     */
    public void setGpsStatusFromSettings(boolean gps, boolean network){
        // Network is preferred when both are on. Updates come at most every 500 ms with no minimum
        // distance. With neither on, DIALOG_UNABLE_TO_LOCATE is shown and nothing is requested.
        mGpsIsEnabled = gps;
        mNetworkPositioningIsEnabled = network;
        if(mNetworkPositioningIsEnabled){
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, this);
        }else if(mGpsIsEnabled){
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
        }else{
            mParentView.getActivity().showDialog(ApplicationState.DIALOG_UNABLE_TO_LOCATE);
        }
    }


    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onProgressChanged
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Redraw so the overlay picks up the radius from the new progress.
        mMapView.invalidate();
    }

    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStartTrackingTouch
     */    
    public void onStartTrackingTouch(SeekBar seekBar) { }

    /**
     * @see android.widget.SeekBar.OnSeekBarChangeListener#onStopTrackingTouch
     */    
    public void onStopTrackingTouch(SeekBar seekBar) {
        mMapView.invalidate();
    }


    /**
     * @see IbwsKeyListener.handleKeyPress()
     */
    public boolean handleKeyPress(int keyCode, KeyEvent event) {

        // Stop listening for positions when leaving this view; the event
        // is still passed on to upper layers.
        mLocationManager.removeUpdates(this);
        return false;
    }

    /**
     * Get a view of the 'Search around me' view.
     *
     * @return a view displaying the 'search around me' view
     */
    public View getView() {

        if(mSearchAroundMeView == null){

            mSearchAroundMeView = View.inflate(mContext, R.layout.map_view_layout, null);

            MapView mMapView = (MapView) mSearchAroundMeView.findViewById(R.id.mapview);
            mMapView.setBuiltInZoomControls(true);
            mMapView.setOnTouchListener(this);
            mMapController = mMapView.getController();

            int lat = 59332150;
            int lon = 18063930;
            mGeoPoint  = new GeoPoint (lat,lon);
            mMapController.setCenter(mGeoPoint);
            mMapController.setZoom(13);
        }

        if(mAppState.getCurrentPosition() == null){
            
            
            
            mHasValidPosition = false;
            // Provider state is read from the system on each call, replacing what
            // setGpsStatusFromSettings stored.
            mGpsIsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            mNetworkPositioningIsEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            // Try to get location from the network
            if (mNetworkPositioningIsEnabled){
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 500, 0, this);
                // DIALOG_LOCATE_USER stays up until onLocationChanged, setLocationInfo or locationError
                // dismisses it.
                mParentView.getActivity().showDialog(ApplicationState.DIALOG_LOCATE_USER);
            }
            // Try falling back to Gps-positioning
            else if (mGpsIsEnabled){
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 500, 0, this);
                mParentView.getActivity().showDialog(ApplicationState.DIALOG_LOCATE_USER);
            }
            // neither provider is enabled -- display dialog
            else{                
                mParentView.getActivity().buildAndShowAlertMessageNoGps(this);
            }
        }else{
            mHasValidPosition = true;
            int lat = (int) (mAppState.getCurrentPosition().getLatitude() * 1E6);
            int lon = (int) (mAppState.getCurrentPosition().getLongitude() * 1E6);
            mGeoPoint  = new GeoPoint (lat,lon);
            mMapController.setCenter(mGeoPoint);
            mMapController.setZoom(11);
        }

        return mSearchAroundMeView;
    }

    /**
     * @see IbwsLocationListener.locationError()
     */
    public void locationError(int errorCode) {
        // Replaces DIALOG_LOCATE_USER with DIALOG_LOCATE_USER_FAILD on the handler's thread.
        Runnable r = new Runnable() {
            public void run() {
                mParentView.getActivity().dismissDialog(ApplicationState.DIALOG_LOCATE_USER);
                mParentView.getActivity().showDialog(ApplicationState.DIALOG_LOCATE_USER_FAILD);
            }
        };

        mHandler.post(r);
    }

    /**
     * @see IbwsLocationListener.setLocationInfo()
     */
    public void setLocationInfo(final android.location.Location loc, String name, String postcode){

        // Unlike onLocationChanged, this recentres regardless of mHasMovedMap and leaves
        // mHasValidPosition unchanged.
        Runnable r = new Runnable() {
            public void run() {
                mParentView.getActivity().dismissDialog(ApplicationState.DIALOG_LOCATE_USER);

                int lat = (int) (loc.getLatitude() * 1E6);
                int lon = (int) (loc.getLongitude() * 1E6);
                mGeoPoint  = new GeoPoint (lat,lon);
                mMapController.setCenter(new GeoPoint(lat,lon));
            }
        };

        mHandler.post(r);
    }

    /**
     * Updates are removed after a fix, so the map centres on that fix instead of tracking. The fix
     * is stored in ApplicationState for other views.
     */
    public void onLocationChanged(Location location) {
        mHasValidPosition = true;
        // Called when a new location is found by the location provider.
        mParentView.getActivity().dismissDialog(ApplicationState.DIALOG_LOCATE_USER);

        // No longer need this since we got the position
        mLocationManager.removeUpdates(this);

        mAppState.setCurrentPosition(location);
        
        // While mHasMovedMap is false, a fix recentres the map.
        if(!mHasMovedMap){
            int lat = (int) (location.getLatitude() * 1E6);
            int lon = (int) (location.getLongitude() * 1E6);
            mGeoPoint  = new GeoPoint (lat,lon);
            mMapController.setCenter(new GeoPoint(lat,lon));
        }
    }
    /**
     * Draws the search circle and, on every draw, stores the search area in ApplicationState.
     */
    class MapOverlay extends Overlay {

        private Paint paint = new Paint();
        
        
        
        @Override
        public boolean draw(android.graphics.Canvas canvas, com.google.android.maps.MapView mapView, 
                boolean shadow, long when) {
            if(mHasValidPosition){
                Projection proj = mapView.getProjection();
                GeoPoint gp = proj.fromPixels(mapView.getWidth()/2, mapView.getHeight()/2);
                // Radius in km is progress plus 5: progress 0 gives 5 km, and progress 20 gives 25
                // km.
                mAppState.setAroundMeData(gp.getLatitudeE6(),gp.getLongitudeE6(), mSeekBar.getProgress()+5);
                // Radius in metres (progress 3 gives 8000) converted to pixels at the current
                // zoom, using the equator's scale.
                final float px = proj.metersToEquatorPixels((mSeekBar.getProgress()+5)*1000);
                // The circle is centred on mGeoPoint. The stored search centre is the map's middle
                // pixel at the time of drawing.
                mapView.getProjection().toPixels(mGeoPoint, point);

                // Paint the fill of the search circle
                paint.setColor(0x280000ff);
                canvas.drawCircle(point.x, point.y, px, paint);

                // Paint a blue solid circle on the center of the search circle
                paint.setColor(0xff0000ff);
                canvas.drawCircle(point.x, point.y, 5, paint);
            }
            return super.draw(canvas, mapView, shadow, when);
        }

    }

    public void onProviderDisabled(String provider) { }

    public void onProviderEnabled(String provider) { }

    public void onStatusChanged(String provider, int status, Bundle extras) { }

    /**
     * A drag marks the map as moved by the user, so a later fix leaves it where it is. Returning
     * false lets the MapView handle the touch itself for panning and zooming.
     */
    public boolean onTouch(View v, MotionEvent event) {
         if (event.getAction() == MotionEvent.ACTION_MOVE) {
             mHasMovedMap = true;
         }
         return false;
    }

    public void onCancel(DialogInterface dialog) {
        // DIALOG_UNABLE_TO_LOCATE only follows a cancel while no position is known.
        if(!mHasValidPosition)
            mParentView.getActivity().showDialog(ApplicationState.DIALOG_UNABLE_TO_LOCATE);
    }
}
