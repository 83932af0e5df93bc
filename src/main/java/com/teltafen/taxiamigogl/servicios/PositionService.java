/*
 * Tracks the device position in a started background service, passes it to the tracking screen
 * through local broadcasts and uploads it for taxi-driver users. onCreate reads the stored IMEI,
 * the user type and a saved last position, then picks a starting location, registers two local
 * receivers and starts a timer. Fixes from the GPS listener and timer ticks both go to
 * setPosicion, which broadcasts the position and an optional distance to a destination. They also
 * reach GuardarPosition, which posts the position to the server and relays the reply. _Location,
 * the position flags and the destination are shared by the main thread, the listener and the timer
 * thread.
 */
package com.teltafen.taxiamigogl.servicios;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.utilerias.Constantes;
import com.teltafen.taxiamigogl.utilerias.InfoAplicacion;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionService extends Service
{

    private MyLocationListener _MyLocationListener;
    private LocationManager _LocationManager;

    /**
     * Current position. It stays null when the GPS provider was disabled at start, so the timer
     * never broadcasts in that case.
     */
    private Location _Location;
    private String _IMEI = "";
    private String _LastKnowLocation = "";

    private TipoUsuario _TipoUsuario;
    private UtileriasPreferences _UtileriasPreferences;
    private Util _Util;
    /**
     * Counts listener fixes so that every fifth one triggers an upload; it is reset to 0 after
     * each of those uploads.
     */
    private int _nContadorGuardar = 0;
    /**
     * Destination coordinates from the SetDestino broadcast. A 0 in either one means there is no
     * destination, so no distance is sent.
     */
    private double _sLongitudeDestino = 0;
    private double _stLatitudeDestino = 0;
    private Location _LotacionDestino;
    /**
     * True once _Location holds a real provider fix (GPS or network), not a saved or default one.
     * It gates every upload and the coordinates sent in onStartCommand.
     */
    private boolean bPositionGPS = false;
    /**
     * Whether the GPS provider was enabled when the service was created; nothing updates it later.
     */
    private boolean bEnabledGPS = false;
    /**
     * True when the starting position was read from the saved LastKnowPosition preference.
     */
    private boolean bPositionPreferences = false;


    private TimerTask _TaskPosicion;
    private Timer _TimerPosicion;

    /**
     * Minimum time in milliseconds and minimum distance in meters between GPS updates, both passed
     * to requestLocationUpdates.
     */
    private final int TIEMPO_CAMBIO = 3000;
    private final int METROS_CAMBIO = 5;


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Preferences must load first, because loadProviderPosition reads _LastKnowLocation and
        // _UtileriasPreferences.
        loadPreference();
        loadProviderPosition();
        loadBroadCast();


        // The timer runs on its own thread, fires at once and repeats every 5000 ms. Each tick
        // broadcasts the position and uploads it, separately from the listener's uploads on every
        // fifth fix.
        _TimerPosicion = new Timer();
        _TaskPosicion = new TimerTask()
        {
            @Override
            public void run()
            {
                if (_Location != null)
                {
                    setPosicion(false, true);
                }
            }
        };
        _TimerPosicion.schedule(_TaskPosicion, 0, 5000);
    }


    @Override
    public IBinder onBind(Intent arg0)
    {
        // Returning null means clients cannot bind; the service can only be started.
        return null;
    }

    @Override
    public int onStartCommand(Intent p_intent, int flags, int startId)
    {

        // Each start command reports the provider state to the tracking screen. Coordinates are
        // added only when bPositionGPS is set, since only then does _Location hold a provider fix.
        Intent intent = new Intent("TrackingFragment-validaProviderPosition");
        intent.putExtra("bPositionGPS", bPositionGPS);
        intent.putExtra("bEnabledGPS", bEnabledGPS);
        intent.putExtra("bPositionPreferences", bPositionPreferences);
        if (bPositionGPS)
        {
            intent.putExtra("getLatitude", _Location.getLatitude());
            intent.putExtra("getLongitude", _Location.getLongitude());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops the timer before clearing its fields; purge removes the cancelled task from the
        // timer's queue.
        if (_TaskPosicion != null)
        {
            _TaskPosicion.cancel();
        }
        if (_TimerPosicion != null)
        {
            _TimerPosicion.cancel();
            _TimerPosicion.purge();
        }
        _TaskPosicion = null;
        _TimerPosicion = null;

        // Both receivers were registered in loadBroadCast during onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(GuardarPositionBroadcast);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(SetDestinoBroadcast);
        // The listener only exists when the GPS provider was enabled at start
        if (_LocationManager != null && _MyLocationListener != null)
        {
            _LocationManager.removeUpdates(_MyLocationListener);
        }
        _MyLocationListener = null;
        _LocationManager = null;
    }


    /**
     * Reads the stored IMEI (default empty) and the saved last-position JSON. The user type comes
     * from the stored login user, which is used without a null check.
     */
    private void loadPreference()
    {
        _Util = new Util(this);
        _UtileriasPreferences = new UtileriasPreferences(this);
        _IMEI = _UtileriasPreferences.ObtienePreferenceStringByKey(Constantes.KeyIMEI, "");
        Usuario usuario = _UtileriasPreferences.ObtieneUsuarioLogin();
        _TipoUsuario = usuario.getTipoUsuario();
        _LastKnowLocation = _UtileriasPreferences.ObtienePreferenceStringByKey("LastKnowPosition", "");
    }

    /**
     * Chooses a starting location only when GPS is enabled, in this order: the last GPS fix, then
     * the last network fix, then the saved preference, then fixed default coordinates. The first
     * two count as real fixes (bPositionGPS true) and the last two do not, so nothing is uploaded
     * until the listener reports. With GPS disabled, no listener is registered and _Location stays
     * null.
     */
    private void loadProviderPosition()
    {
        Location locNetwork = null;

        _LocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (_LocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            locNetwork = _LocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            bEnabledGPS = true;
            Location locGps = _LocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            _MyLocationListener = new MyLocationListener();
            if (locGps == null)
            {
                if (locNetwork != null)
                {
                    bPositionGPS = true;
                    _Location = locNetwork;
                }
                else
                {
                    bPositionGPS = false;
                    _Location = new Location(LocationManager.GPS_PROVIDER);

                    boolean enPreferences = false;
                    // The saved value is expected as JSON such as {"Lat":10.5,"Lon":-20.25} and is
                    // cleared after a successful read, so it is used at most once. If Lon is
                    // missing, the latitude is already set, but the catch leaves enPreferences
                    // false. The defaults then overwrite both coordinates and the preference is
                    // kept.
                    if (!_LastKnowLocation.equals(""))
                    {
                        try
                        {
                            JSONObject jsonLastKnowLocation = new JSONObject(_LastKnowLocation);
                            _Location.setLatitude(jsonLastKnowLocation.getDouble("Lat"));
                            _Location.setLongitude(jsonLastKnowLocation.getDouble("Lon"));
                            bPositionPreferences = true;
                            enPreferences = true;
                            _UtileriasPreferences.GuardarPreferencia("LastKnowPosition", "");
                            _LastKnowLocation = "";
                        }
                        catch (JSONException e) {
                            enPreferences = false;
                        }
                    }

                    if (!enPreferences)
                    {
                        _Location.setLatitude(19.1985067);
                        _Location.setLongitude(-96.1367937);
                    }
                }
            }
            else
            {
                bPositionGPS = true;
                _Location = locGps;
            }

            // Updates are requested from GPS only, at most every 3000 ms and after 5 m of
            // movement; the network fix above serves only as a starting point.
            _LocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TIEMPO_CAMBIO, METROS_CAMBIO, _MyLocationListener);
        }
        else
        {
            bEnabledGPS = false;
        }
    }

    /**
     * Lets other components ask for an immediate upload of the current position.
     */
    private BroadcastReceiver GuardarPositionBroadcast = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            GuardarPosition();
        }
    };

    private BroadcastReceiver SetDestinoBroadcast = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Missing extras default to 0, which setPosicion treats as no destination.
            _stLatitudeDestino = intent.getDoubleExtra("getLatitude", 0);
            _sLongitudeDestino = intent.getDoubleExtra("getLongitude", 0);
        }
    };


    private void loadBroadCast()
    {
        LocalBroadcastManager.getInstance(this).registerReceiver((GuardarPositionBroadcast), new IntentFilter("PositionService-GuardarPosition"));
        LocalBroadcastManager.getInstance(this).registerReceiver((SetDestinoBroadcast), new IntentFilter("PositionService-SetDestino"));
    }

    /**
     * Uploads only for taxi-driver users who hold a real fix. The POST runs without a progress
     * dialog, which matters because this constructor creates none. The reply arrives through the
     * listener in onPostExecute.
     */
    private void GuardarPosition()
    {
        if (_TipoUsuario == TipoUsuario.Taxista && bPositionGPS)
        {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("IMEI", _IMEI));
            params.add(new BasicNameValuePair("Latitud", String.valueOf(_Location.getLatitude())));
            params.add(new BasicNameValuePair("Longitud", String.valueOf(_Location.getLongitude())));
            params.add(new BasicNameValuePair("Status", "1"));

            try
            {
                ServiciosController guardarPosition = new ServiciosController(UrlServicios.GUARDAR_POSITION, RequestMethod.POST);
                guardarPosition.setProgressDialogVisible(false);
                guardarPosition.setListenerResult(new IListenerResult()
                {
                    @Override
                    public void onProcessFinish(String p_Response)
                    {

                        // Replies are ignored while the app is in the background.
                        if (_Util.isForeground(InfoAplicacion.getPackage()))
                        {

                            JSONObject infoTracking = null;
                            try
                            {
                                infoTracking = new JSONObject(p_Response);
                            }
                            catch (JSONException e)
                            {

                            }

                            String message = "";
                            String status = "";

                            // A reply that is not JSON still sends the broadcast, with an empty
                            // message and status. This includes the empty string passed after a
                            // failed request when no error listener is set.
                            if (infoTracking != null)
                            {
                                try {
                                    // When _id and Base.Id are present, the message becomes ", En
                                    // <Nombre>" plus " Lugar <Posicion>  " if Posicion is above 0.
                                    // For example, Nombre "Centro" and Posicion 3 give ", En
                                    // Centro Lugar 3  ". Any missing field in this block resets
                                    // the message to empty.
                                    if (!infoTracking.isNull("_id") && !infoTracking.getJSONObject("Base").isNull("Id"))
                                    {
                                        message = ", En " + infoTracking.getJSONObject("Base").getString("Nombre");
                                        if(infoTracking.getJSONObject("Base").getInt("Posicion") > 0){
                                            message += " Lugar " + infoTracking.getJSONObject("Base").getInt("Posicion") + "  ";
                                        }else{
                                            message += "  ";
                                        }
                                    }
                                }
                                catch (JSONException e){
                                    message = "";
                                }
                                try {
                                    // Status is read separately, so it is kept even when the Base
                                    // block fails.
                                    status = infoTracking.getString("Status");
                                }
                                catch (JSONException e){
                                }
                            }

                            Intent intent = new Intent("TrackingFragment-TaxiEnBase");
                            intent.putExtra("Message", message);
                            intent.putExtra("Status", status);
                            LocalBroadcastManager.getInstance(PositionService.this).sendBroadcast(intent);
                        }
                    }
                });
                guardarPosition.execute(params);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * p_OnlyPosition is true for listener updates and false for timer ticks. p_GuardaPosicion also
     * triggers an upload, after the position is handed on, so the screen knows the position before
     * the upload's reply arrives.
     */
    private synchronized void setPosicion(boolean p_OnlyPosition, boolean p_GuardaPosicion)
    {
        // Only broadcasts while the app is in the foreground, but the upload below runs either
        // way.
        if (_Util.isForeground(InfoAplicacion.getPackage()))
        {
            Intent intent = new Intent("TrackingFragment-setPosicion");
            intent.putExtra("bOnlyPosition", p_OnlyPosition);
            intent.putExtra("getLatitude", _Location.getLatitude());
            intent.putExtra("getLongitude", _Location.getLongitude());
            intent.putExtra("bPositionGPS", bPositionGPS);

            // distanceTo returns meters. A destination lying exactly on latitude 0 or longitude 0
            // is treated as unset.
            if (_sLongitudeDestino != 0 && _stLatitudeDestino != 0)
            {
                _LotacionDestino = new Location("");
                _LotacionDestino.setLongitude(_sLongitudeDestino);
                _LotacionDestino.setLatitude(_stLatitudeDestino);
                double nDistance = _Location.distanceTo(_LotacionDestino);
                intent.putExtra("nDistance", nDistance);
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        if (p_GuardaPosicion)
        {
            GuardarPosition();
        }
    }

    private class MyLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Under the service's lock, so a timer tick in setPosicion reads one fix throughout.
            synchronized (PositionService.this)
            {
                bPositionGPS = true;
                _Location = location;
            }
            setPosicion(true, false);

            // Each fifth fix (for example fixes 5, 10 and 15) triggers an upload and resets the
            // count. These uploads come on top of the timer's.
            _nContadorGuardar++;
            if (_nContadorGuardar == 5)
            {
                GuardarPosition();
                _nContadorGuardar = 0;
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {
        }

        @Override
        public void onProviderEnabled(String s)
        {
        }

        @Override
        public void onProviderDisabled(String s)
        {
            // Disabling the provider opens the system location settings screen.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Starting an activity from a service requires a new task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
