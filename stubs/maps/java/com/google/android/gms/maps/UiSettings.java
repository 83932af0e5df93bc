/*
 * Stand-in for Google Maps (draws nothing): keeps the map's control settings.
 */
package com.google.android.gms.maps;

public class UiSettings
{
    private boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled)
    {
        zoomControlsEnabled = enabled;
    }

    public boolean isZoomControlsEnabled()
    {
        return zoomControlsEnabled;
    }
}
