/*
 * Draws a taxi app's map with osmdroid: the user's own marker, nearby taxis, the passenger's
 * position, a proposed route, service routes and SOS points, and keeps a fare timer for a trip in
 * progress. Each drawing method sends a ServiciosController request and registers two listeners.
 * The success listener parses a GeoJSON features array and passes the points to setPuntos or
 * setRutas, which store the overlay in the matching layer field and add it to the MapView. The
 * error listener removes that overlay and nulls its field. Several methods treat a non-null layer
 * field as already drawn and skip the request, and setNullLayers clears those fields by service
 * status so the next call fetches again. setComponentes must run before any other method, because
 * it sets _MapView and _IMapController.
 */
package com.teltafen.taxiamigogl.servicios;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;

import com.teltafen.taxiamigogl.R;
import com.teltafen.taxiamigogl.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigogl.enumeradores.StatusServicio;
import com.teltafen.taxiamigogl.enumeradores.TipoDestino;
import com.teltafen.taxiamigogl.enumeradores.TipoOverLayMapa;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerMapa;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.Polyline;

/**
 * Holds all map state for one Activity: the user type, the map and its controller, one field per
 * overlay, the fixed-position flag, and the fare timer.
 */
public class MapaController
{
    /**
     * Chooses passenger or driver behaviour in several places: only Pasajero gets the touch
     * listener, and only Pasajero draws the service taxi marker. For Pasajero, the own-position
     * marker is drawn only while requesting.
     */
    private TipoUsuario _TipoUsurio;
    private MapView _MapView;
    private IMapController _IMapController;

    /**
     * The Activity supplies resources for markers, the context for each ServiciosController and
     * ItemizedIconOverlay, and the LocalBroadcastManager instance.
     */
    private Activity _Context;

    /**
     * ZoomIn and ZoomOut respect these bounds, but setZoom and the initial setZoom(17) in
     * setComponentes do not check them.
     */
    private final int ZOOM_MAX = 18;
    private final int ZOOM_MIN = 5;

    /**
     * Last known user position, or the map centre while fixed; it is the origin for the
     * nearby-taxi and SOS route requests, and both requests are skipped while it is null.
     */
    private GeoPoint _PointMyPosicion;
    /**
     * Current point for the fare distance: drivers set it to their own position in
     * dibujaServicioTaxiAbordo, and passengers set it from the first route point in
     * setRutaServicio.
     */
    private GeoPoint _PointServicioActual;
    /**
     * Start point for the fare distance, taken from the service route in setRutaServicio;
     * refreshTarifaServicio() sends nothing while it is null.
     */
    private GeoPoint _PointServicioInicio;

    /**
     * Overlay fields: a non-null value means the layer was built, and several draw methods use
     * that to skip another request.
     */
    private ItemizedOverlay<OverlayItem> _LayerMiUbicacion;
    private ItemizedOverlay<OverlayItem> _LayerTaxisCercanos;
    private Polyline _LayerRutaPropuesta;
    private ItemizedOverlay<OverlayItem> _LayerPosicionPasajero;
    private Polyline _LayerRutaServicioTaxiEspera;
    private ItemizedOverlay<OverlayItem> _LayerPosicionServicioTaxiEspera;
    private ItemizedOverlay<OverlayItem> _LayerPosicionServicioTaxiAbordo;
    private Polyline _LayerRutaServicioTaxiAbordo;
    private ItemizedOverlay<OverlayItem> _LayerPosicionSOS;
    private Polyline _LayerRutaSOS;


    /**
     * When true, setMiPosicion ignores its argument and takes the map centre, so the user picks a
     * position by dragging the map.
     */
    private boolean _Fixed;

    private IListenerMapa _IListenerMapa;

    /**
     * Timer and task exist together while the fare clock runs; refreshTarifaServicio(boolean)
     * checks that both are null before starting new ones.
     */
    private Timer _TimerServicio;
    private TimerTask _TimerTaskServicio;
    /**
     * Elapsed service time, overwritten by the server's Tiempo on each service route response and
     * then raised by the timer: +1 on the first tick at 1 s, +5 on each later tick, so it reads 1,
     * 6, 11 at 1 s, 6 s, 11 s.
     */
    private double _TiempoServicio;
    /**
     * Marks the first timer tick, which prepares a Looper on the timer thread and adds 1 instead
     * of 5.
     */
    private boolean _FirstRunTarifa;

    /**
     * Only stores the Activity and user type; the map is not yet available, so setComponentes must
     * follow before drawing.
     */
    public MapaController(Activity p_FragmentParent, TipoUsuario p_TipoUsuario)
    {
        _Context = p_FragmentParent;
        _TipoUsurio = p_TipoUsuario;
    }

    public void setComponentes(MapView p_MapView)
    {
        _MapView = p_MapView;

        float factor = _Context.getApplicationContext().getResources().getDisplayMetrics().density;

        if(factor >= 2.0) {
            //HDPI, XXHDPI
        }

        // Hides the built-in zoom buttons and enables pinch zoom; tiles come from the MAPNIK
        // source.
        _MapView.setBuiltInZoomControls(false);
        _MapView.setMultiTouchControls(true);
        _MapView.setTileSource(TileSourceFactory.MAPNIK);

        _IMapController=_MapView.getController();
        _IMapController.setZoom(17);

        // Only passengers get the touch handler: dragging while fixed moves the own marker to the
        // map centre.
        if(_TipoUsurio == TipoUsuario.Pasajero){
            _MapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    int action = event.getAction();

                    switch (action)
                    {
                        case MotionEvent.ACTION_DOWN:

                            break;
                        case MotionEvent.ACTION_UP:
                            // Turns the finished touch into a click on the view, for its click
                            // listeners and accessibility.
                            v.performClick();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            if (getFijo()) {
                                // Passing null is fine here because getFijo() is true, so
                                // setMiPosicion reads the map centre instead of the argument.
                                setMiPosicion(null);
                                setPointMiPosicion(R.drawable.my_position);
                                setCenter();
                            }
                            break;
                        default:
                            break;
                    }
                    // Returning false leaves the event to the MapView, so panning and zooming
                    // still work.
                    return false;
                }
            });
        }

        // Fixed mode starts off, so setMiPosicion stores the positions it is given.
        setFijo(false);
    }

    /**
     * Forwards the Activity's resume to the MapView; call it from onResume after setComponentes.
     */
    public void SetResume()
    {
        _MapView.onResume();
    }

    /**
     * Forwards the Activity's pause to the MapView; call it from onPause.
     */
    public void SetPause()
    {
        _MapView.onPause();
    }

    public GeoPoint getMiPosicion()
    {
        return _PointMyPosicion;
    }

    /**
     * While fixed, the argument is ignored and the map centre is stored instead, cast from the
     * map's centre point to GeoPoint.
     */
    public void setMiPosicion(GeoPoint p_MyPosicion)
    {
        if(!getFijo()) {
            _PointMyPosicion = p_MyPosicion;
        }
        else{ //Si se encuentra fijo el mapa actualiza el punto por la posicion dle centro del mapa.
            _PointMyPosicion = (GeoPoint)_MapView.getMapCenter();
        }
    }

    /**
     * Does nothing while no position is known.
     */
    public void setCenter()
    {
        if(_PointMyPosicion != null) {
            _IMapController.setCenter(_PointMyPosicion); //Centra el mapa en el punto en cuestion
        }
    }

    /**
     * Passengers see their own marker only while requesting a service (EN_SOLICITAR); drivers get
     * it in every status.
     */
    public void dibujaMiPosicion(int p_ResorceImage, StatusServicio p_StatusServicio)
    {
        if(_TipoUsurio == TipoUsuario.Pasajero){
            if(p_StatusServicio == StatusServicio.EN_SOLICITAR) {
                setPointMiPosicion(p_ResorceImage);
            }
        }
        else{
            setPointMiPosicion(p_ResorceImage);
        }
    }

    /**
     * Replaces the nearby-taxi layer with the server's list around _PointMyPosicion, after
     * dropping references to the waiting, proposal and on-board layers.
     */
    public void dibujaTaxisCercanos()
    {
        setNullLayers(StatusServicio.EN_SOLICITAR);

        ServiciosController ServiciosControllerTaxisCercanos = new ServiciosController(_Context, UrlServicios.TAXIS_CERCANOS);
        ServiciosControllerTaxisCercanos.setProgressDialogVisible(false);
        ServiciosControllerTaxisCercanos.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String IOResult) {
                try {
                    JSONObject oGeoJson = new JSONObject(IOResult);
                    JSONArray oFeatures = oGeoJson.getJSONArray("features");
                    JSONObject oProperties;
                    JSONArray oCorrdinates;

                    // The old layer is removed and nulled before parsing, so an empty feature list
                    // leaves no taxis shown and getTaxistaCernano returns 0.
                    _MapView.getOverlays().remove(_LayerTaxisCercanos);
                    _LayerTaxisCercanos = null;

                    if(oFeatures.length() > 0){
                        ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();

                        for (int i = 0; i < oFeatures.length(); i++) {

                            oProperties = oFeatures.getJSONObject(i).getJSONObject("properties");
                            oCorrdinates = oFeatures.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates");

                            // GeoJSON puts longitude first, so index 1 is latitude: [-99.1, 19.4]
                            // becomes latitude 19.4, longitude -99.1.
                            PropGeoPoint geopoint = new PropGeoPoint(oCorrdinates.getDouble(1), oCorrdinates.getDouble(0));
                            geopoint.setId(oProperties.getInt("_id"));
                            // Distancia is optional; when absent the point keeps 0, and when
                            // present it is truncated, e.g. 153.7 becomes 153.
                            try
                            {
                                geopoint.setDistancia((int) oProperties.getDouble("Distancia"));
                            }
                            catch (JSONException e)
                            {
                            }
                            try
                            {
                                // Status is read as an ordinal into StatusInfoTaxista.values();
                                // when absent the point's status stays null.
                                geopoint.setStatusInfoTaxista(StatusInfoTaxista.values()[oProperties.getInt("Status")]);
                            }
                            catch (JSONException e)
                            {
                            }
                            listGeoPoint.add(geopoint);
                        }
                        // A tap on a taxi forwards its id, distance and status to the map
                        // listener; a long press is consumed with no action.
                        setPuntos(listGeoPoint, R.drawable.taxi_position, TipoOverLayMapa.TAXIS_CERCANOS, new PuntoListener() {
                            @Override
                            public boolean onItemLongPress(final int index, final OverlayItem item) {
                                return true;
                            }
                            @Override
                            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                                PropGeoPoint geopoint = ((PropGeoPoint)item.getPoint());
                                int idTaxista = geopoint.getId();
                                int distancia = geopoint.getDistancia();
                                StatusInfoTaxista statusInfoTaxista = geopoint.getStatusInfoTaxista();

                                showInfoTaxista(idTaxista, distancia, statusInfoTaxista);

                                return true;
                            }
                        });
                    }

                    // Repaints even when no taxis came back, so the removed layer disappears from
                    // view.
                    _MapView.invalidate();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ServiciosControllerTaxisCercanos.setListenerResultMensajeError(new IListenerResultMensajeError() {
            @Override
            public void onError(String MensajeError) {

                // On a failed request the previous taxis are removed rather than left on the map
                // as stale data.
                _MapView.getOverlays().remove(_LayerTaxisCercanos);
                _LayerTaxisCercanos = null;
            }
        });

        // Sends latitude then longitude; with no known position no request is sent and the current
        // layer stays.
        if(_PointMyPosicion != null) { ServiciosControllerTaxisCercanos.execute(_PointMyPosicion.getLatitude(), _PointMyPosicion.getLongitude());}
    }

    /**
     * A driver fetches the waiting route once; after that, each call replaces the polyline's
     * points with one copy of the current position. A passenger fetches the route on every call.
     */
    public void dibujaServicioTaxiEspera(int p_IdServicio)
    {
        if(this._TipoUsurio == TipoUsuario.Taxista){
            if(_LayerRutaServicioTaxiEspera == null){
                // Waiting routes are drawn in green, rgb(64,146,0).
                setRutaServicio(p_IdServicio, StatusServicio.EN_ESPERA, Color.rgb(64,146,0));
            }
            else{
                if(_PointMyPosicion != null){

                    GeoPoint actual = new GeoPoint(_PointMyPosicion);
                    List<GeoPoint> listPoints = new ArrayList<>();
                    listPoints.add(actual);

                    _LayerRutaServicioTaxiEspera.setPoints(listPoints);
                    _MapView.invalidate();
                }
            }
        }
        else{
            setRutaServicio(p_IdServicio, StatusServicio.EN_ESPERA, Color.rgb(64,146,0));
        }
    }

    /**
     * Fetches only while _LayerPosicionPasajero is null. setNullLayers(EN_ESPERA) leaves that
     * field alone, so repeated calls do nothing until an EN_SOLICITAR or EN_SERVICIO reset or
     * setNullLayers().
     */
    public void dibujaPosicionPasajero(int p_IdServicio, final  IListenerResult p_ListenerResult, final TipoDestino p_TipoDestino)
    {
        setNullLayers(StatusServicio.EN_ESPERA);

        if(_LayerPosicionPasajero == null){

            ServiciosController ServiciosControllerPosicionPasajero = new ServiciosController(_Context, UrlServicios.POSICION_PASAJERO);
            ServiciosControllerPosicionPasajero.setProgressDialogVisible(false);
            ServiciosControllerPosicionPasajero.setListenerResult(new IListenerResult() {
                @Override
                public void onProcessFinish(String IOResult) {

                    try {
                        JSONObject oGeoJson = new JSONObject(IOResult);
                        JSONArray oFeatures = oGeoJson.getJSONArray("features");
                        JSONObject oProperties;
                        JSONArray oCorrdinates;

                        // Takes the previous marker off the map; the field is reassigned by
                        // setPuntos below if a point is found.
                        _MapView.getOverlays().remove(_LayerPosicionPasajero);

                        if(oFeatures.length() > 0){
                            oProperties = oFeatures.getJSONObject(0).getJSONObject("properties");
                            oCorrdinates = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

                            if(oCorrdinates.length() > 0){
                                PropGeoPoint geoPoint = new PropGeoPoint(oCorrdinates.getDouble(1), oCorrdinates.getDouble(0));
                                // The whole properties object is kept as text on the point, so a
                                // tap can pass it to onSelectPasajero unchanged.
                                geoPoint.setProperties(oProperties.toString());

                                if(_IListenerMapa != null) {
                                    // The listener receives the passenger's properties before the
                                    // marker is added.
                                    _IListenerMapa.onPasajeroLoaded(oProperties.toString());
                                }

                                ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();
                                listGeoPoint.add(geoPoint);
                                setPuntos(listGeoPoint, R.drawable.pasajero_position, TipoOverLayMapa.POSICION_PASAJERO, new PuntoListener() {
                                    @Override
                                    public boolean onItemLongPress(final int index, final OverlayItem item) {
                                        return true;
                                    }
                                    @Override
                                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                                        // Only drivers open the passenger details on tap; for
                                        // passengers the tap is just consumed.
                                        if(_TipoUsurio == TipoUsuario.Taxista){
                                            PropGeoPoint geopoint = ((PropGeoPoint)item.getPoint());
                                            showInfoPasajero(geopoint.getProperties(), p_TipoDestino);
                                        }
                                        return true;
                                    }
                                });

                                    if(p_ListenerResult != null) {
                                    // The caller receives the raw coordinate array text, in
                                    // [longitude, latitude] order.
                                    p_ListenerResult.onProcessFinish(oCorrdinates.toString());
                                }

                                if(_TipoUsurio == TipoUsuario.Pasajero){
                                    // Passengers centre on their own pickup point as the server
                                    // reports it.
                                    _IMapController.setCenter(geoPoint);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            ServiciosControllerPosicionPasajero.setListenerResultMensajeError(new IListenerResultMensajeError() {
                @Override
                public void onError(String MensajeError) {
                    // Nulling the field lets the next call send the request again.
                    _MapView.getOverlays().remove(_LayerPosicionPasajero);
                    _LayerPosicionPasajero = null;
                }
            });

            ServiciosControllerPosicionPasajero.execute(p_IdServicio);
        }
    }

    /**
     * Like dibujaPosicionPasajero, this fetches only while its layer is null, and
     * setNullLayers(EN_ESPERA) keeps that layer.
     */
    public void dibujaRutaPropuesta(int p_IdServicio, int p_IdPasajero, String p_IMEI)
    {
        setNullLayers(StatusServicio.EN_ESPERA);

        if(_LayerRutaPropuesta == null) {
            ServiciosController ServiciosControllerRutaPropuesta = new ServiciosController(_Context, UrlServicios.RUTA_PROPUESTA);
            ServiciosControllerRutaPropuesta.setProgressDialogVisible(false);
            ServiciosControllerRutaPropuesta.setListenerResult(new IListenerResult() {
                @Override
                public void onProcessFinish(String IOResult) {

                    JSONObject oGeoJson;
                    JSONArray oFeatures;
                    JSONArray oCorrdinates;
                    JSONArray oPoint;

                    try {
                        oGeoJson = new JSONObject(IOResult);
                        oFeatures = oGeoJson.getJSONArray("features");

                        if (oFeatures.length() > 0) {
                            // The first feature's geometry is a list of [longitude, latitude]
                            // pairs, each turned into one route point.
                            oCorrdinates = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

                            if (oCorrdinates.length() > 0) {
                                ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();

                                for (int i = 0; i < oCorrdinates.length(); i++) {
                                    oPoint = oCorrdinates.getJSONArray(i);
                                    listGeoPoint.add(new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0)));
                                }

                                // Proposed route: blue line, width 9.
                                setRutas(listGeoPoint, Color.BLUE, 9, TipoOverLayMapa.RUTA_PROPUESTA);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            ServiciosControllerRutaPropuesta.setListenerResultMensajeError(new IListenerResultMensajeError() {
                @Override
                public void onError(String MensajeError) {

                    _MapView.getOverlays().remove(_LayerRutaPropuesta);
                    _LayerRutaPropuesta = null;
                }
            });

            // Parameters go to the service in the order service id, passenger id, IMEI.
            ServiciosControllerRutaPropuesta.execute(p_IdServicio, p_IdPasajero, p_IMEI);
        }
    }

        public void dibujaServicioTaxiAbordo(int p_IdServicio)
        {
        // Drivers record their current position first, so each fare tick measures from the route
        // start to where they are now.
        if(this._TipoUsurio == TipoUsuario.Taxista){

            _PointServicioActual = _PointMyPosicion;

            if(_LayerRutaServicioTaxiAbordo == null){
                // On-board routes are drawn in purple, rgb(128,0,128).
                setRutaServicio(p_IdServicio, StatusServicio.EN_SERVICIO, Color.rgb(128,0,128));
            }
            else{
                if(_PointMyPosicion != null){

                    // After the first fetch, the polyline's points are replaced by one copy of the
                    // current position.
                    GeoPoint actual = new GeoPoint(_PointMyPosicion);
                    List<GeoPoint> listPoints = new ArrayList<>();
                    listPoints.add(actual);

                    _LayerRutaServicioTaxiAbordo.setPoints(listPoints);
                    _MapView.invalidate();
                }
            }
        }
        else{
            // Passengers fetch the on-board route on every call, which also refreshes the taxi
            // position and server time.
            setRutaServicio(p_IdServicio, StatusServicio.EN_SERVICIO, Color.rgb(128,0,128));
        }
    }

    /**
     * Fetches only while the SOS layer is null. Status-based setNullLayers never touches it, so
     * only CancelaSOS or setNullLayers() allow a new fetch.
     */
    public void dibujaPosicionSOS(int p_IdAuxilio, Boolean p_DibujaRuta)
    {
        if(_LayerPosicionSOS == null){

            ServiciosController ServiciosControllerPosicionSOS = new ServiciosController(_Context, UrlServicios.POSICION_SOS);
            ServiciosControllerPosicionSOS.setProgressDialogVisible(false);
            ServiciosControllerPosicionSOS.setListenerResult(new IListenerResult() {
                @Override
                public void onProcessFinish(String IOResult) {

                    try {
                        JSONObject oGeoJson = new JSONObject(IOResult);
                        JSONArray oFeatures = oGeoJson.getJSONArray("features");

                        _MapView.getOverlays().remove(_LayerPosicionSOS);

                        JSONObject oProperties;
                        JSONArray oCorrdinates;
                        JSONArray oPoint;

                        if(oFeatures.length() > 0){
                            oProperties = oFeatures.getJSONObject(0).getJSONObject("properties");
                            oCorrdinates = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

                            if(oCorrdinates.length() > 0){

                                // Only the first coordinate pair of the geometry is used as the
                                // SOS point.
                                oPoint = oCorrdinates.getJSONArray(0);

                                double latitud = oPoint.getDouble(1);
                                double longitud = oPoint.getDouble(0);

                                PropGeoPoint geopoint = new PropGeoPoint(latitud, longitud);
                                geopoint.setId(oProperties.getInt("_id"));

                                ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();
                                listGeoPoint.add(geopoint);

                                _MapView.getOverlays().remove(_LayerPosicionSOS);
                                // The overlay is removed once more right before rebuilding, so
                                // only the new SOS layer remains on the map.
                                setPuntos(listGeoPoint, R.drawable.sos_position, TipoOverLayMapa.POSICION_SOS, new PuntoListener() {
                                    @Override
                                    public boolean onItemLongPress(final int index, final OverlayItem item) {
                                        return true;
                                    }

                                    @Override
                                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {

                                        if(_IListenerMapa != null) {
                                            // Tapping the SOS marker asks the map listener to
                                            // cancel the alert.
                                            _IListenerMapa.onCancelarSOS();
                                        }

                                        return true;
                                    }
                                });


                                if(p_DibujaRuta){
                                    // The route runs from the user's own position to the SOS point
                                    // just read.
                                    dibujaRutaSOS(latitud, longitud);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            ServiciosControllerPosicionSOS.setListenerResultMensajeError(new IListenerResultMensajeError() {
                @Override
                public void onError(String MensajeError) {
                    _MapView.getOverlays().remove(_LayerPosicionSOS);
                    _LayerPosicionSOS = null;
                }
            });

            ServiciosControllerPosicionSOS.execute(p_IdAuxilio);
        }
    }

    /**
     * Draws a red route from _PointMyPosicion to the given point; no request is sent while the own
     * position is unknown.
     */
    public void dibujaRutaSOS(double p_Latitud, double p_Longitud)
    {
        ServiciosController ServiciosControllerRutaSOS = new ServiciosController(_Context, UrlServicios.RUTA_SOS);
        ServiciosControllerRutaSOS.setProgressDialogVisible(false);

        ServiciosControllerRutaSOS.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String IOResult) {

                try {
                    JSONObject oGeoJson = new JSONObject(IOResult);
                    JSONArray oFeatures = oGeoJson.getJSONArray("features");
                    JSONArray oCorrdinates;
                    JSONArray oPoint;

                    // The previous SOS route is removed before the new one is built.
                    _MapView.getOverlays().remove(_LayerRutaSOS);

                    if(oFeatures.length() > 0){
                        oCorrdinates = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

                        if(oCorrdinates.length() > 0){
                            ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();

                            for (int i = 0; i < oCorrdinates.length(); i++) {
                                oPoint = oCorrdinates.getJSONArray(i);
                                listGeoPoint.add(new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0)));
                            }
                            setRutas(listGeoPoint, Color.RED, 9, TipoOverLayMapa.RUTA_SOS);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Parameter order: origin latitude, origin longitude, destination latitude, destination
        // longitude.
        if(_PointMyPosicion != null) { ServiciosControllerRutaSOS.execute(_PointMyPosicion.getLatitude(),_PointMyPosicion.getLongitude(),p_Latitud, p_Longitud);}
    }

    /**
     * Removes both SOS overlays and nulls their fields, so the next dibujaPosicionSOS fetches
     * again.
     */
    public void CancelaSOS()
    {
        _MapView.getOverlays().remove(_LayerPosicionSOS);
        _MapView.getOverlays().remove(_LayerRutaSOS);
        _LayerPosicionSOS = null;
        _LayerRutaSOS = null;
    }

    /**
     * Removes every overlay from the map but leaves the layer fields set; call setNullLayers() too
     * so the fetch-only-if-null methods draw again.
     */
    public void clear()
    {
        _MapView.getOverlays().clear();
    }

    public boolean getFijo(){ return _Fixed; }

    public void setFijo(boolean p_Fixed) {
        _Fixed = p_Fixed;
    }

    /**
     * Steps in only while below 18; at 18 the call does nothing.
     */
    public void ZoomIn()
    {
        if(_MapView.getZoomLevel() < ZOOM_MAX){
            _IMapController.zoomIn();
        }
    }

    /**
     * Steps out only while above 5; at 5 the call does nothing.
     */
    public void ZoomOut()
    {
        if(_MapView.getZoomLevel() > ZOOM_MIN){
            _IMapController.zoomOut();
        }
    }

    /**
     * Passes the level straight through, without the ZOOM_MIN and ZOOM_MAX bounds.
     */
    public void setZoom(int p_Zoom)
    {
        _IMapController.setZoom(p_Zoom);
    }

    public void setIListenerMapa(IListenerMapa p_IListenerMapa)
    {
        _IListenerMapa = p_IListenerMapa;
    }

    /**
     * Returns the id of the first item in the nearby-taxi layer, in the server's feature order, or
     * 0 when the layer is missing or empty.
     */
    public int getTaxistaCernano()
    {
        int idTaxista = 0;
        if(_LayerTaxisCercanos != null) {
            if (_LayerTaxisCercanos.size() > 0) {
                PropGeoPoint geopoint = ((PropGeoPoint) _LayerTaxisCercanos.getItem(0).getPoint());
                idTaxista = geopoint.getId();
            }
        }
        return idTaxista;
    }

    /**
     * Base listener that consumes nothing; every use in this class overrides both methods and
     * returns true to consume the gesture.
     */
    private class PuntoListener implements ItemizedIconOverlay.OnItemGestureListener<OverlayItem> {

        @Override
        public boolean onItemLongPress(final int index, final OverlayItem item) {
            return false;
        }

        @Override
        public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
            return false;
        }
    }

    /**
     * GeoPoint that carries server data (id, distance, status, raw properties), so tap handlers
     * can cast item.getPoint() back and read it.
     */
    private class PropGeoPoint extends GeoPoint {

        private static final long serialVersionUID = 1L;

        private int _Id;
        private int _Distancia;
        private StatusInfoTaxista _StatusInfoTaxista;
        private String _Properties;

        public PropGeoPoint(double aLatitude, double aLongitude) {
            super(aLatitude, aLongitude);
        }

        public void setId(int p_Id) {
            _Id = p_Id;
        }

        public int getId() {
            return _Id;
        }

        public void setDistancia(int p_Distancia) {
            _Distancia = p_Distancia;
        }

        public int getDistancia(){
            return _Distancia;
        }

        public void setStatusInfoTaxista(StatusInfoTaxista p_StatusInfoTaxista) {
            _StatusInfoTaxista = p_StatusInfoTaxista;
        }

        public StatusInfoTaxista getStatusInfoTaxista(){
            return _StatusInfoTaxista;
        }

        public void setProperties(String p_Properties) {
            _Properties = p_Properties;
        }

        public String getProperties(){
            return _Properties;
        }
    }

    /**
     * Builds one OverlayItem per point, with its marker scaled to a square twice the bitmap's
     * width: a 32 px wide icon becomes 64×64. The resource must be a BitmapDrawable for the cast.
     * With an empty list, nothing is added and the layer field keeps its old value.
     */
    private void setPuntos(ArrayList<GeoPoint> p_GeoPoints, int p_Recurso, TipoOverLayMapa p_TipoOverLayMapa, PuntoListener p_PuntoListener)
    {
        OverlayItem iPoint;
        ArrayList<OverlayItem> listPoints = new ArrayList<>();
        Drawable imgRecurso;
        Bitmap bitMapRecurso;
        Drawable newPoint;

        for (int i = 0; i < p_GeoPoints.size(); i++) {
            iPoint = new OverlayItem("", "", "", p_GeoPoints.get(i));
            // The drawable is loaded and scaled again for each point, so each item gets its own
            // marker Drawable.
            imgRecurso = _Context.getResources().getDrawable(p_Recurso);
            bitMapRecurso = ((BitmapDrawable) imgRecurso).getBitmap();

            int size = bitMapRecurso.getWidth() * 2;
            newPoint = new BitmapDrawable(_Context.getResources(), Bitmap.createScaledBitmap(bitMapRecurso, size, size, true));

            iPoint.setMarker(newPoint);

            listPoints.add(iPoint);
        }

        if(listPoints.size() > 0)
        {
            // Only point layer types are handled; any other TipoOverLayMapa value is built but not
            // stored or added.
            switch (p_TipoOverLayMapa)
            {
                case MI_UBICACION:
                    _LayerMiUbicacion = new ItemizedIconOverlay<>(_Context, listPoints, p_PuntoListener);
                    _MapView.getOverlays().add(_LayerMiUbicacion);
                    break;
                case TAXIS_CERCANOS:
                    _LayerTaxisCercanos = new ItemizedIconOverlay<>(_Context, listPoints, p_PuntoListener);
                    _MapView.getOverlays().add(_LayerTaxisCercanos);
                    break;
                case POSICION_SERVICIO_TAXI_ESPERA:
                    _LayerPosicionServicioTaxiEspera = new ItemizedIconOverlay<>(_Context, listPoints, p_PuntoListener);
                    _MapView.getOverlays().add(_LayerPosicionServicioTaxiEspera);
                    break;
                case POSICION_SERVICIO_TAXI_ABORDO:
                    _LayerPosicionServicioTaxiAbordo = new ItemizedIconOverlay<>(_Context, listPoints, p_PuntoListener);
                    _MapView.getOverlays().add(_LayerPosicionServicioTaxiAbordo);
                    break;
                case POSICION_PASAJERO:
                    _LayerPosicionPasajero = new ItemizedIconOverlay<>(_Context, listPoints, p_PuntoListener);
                    _MapView.getOverlays().add(_LayerPosicionPasajero);
                    break;
                case POSICION_SOS:
                    _LayerPosicionSOS = new ItemizedIconOverlay<>(_Context, listPoints, p_PuntoListener);
                    _MapView.getOverlays().add(_LayerPosicionSOS);
                    break;
            }

            _MapView.invalidate();
        }
    }

    /**
     * Builds the polyline and always adds it to the map. Only the four route types are stored in a
     * field, and the previous overlay is not removed here, so callers remove it first.
     */
    private void setRutas(ArrayList<GeoPoint> p_GeoPoints, int p_Color, int p_Width, TipoOverLayMapa p_TipoOverLayMapa)
    {
        Polyline ruta = new Polyline();
        ruta.setPoints(p_GeoPoints);
        ruta.setColor(p_Color);
        ruta.setWidth(p_Width);

        switch (p_TipoOverLayMapa)
        {
            case RUTA_PROPUESTA:
                _LayerRutaPropuesta = ruta;
                break;
            case RUTA_SERVICIO_TAXI_ESPERA:
                _LayerRutaServicioTaxiEspera = ruta;
                break;
            case RUTA_SERVICIO_TAXI_ABORDO:
                _LayerRutaServicioTaxiAbordo = ruta;
                break;
            case RUTA_SOS:
                _LayerRutaSOS = ruta;
                break;
        }

        _MapView.getOverlays().add(ruta);
        _MapView.invalidate();
    }

    /**
     * Rebuilds the own-position layer from _PointMyPosicion, removing the old marker first so only
     * one remains.
     */
    private void setPointMiPosicion(int p_ResorceImage)
    {
        ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();
        listGeoPoint.add(_PointMyPosicion);
        _MapView.getOverlays().remove(_LayerMiUbicacion);
        setPuntos(listGeoPoint, p_ResorceImage, TipoOverLayMapa.MI_UBICACION, new PuntoListener() {
            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return true;
            }
        });
    }



    /**
     * true starts the fare clock only if it is not running, so repeated calls from each service
     * route response do not stack timers. false cancels and nulls both, so a later true starts
     * fresh. Stopping keeps _TiempoServicio.
     */
    public void refreshTarifaServicio(boolean p_Status)
    {
        if(p_Status){

            if(_TimerServicio == null && _TimerTaskServicio == null) {

                _FirstRunTarifa = true;
                _TimerServicio = new Timer();
                _TimerTaskServicio = new TimerTask() {
                    @Override
                    public void run() {

                        if (_FirstRunTarifa) {
                            // The first tick prepares a Looper on the Timer's thread; a second
                            // prepare on the same thread would throw, so the flag limits it to
                            // once per Timer.
                            Looper.prepare();
                            _TiempoServicio += 1;
                            _FirstRunTarifa = false;
                        } else {
                            _TiempoServicio += 5;
                        }

                        refreshTarifaServicio();
                    }
                };
                // First tick after 1000 ms, then every 5000 ms, matching the +1 and +5 steps
                // above.
                _TimerServicio.schedule(_TimerTaskServicio, 1000, 5000);
            }
        }
        else {

            if(_TimerTaskServicio != null) {
                _TimerTaskServicio.cancel();
            }
            if(_TimerServicio != null) {
                _TimerServicio.cancel();
                _TimerServicio.purge();
            }

            _FirstRunTarifa = false;
            _TimerServicio = null;
            _TimerTaskServicio = null;
        }
    }

    private void refreshTarifaServicio()
    {
        // Broadcasts only when the start point, the current point and a map listener are all set.
        if(_PointServicioInicio != null && _PointServicioActual != null && _IListenerMapa != null){
            Location _LocIni = new Location("gps");
            Location _LocAct = new Location("gps");
            _LocIni.setLatitude(_PointServicioInicio.getLatitude());
            _LocIni.setLongitude(_PointServicioInicio.getLongitude());
            _LocAct.setLatitude(_PointServicioActual.getLatitude());
            _LocAct.setLongitude(_PointServicioActual.getLongitude());

            // Straight-line distance in metres between the start and current points, not the
            // length along the route.
            double distancia = _LocIni.distanceTo(_LocAct);

            // Receivers must register this exact action; nDistancia and nTiempo are both sent as
            // doubles.
            Intent intent = new Intent("TrackingFragment-actualizaTarifaServicio");
            intent.putExtra("nDistancia", distancia); //distancia en metros
            intent.putExtra("nTiempo", _TiempoServicio);
            LocalBroadcastManager.getInstance(_Context).sendBroadcast(intent);
        }
    }

    /**
     * Fetches a service route whose first feature is the route line and whose second is the taxi
     * point, with _id, Tiempo and optional Distancia. A non-empty response needs both features, or
     * the JSONException stops the parse.
     */
    private void setRutaServicio(int p_IdServicio, final StatusServicio p_StatusServicio, final int p_ColorRuta)
    {
        setNullLayers(p_StatusServicio);

        ServiciosController ServiciosControllerRutaServicio = new ServiciosController(_Context, UrlServicios.RUTA_SERVICIO);
        ServiciosControllerRutaServicio.setProgressDialogVisible(false);
        ServiciosControllerRutaServicio.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String IOResult) {

                JSONObject oGeoJson;
                JSONArray oFeatures;
                JSONArray oRuta;
                JSONArray oPoint;
                JSONArray jsonPointActual;
                JSONObject taxi;

                try {
                    oGeoJson = new JSONObject(IOResult);
                    oFeatures = oGeoJson.getJSONArray("features");


                    //Linea Completa de Ruta Servicio
                    if(oFeatures.length() > 0){
                        oRuta = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
                        jsonPointActual = oFeatures.getJSONObject(1).getJSONObject("geometry").getJSONArray("coordinates");
                        GeoPoint actual = new GeoPoint(jsonPointActual.getDouble(1), jsonPointActual.getDouble(0));

                        if(oRuta.length() > 0){
                            ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();
                            for (int i = 0; i < oRuta.length(); i++) {
                                oPoint = oRuta.getJSONArray(i);
                                listGeoPoint.add(new PropGeoPoint(oPoint.getDouble(1), oPoint.getDouble(0)));
                            }

                            // For a three-point route, a driver takes p0 as start. A passenger
                            // takes p2 as start and p0 as current, so the fare distance spans the
                            // whole route.
                            if(_TipoUsurio == TipoUsuario.Taxista){
                                _PointServicioInicio = listGeoPoint.get(0);
                            }
                            else{
                                _PointServicioInicio = listGeoPoint.get(oRuta.length() - 1);
                                _PointServicioActual = listGeoPoint.get(0);
                            }

                            if(p_StatusServicio == StatusServicio.EN_ESPERA) {
                                setRutas(listGeoPoint, p_ColorRuta, 11, TipoOverLayMapa.RUTA_SERVICIO_TAXI_ESPERA);
                            }
                            else{
                                setRutas(listGeoPoint, p_ColorRuta, 11, TipoOverLayMapa.RUTA_SERVICIO_TAXI_ABORDO);
                            }
                        }

                        taxi = oFeatures.getJSONObject(1).getJSONObject("properties");




                        PropGeoPoint geopoint = new PropGeoPoint(actual.getLatitude(), actual.getLongitude());
                        geopoint.setId(taxi.getInt("_id"));
                        // Overwrites the accumulated time with the server's value, so the timer
                        // keeps counting from there.
                        _TiempoServicio = taxi.getDouble("Tiempo");
                        // Only passengers draw the service taxi marker; drivers are shown by their
                        // own-position marker.
                        if(_TipoUsurio == TipoUsuario.Pasajero) {

                            try {
                                geopoint.setDistancia((int) taxi.getDouble("Distancia"));
                            } catch (JSONException e) {
                            }

                            if(p_StatusServicio == StatusServicio.EN_ESPERA) {
                                // The marker is built once; later responses leave the existing
                                // marker where it is.
                                if(_LayerPosicionServicioTaxiEspera == null) {

                                    ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();
                                    listGeoPoint.add(geopoint);
                                    int image = R.drawable.taxi_position;

                                    setPuntos(listGeoPoint, image, TipoOverLayMapa.POSICION_SERVICIO_TAXI_ESPERA, new PuntoListener() {
                                        @Override
                                        public boolean onItemLongPress(final int index, final OverlayItem item) {
                                            return true;
                                        }
                                        @Override
                                        public boolean onItemSingleTapUp(final int index, final OverlayItem item) {

                                            PropGeoPoint geopoint = ((PropGeoPoint)item.getPoint());
                                            // The status is fixed to POR_ABORDAR here, rather than
                                            // read from the server.
                                            showInfoTaxista(geopoint.getId(), geopoint.getDistancia(), StatusInfoTaxista.POR_ABORDAR);

                                            return true;
                                        }
                                    });
                                }
                                _MapView.invalidate();
                            }
                            else{
                                if(_LayerPosicionServicioTaxiAbordo == null) {

                                    ArrayList<GeoPoint> listGeoPoint = new ArrayList<>();
                                    listGeoPoint.add(geopoint);
                                    int image = R.drawable.servicio_position;

                                    setPuntos(listGeoPoint, image, TipoOverLayMapa.POSICION_SERVICIO_TAXI_ABORDO, new PuntoListener() {
                                        @Override
                                        public boolean onItemLongPress(final int index, final OverlayItem item) {
                                            return true;
                                        }
                                        @Override
                                        public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                                            return true;
                                        }
                                    });
                                }
                                _MapView.invalidate();
                                // While on board, the passenger's map follows the taxi point from
                                // each response.
                                _IMapController.setCenter(geopoint); //Centra el mapa en el punto en cuestion
                            }
                        }
                    }

                    // Any successful parse for EN_SERVICIO starts the fare clock, even with no
                    // features; the null check inside stops duplicate timers.
                    if(p_StatusServicio == StatusServicio.EN_SERVICIO) {
                        refreshTarifaServicio(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        ServiciosControllerRutaServicio.setListenerResultMensajeError(new IListenerResultMensajeError() {
            @Override
            public void onError(String MensajeError) {
                // A failed request removes only the layers of the requested status and nulls them,
                // so the next call fetches again.
                if(p_StatusServicio == StatusServicio.EN_ESPERA) {

                    _MapView.getOverlays().remove(_LayerRutaServicioTaxiEspera);
                    _MapView.getOverlays().remove(_LayerPosicionServicioTaxiEspera);
                    _LayerRutaServicioTaxiEspera = null;
                    _LayerPosicionServicioTaxiEspera = null;
                }
                else{

                    _MapView.getOverlays().remove(_LayerRutaServicioTaxiAbordo);
                    _MapView.getOverlays().remove(_LayerPosicionServicioTaxiAbordo);
                    _LayerRutaServicioTaxiAbordo = null;
                    _LayerPosicionServicioTaxiAbordo = null;
                }
            }
        });

        ServiciosControllerRutaServicio.execute(p_IdServicio);
    }

    /**
     * Forwards the tapped taxi's data to the map listener, if one is set.
     */
    private void showInfoTaxista(int p_IdTaxista, int p_Distancia, StatusInfoTaxista p_StatusInfoTaxista)
    {

        if(_IListenerMapa != null) {
            _IListenerMapa.onSelectTaxi(p_IdTaxista, p_Distancia, p_StatusInfoTaxista);
        }
    }

    /**
     * Forwards the passenger's raw properties and destination type to the map listener, if one is
     * set.
     */
    private void showInfoPasajero(String p_Properties, TipoDestino p_TipoDestino)
    {
        if(_IListenerMapa != null) {
            _IListenerMapa.onSelectPasajero(p_Properties, p_TipoDestino);
        }
    }

    /**
     * Nulls the fields of layers that do not belong to the given status, so their
     * fetch-only-if-null checks send a new request. The overlays stay on the map.
     * _LayerMiUbicacion and the SOS layers are never touched here.
     */
    private void setNullLayers(StatusServicio p_StatusServicio)
    {
        switch (p_StatusServicio) {
            case EN_SOLICITAR:
                _LayerPosicionServicioTaxiEspera = null;
                _LayerRutaServicioTaxiEspera = null;
                _LayerPosicionPasajero = null;
                _LayerRutaPropuesta = null;
                _LayerPosicionServicioTaxiAbordo = null;
                _LayerRutaServicioTaxiAbordo = null;
                break;
            case EN_ESPERA:
                _LayerTaxisCercanos = null;
                _LayerPosicionServicioTaxiAbordo = null;
                _LayerRutaServicioTaxiAbordo = null;
                break;
            case EN_SERVICIO:
                _LayerTaxisCercanos = null;
                _LayerPosicionServicioTaxiEspera = null;
                _LayerRutaServicioTaxiEspera = null;
                _LayerPosicionPasajero = null;
                _LayerRutaPropuesta = null;
                break;
        }
    }

    /**
     * Full reset of every layer field, both fare points, the elapsed time and the first-tick flag.
     * Overlays stay on the map, so pair this with clear().
     */
    public void setNullLayers()
    {
        _LayerMiUbicacion = null;
        _LayerTaxisCercanos = null;
        _LayerPosicionServicioTaxiEspera = null;
        _LayerRutaServicioTaxiEspera = null;
        _LayerPosicionPasajero = null;
        _LayerRutaPropuesta = null;
        _LayerPosicionServicioTaxiAbordo = null;
        _LayerRutaServicioTaxiAbordo = null;
        _LayerPosicionSOS = null;
        _LayerRutaSOS = null;

        _PointServicioActual = null;
        _PointServicioInicio = null;
        _TiempoServicio = 0;
        _FirstRunTarifa = false;
    }
}
