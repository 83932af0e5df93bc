/*
 * Stand-in for Google Maps (draws nothing): makes the camera updates the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdateFactory
{
    public static CameraUpdate zoomTo(float zoom)
    {
        return new CameraUpdate(null, zoom);
    }

    public static CameraUpdate newCameraPosition(CameraPosition position)
    {
        return new CameraUpdate(position, position.zoom);
    }
}
