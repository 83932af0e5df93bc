/*
 * Stand-in for Google Maps (draws nothing): a change of camera, either a new zoom on the same
 * target or a whole new camera position.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public class CameraUpdate
{
    private final CameraPosition position;
    private final float zoom;

    CameraUpdate(CameraPosition position, float zoom)
    {
        this.position = position;
        this.zoom = zoom;
    }

    CameraPosition applyTo(CameraPosition current)
    {
        if (position != null)
            return position;
        return new CameraPosition(current.target, zoom);
    }
}
