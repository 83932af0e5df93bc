/*
 * Mutable holder that pairs a LocationManager with a provider name and an enabled flag. It does no
 * location work itself, and the manager and provider stay null until their setters are called.
 */
package com.teltafen.taxiamigogl.utilerias;

import android.location.LocationManager;

public class LocationPreferences {
		
    /**
     * Starts as true, so a new instance reports enabled. setEnabled takes a primitive, so
     * isEnabled never unboxes null.
     */
    private Boolean _IsEnabled = true;
    private LocationManager _LocationManager;
    private String _Provider;
        
    public void setLocationManager(LocationManager p_LocationManager) {
    	_LocationManager = p_LocationManager;
    }
    
    public LocationManager getLocationManager() {
    	return _LocationManager;
    }
    
    public void setProvider(String p_Provider) {
    	_Provider = p_Provider;
    }
    
    public String getProvider() {
    	return _Provider;
    }
    
    public void setEnabled(boolean p_Enabled) {
    	_IsEnabled = p_Enabled;
    }
    
    public boolean isEnabled() {
    	return _IsEnabled;
    }   
}
