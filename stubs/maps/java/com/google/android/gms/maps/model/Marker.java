/*
 * Stand-in for Google Maps (draws nothing): a marker on a GoogleMap stand-in, with its position
 * and icon.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public class Marker
{
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final Collection<Marker> map;

    /** Made by GoogleMap.addMarker; map is the map's list of markers. */
    public Marker(MarkerOptions options, Collection<Marker> map)
    {
        this.position = options.getPosition();
        this.icon = options.getIcon();
        this.map = map;
    }

    public LatLng getPosition()
    {
        return position;
    }

    public BitmapDescriptor getIcon()
    {
        return icon;
    }

    public void remove()
    {
        map.remove(this);
    }
}
