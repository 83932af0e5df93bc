/*
 * Stand-in for Google Maps (draws nothing): what a new polyline is made from.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PolylineOptions
{
    private final List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Width and colour start at zero here; real options start at 10 pixels and opaque black.
     */
    private float width;
    private int color;

    public PolylineOptions add(LatLng... points)
    {
        Collections.addAll(this.points, points);
        return this;
    }

    public PolylineOptions width(float width)
    {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color)
    {
        this.color = color;
        return this;
    }

    public List<LatLng> getPoints()
    {
        return points;
    }

    public float getWidth()
    {
        return width;
    }

    public int getColor()
    {
        return color;
    }
}
