/*
 * Stand-in for Google Maps (draws nothing): a line on a GoogleMap stand-in, with its points,
 * colour and width.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Polyline
{
    private final List<LatLng> points;
    private final int color;
    private final float width;
    private final Collection<Polyline> map;

    /** Made by GoogleMap.addPolyline; map is the map's list of polylines. */
    public Polyline(PolylineOptions options, Collection<Polyline> map)
    {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.getColor();
        this.width = options.getWidth();
        this.map = map;
    }

    public List<LatLng> getPoints()
    {
        return points;
    }

    public int getColor()
    {
        return color;
    }

    public float getWidth()
    {
        return width;
    }

    public void remove()
    {
        map.remove(this);
    }
}
