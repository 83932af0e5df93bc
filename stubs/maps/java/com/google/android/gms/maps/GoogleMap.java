/*
 * Stand-in for Google Maps' GoogleMap: it draws nothing. It keeps the markers, polylines and
 * camera it is given, so they can be read back, and hands a marker tap (clickMarker) to the
 * marker listener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener
    {
        void onCameraIdle();
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0d, 0d), 0f);
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraIdleListener onCameraIdleListener;

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    // The camera moves at once, so it is idle again as soon as it has moved.
    public void moveCamera(CameraUpdate update)
    {
        cameraPosition = update.applyTo(cameraPosition);
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    }

    public void animateCamera(CameraUpdate update)
    {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition()
    {
        return cameraPosition;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        onMarkerClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener)
    {
        onCameraIdleListener = listener;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public void clear()
    {
        markers.clear();
        polylines.clear();
    }

    /** The markers on the map, in the order they were added. */
    public List<Marker> getMarkers()
    {
        return new ArrayList<Marker>(markers);
    }

    /** The polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines()
    {
        return new ArrayList<Polyline>(polylines);
    }

    /** A tap on a marker: the listener gets it, as on a real map. */
    public boolean clickMarker(Marker marker)
    {
        return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
    }
}
