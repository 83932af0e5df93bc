/*
 * Draws and tracks a taxi service's layers on a Google map: the user's own position, nearby taxis,
 * the passenger, the assigned taxi with its service route, a proposed route, and an SOS point with
 * its route. Each public dibuja method asks a ServiciosController for GeoJSON and parses the
 * features in the result callback, reading each point as [lon, lat]. The parsed points go as a
 * list of PropGeoPoint to setPuntos, which adds markers, or to setRutas, which adds a polyline.
 * Each layer's markers are kept in a Marker-to-PropGeoPoint map and each route in a Polyline
 * field; these also serve as "already drawn" flags that some methods check before a new request
 * and that setNullLayers and the error handlers reset. setComponentes must run before any drawing
 * or reset method, since it stores the GoogleMap and creates the maps that those methods read.
 */
package com.teltafen.taxiamigogl.servicios;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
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
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

/**
 * Holds all map state for one GoogleMap; the user type given at construction decides which markers
 * are drawn and which taps are reported.
 */
public class MapaControllerG 
{    

	/**
	 * Zoom used when the camera is moved to a point. It starts at 14, and the camera-idle listener
	 * overwrites it with the camera's zoom, so after setComponentes zooms to 17 and the camera
	 * settles it holds 17, or whatever zoom the user leaves.
	 */
	private float iZoom = 14f;
	private Activity _Context;
	/**
	 * Pasajero: the own marker is drawn only while requesting, and the assigned taxi marker is
	 * drawn. Taxista: passenger taps are reported, and the service route is requested only while
	 * none is held.
	 */
	private TipoUsuario _TipoUsurio;
	private GoogleMap googleMap;
	private MapView _MapView;
	/**
	 * While true, setMiPosicion drops new positions, so _PointMyPosicion keeps its last value.
	 */
	private boolean _Fixed;

	/**
	 * Null until the first setMiPosicion. While null, the nearby-taxi and SOS-route requests are
	 * not sent and setCenter does nothing; setPointMiPosicion reads it without a check.
	 */
	private LatLng _PointMyPosicion;
	/**
	 * An empty map means that layer is not drawn, which dibujaPosicionPasajero and
	 * dibujaPosicionSOS use to skip a new request. setPuntos swaps in a new map on each call, so
	 * the old markers must be removed from the map first or they stay visible without being
	 * tracked.
	 */
	private HashMap<Marker, PropGeoPoint> _MarkersTaxisCercanos;
	private HashMap<Marker, PropGeoPoint> _MarkersPosicionPasajero;
	private HashMap<Marker, PropGeoPoint> _MarkersPosicionServicioTaxiEspera;
	private HashMap<Marker, PropGeoPoint> _MarkersMiUbicacion;
	private HashMap<Marker, PropGeoPoint> _MarkersPosicionServicioTaxiAbordo;
	private HashMap<Marker, PropGeoPoint> _MarkersPosicionSOS;

	/**
	 * May be null; every call through it is guarded.
	 */
	private IListenerMapa _IListenerMapa;
	
	/**
	 * Null means the route is not drawn. dibujaRutaPropuesta, and the service routes on the taxi
	 * driver's side, only send a request while their field is null.
	 */
	private Polyline _LayerRutaPropuesta;
	private Polyline _LayerRutaServicioTaxiEspera;
	private Polyline _LayerRutaServicioTaxiAbordo;  	
	private Polyline _LayerRutaSOS;

	

	/**
	 * Only stores the activity and the user type; the map is attached later by setComponentes.
	 */
	public MapaControllerG(Activity p_FragmentParent, TipoUsuario p_TipoUsuario) 
	{
		_Context = p_FragmentParent;
		_TipoUsurio = p_TipoUsuario;
	}

	/**
	 * Turns on the zoom buttons, zooms to 17, creates the empty marker maps and installs the tap
	 * and camera-idle listeners. Running it again replaces the maps without removing markers that
	 * are already shown.
	 */
	public void setComponentes(GoogleMap map) 
	{
		this.googleMap = map;
		
		googleMap.getUiSettings().setZoomControlsEnabled(true);
		googleMap.moveCamera(CameraUpdateFactory.zoomTo(17));

		
		//Inicializa los marcadores de Geopoints
		_MarkersMiUbicacion = new HashMap<Marker, PropGeoPoint>();
		_MarkersTaxisCercanos = new HashMap<Marker, PropGeoPoint>();
		_MarkersPosicionServicioTaxiEspera = new HashMap<Marker, PropGeoPoint>();
		_MarkersPosicionServicioTaxiAbordo = new HashMap<Marker, PropGeoPoint>();
		_MarkersPosicionPasajero = new HashMap<Marker, PropGeoPoint>();
		_MarkersPosicionSOS = new HashMap<Marker, PropGeoPoint>();

		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
			@Override
			public boolean onMarkerClick(Marker marker) {
				
				// The layer is found by which tracking map holds the tapped marker. Own-position
				// and on-board taxi markers come back as MI_UBICACION and fall to default.
				TipoOverLayMapa TipoLay = getTipoMarkerMap(marker);
             	
				switch (TipoLay) {
                
				case TAXIS_CERCANOS:
                	PropGeoPoint geopoint = _MarkersTaxisCercanos.get(marker);
                	
                	// Status comes from the nearby-taxis answer and is null if that feature had no
                	// Status.
                	showInfoTaxista(geopoint.getId(), geopoint.getDistancia(), geopoint.getStatusInfoTaxista());
                	break;
                case POSICION_PASAJERO:
                	geopoint = _MarkersPosicionPasajero.get(marker);
                	
                	// Passenger details are reported only to a taxi driver; a passenger tapping
                	// this marker gets no callback.
                	if (_TipoUsurio == TipoUsuario.Taxista)
                		showInfoPasajero(geopoint.getProperties(), geopoint.getTipoDestino());
                	break;
                case POSICION_SOS:
                	
                	if (_IListenerMapa != null)
                	{
                		// A tap on the SOS marker only asks the listener to cancel; the marker is
                		// not removed here.
                		_IListenerMapa.onCancelarSOS();
                	}

                	break;
                case POSICION_SERVICIO_TAXI_ESPERA:
                	geopoint = _MarkersPosicionServicioTaxiEspera.get(marker);
                	
                	// A taxi waiting for its passenger always reports POR_ABORDAR, because that
                	// layer stores no status of its own.
                	showInfoTaxista(geopoint.getId(),geopoint.getDistancia(), StatusInfoTaxista.POR_ABORDAR);
             
                	break;
				default:
					break;
				}
				// Returning false keeps the map's default tap behaviour: it centers on the marker
				// and shows its info window.
				return false;
			}

		});	

		googleMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener(){
			@Override
			public void onCameraIdle() {
				// Stored so that setCenter and the own-position marker animate without changing
				// the zoom the user chose.
				iZoom = googleMap.getCameraPosition().zoom;
			}			 
		});



	}	

	public LatLng getMiPosicion() 
	{
		return _PointMyPosicion;
	}	
	public void setMiPosicion(LatLng p_MyPosicion) 
	{
		if (!getFijo())
			_PointMyPosicion = p_MyPosicion;
	}

	public void setCenter() 
	{
		if (_PointMyPosicion != null)
			googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(_PointMyPosicion).zoom(iZoom).build()));
	}

	public void dibujaMiPosicion(int p_ResorceImage, StatusServicio p_StatusServicio){
		
		// A passenger's own marker is redrawn only while a service is being requested
		// (EN_SOLICITAR); a taxi driver's is redrawn for any status. _PointMyPosicion must be set
		// before this call.
		if (this._TipoUsurio == TipoUsuario.Pasajero){
			if (p_StatusServicio == StatusServicio.EN_SOLICITAR)//se inicia servicio
				setPointMiPosicion(p_ResorceImage);
		}
		else
			 setPointMiPosicion(p_ResorceImage);
		
	}
	/**
	 * Requests the taxis near the current position and replaces the taxi markers with the answer.
	 * No request is sent while the position is unknown.
	 */
	public void dibujaTaxisCercanos() 
	{
		//Elimina las capas de servicio por si hubieran sido configuradas
		setNullLayers(StatusServicio.EN_SOLICITAR);
		
		ServiciosController taxisCercanos = new ServiciosController(_Context,UrlServicios.TAXIS_CERCANOS);
		taxisCercanos.setProgressDialogVisible(false);
		taxisCercanos.setListenerResult(	
				new IListenerResult() {
					@Override
					public void onProcessFinish(String p_Response) {

						JSONArray oFeatures;
						JSONArray oPoint;
						JSONObject oProperties;

						PropGeoPoint geopoint;
						double lat = 0;
						double lon = 0;

						try {

							JSONObject json = new JSONObject(p_Response);
							oFeatures = json.getJSONArray("features");
							
							// The old markers come off before any point is read, so an empty
							// features array still clears the layer. A JSONException after this
							// point leaves the layer empty.
							removeTaxisCercanos();
							
							if (oFeatures.length() > 0)
							{
								ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();

								for(int i = 0; i< oFeatures.length(); i++)
								{
									oProperties = oFeatures.getJSONObject(i).getJSONObject("properties");
									
									//Recupera las coordenadas de la figura: 
									oPoint = oFeatures.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates");									

									//Al tratarse de un punto tomara : [lon, lat]
									lat = oPoint.getDouble(1);
									// E.g. coordinates [-99.13, 19.43] give lat 19.43 and lon
									// -99.13.
									lon = oPoint.getDouble(0);
									
									geopoint = new PropGeoPoint(lat, lon);
									
									geopoint.setId(oProperties.getInt("_id"));
									
									try 
									{
										// Optional. A missing Distancia leaves 0, and the cast
										// drops the fraction, so 152.9 becomes 152.
										geopoint.setDistancia((int) oProperties.getDouble("Distancia"));
									}
									catch (JSONException e) 
									{
									}
									
									try 
									{
										// Status is an index into StatusInfoTaxista's constants,
										// with 0 as the first one; a missing Status leaves null.
										geopoint.setStatusInfoTaxista(StatusInfoTaxista.values()[oProperties.getInt("Status")]);
									} catch (JSONException e) {
									}

									listGeoPoint.add(geopoint);
								}	

								// setPuntos starts a new map for this layer, which is why
								// removeTaxisCercanos has to run first.
								setPuntos(
										listGeoPoint, 
										R.drawable.taxi_position, 
										TipoOverLayMapa.TAXIS_CERCANOS, 
										new PuntoListener() {}
								);
							}	

						} catch (JSONException e) 
						{
							e.printStackTrace();
						}				

					}
				});
		taxisCercanos.setListenerResultMensajeError(new IListenerResultMensajeError()
		{
			@Override
			public void onError(String p_MensajeError) 
			{	
				// On a failed request the taxi markers shown so far are taken off the map.
				removeTaxisCercanos();
			}
		});

		// Sent as latitude, then longitude.
		if (_PointMyPosicion != null)
			taxisCercanos.execute(
					_PointMyPosicion.latitude,
					_PointMyPosicion.longitude);

	} 
	
    /**
     * Draws the route of a service that is waiting for pickup, in rgb(64,146,0). A taxi driver
     * requests it only while no waiting route is held; a passenger requests it on every call.
     */
    public void dibujaServicioTaxiEspera(int p_IdServicio)
    {
    	
    	if (_TipoUsurio == TipoUsuario.Taxista)
    		{
			if ( _LayerRutaServicioTaxiEspera == null )
				setRutaServicio(p_IdServicio, StatusServicio.EN_ESPERA, Color.rgb(64,146,0));
			else if (_PointMyPosicion != null){
				PropGeoPoint geopoint = new PropGeoPoint(_PointMyPosicion.latitude,_PointMyPosicion.longitude);
			}
    		}
    	else
    		setRutaServicio(p_IdServicio, StatusServicio.EN_ESPERA, Color.rgb(64,146,0));
    	
    			
	}
	
	/**
	 * Fetches the passenger of service p_IdServicio and adds a single marker tagged with
	 * p_TipoDestino for later taps. No request is sent while a passenger marker is tracked, so
	 * repeated calls draw it once. The error handler, or setNullLayers with EN_SOLICITAR or
	 * EN_SERVICIO, empties the map so that another attempt can be made.
	 */
	public void dibujaPosicionPasajero(
			final int p_IdServicio, 
			final IListenerResult p_ListenerResult,
			final TipoDestino p_TipoDestino) 
	{

		//Elimina las capas de servicio por si hubieran sido configuradas
		setNullLayers(StatusServicio.EN_ESPERA);
		
		if (_MarkersPosicionPasajero.size() == 0)
			{
			ServiciosController posicionPasajero = new ServiciosController(_Context,UrlServicios.POSICION_PASAJERO);
			posicionPasajero.setProgressDialogVisible(false);
			posicionPasajero.setListenerResult(	
					new IListenerResult() {
						@Override
						public void onProcessFinish(String p_Response) {
	
							JSONArray jsonCoordinates;
							JSONArray oFeatures;
							JSONObject oProperties;
	
							PropGeoPoint puntoPasajero;
	
							double aLatitud = 0;
							double aLongitud = 0;
	
							try {
	
								JSONObject json = new JSONObject(p_Response);
								oFeatures = json.getJSONArray("features");
								
								// Existing passenger markers come off before the new one, since
								// setPuntos replaces the tracking map.
								removePosicionPasajero();
								
								if (oFeatures.length() > 0)
								{
	
									oProperties = oFeatures.getJSONObject(0).getJSONObject("properties");
									//Recupera las coordenadas de la figura: 
									jsonCoordinates = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
	
										if (jsonCoordinates.length() > 0)
										{	
											//Al tratarse de un punto geometrico tomara : [lon, lat]
											aLatitud = jsonCoordinates.getDouble(1);
											aLongitud = jsonCoordinates.getDouble(0);
	
											puntoPasajero = new PropGeoPoint(aLatitud, aLongitud);
											puntoPasajero.setTipoDestino(p_TipoDestino);
											// The whole properties object is kept as JSON text and
											// passed back on a tap through showInfoPasajero.
											puntoPasajero.setProperties(oProperties.toString());
											
											if (_IListenerMapa != null)
												_IListenerMapa.onPasajeroLoaded(oProperties.toString());
 
											ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();
											listGeoPoint.add(puntoPasajero);										
	
											setPuntos(
													listGeoPoint, 
													R.drawable.pasajero_position, 
													TipoOverLayMapa.POSICION_PASAJERO, 
													new PuntoListener() {}
											);
	
											if (p_ListenerResult != null)
												p_ListenerResult.onProcessFinish(jsonCoordinates.toString());
									}
								}	
	
							} catch (JSONException e) 
							{
								e.printStackTrace();
							}				
	
						}
					});
			posicionPasajero.setListenerResultMensajeError(new IListenerResultMensajeError()
			{
				@Override
				public void onError(String p_MensajeError) 
				{	
					removePosicionPasajero();
					// A new empty map lets the next call send the request again.
					_MarkersPosicionPasajero = new HashMap<Marker, PropGeoPoint>();
				}
			});
	
			posicionPasajero.execute(p_IdServicio);
			}		
	}

	/**
	 * Fetches a proposed route for the given service, passenger and device identifier and draws it
	 * as a blue line of width 9. Nothing is requested while a proposed route is held. The
	 * reference is cleared by setNullLayers with EN_SOLICITAR or EN_SERVICIO, by setNullLayers(),
	 * or by a failed request.
	 */
	public void dibujaRutaPropuesta(int p_IdServicio, int p_IdPasajero, String p_IMEI)
    {
		//Elimina las capas de servicio por si hubieran sido configuradas
		setNullLayers(StatusServicio.EN_ESPERA);
		
		if (_LayerRutaPropuesta == null)	
		{
			ServiciosController rutaPropuesta = new ServiciosController(_Context,UrlServicios.RUTA_PROPUESTA);
			rutaPropuesta.setProgressDialogVisible(false);

			rutaPropuesta.setListenerResult(	
					new IListenerResult() {
						@Override
						public void onProcessFinish(String p_Response) {

							JSONArray jsonCoordinates;
							JSONArray jsonPoint;
							JSONArray oFeatures;

							double lat = 0;
							double lon = 0;

							try {

								JSONObject json = new JSONObject(p_Response);
								oFeatures = json.getJSONArray("features");
				
								
								if (oFeatures.length() > 0)
								{
									//Recupera las coordenadas de la figura: 
									jsonCoordinates = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");

									if (jsonCoordinates.length() > 0)
									{
										ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();
								
										// Points are joined in the order given; e.g.
										// [[-99.10,19.40],[-99.12,19.41]] gives a two-point line
										// starting at latitude 19.40.
										for(int i = 0; i< jsonCoordinates.length(); i++)
										{		
											//Recupera las lineas como arreglo de puntos
											jsonPoint = jsonCoordinates.getJSONArray(i);				
											
											//Al tratarse de un punto goemetrico tomara el [0] como la longitud y [1] la latitud
											lat = jsonPoint.getDouble(1);
											lon = jsonPoint.getDouble(0);	
											
											listGeoPoint.add(new PropGeoPoint(lat, lon));
										}

										setRutas(listGeoPoint, Color.BLUE, 9, TipoOverLayMapa.RUTA_PROPUESTA);
									}
								}	

							} catch (JSONException e) 
							{
								e.printStackTrace();
							}				

						}
					});
			rutaPropuesta.setListenerResultMensajeError(new IListenerResultMensajeError()
			{
				@Override
				public void onError(String p_MensajeError) 
				{	
					// A failure removes any line already drawn and nulls the field, so the next
					// call requests the route again.
					if (_LayerRutaPropuesta != null)
						_LayerRutaPropuesta.remove();
					_LayerRutaPropuesta = null;
				}
			});


			rutaPropuesta.execute(p_IdServicio, p_IdPasajero, p_IMEI);
		}		
	}   
	
  
	/**
	 * Same flow as dibujaServicioTaxiEspera, but for an on-board service (EN_SERVICIO) drawn in
	 * rgb(128,0,128).
	 */
	public void dibujaServicioTaxiAbordo(int p_IdServicio)
    {
		if (_TipoUsurio == TipoUsuario.Taxista)
			{
			if ( _LayerRutaServicioTaxiAbordo == null )
				setRutaServicio(p_IdServicio, StatusServicio.EN_SERVICIO, Color.rgb(128,0,128)); 
			else if (_PointMyPosicion != null){
				PropGeoPoint geopoint = new PropGeoPoint(_PointMyPosicion.latitude,_PointMyPosicion.longitude);
			}
			}
		else
			setRutaServicio(p_IdServicio, StatusServicio.EN_SERVICIO, Color.rgb(128,0,128)); 
				
	}
    
    /**
     * Fetches the SOS point for p_IdAuxilio and marks it. When p_DibujaRuta is true, it also
     * requests a route from the current position to that point.
     */
    public void dibujaPosicionSOS(int p_IdAuxilio, Boolean p_DibujaRuta)
    {
    	
		// The SOS position is requested while no SOS marker is tracked: the map is empty after
		// setComponentes, CancelaSOS, setNullLayers() or an error.
		if (_MarkersPosicionSOS == null || _MarkersPosicionSOS.size() == 0)	
		{
			ServiciosController posicionSOS = new ServiciosController(_Context,UrlServicios.POSICION_SOS);
			posicionSOS.setProgressDialogVisible(false);
	
			posicionSOS.setListenerResult(	
					new IListenerResult() {
						@Override
						public void onProcessFinish(String p_Response) {
	
							JSONArray jsonCoordinates;
							JSONArray oFeatures;
							JSONObject oProperties;
	
							PropGeoPoint puntoSOS;
	
							double aLatitud = 0;
							double aLongitud = 0;
	
							try {
	
								JSONObject json = new JSONObject(p_Response);
								oFeatures = json.getJSONArray("features");
								
								
								// Old SOS markers come off before the answer is read, so an empty
								// features array clears them.
								removePosicionSOS();
								
								if (oFeatures.length() > 0)
								{
	
									oProperties = oFeatures.getJSONObject(0).getJSONObject("properties");
									//Recupera las coordenadas de la figura: 
									jsonCoordinates = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
	
										if (jsonCoordinates.length() > 0)
										{	
	
											//Toma el primer punto de la figura
											jsonCoordinates = jsonCoordinates.getJSONArray(0);
	
											//Al tratarse de un punto goemetrico tomara el [0] como la longitud y [1] la latitud
											aLatitud = jsonCoordinates.getDouble(1);
											aLongitud = jsonCoordinates.getDouble(0);
	
	
											puntoSOS = new PropGeoPoint(aLatitud, aLongitud);
											// _id is required. Without it the JSONException is
											// caught below and no SOS marker is drawn.
											puntoSOS.setId(oProperties.getInt("_id"));
	
											
											ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();
											listGeoPoint.add(puntoSOS);										
	
											removePosicionSOS();
											
											setPuntos(
													listGeoPoint, 
													R.drawable.sos_position, 
													TipoOverLayMapa.POSICION_SOS, 
													new PuntoListener() {}
											);
											
											
											
											// The route starts from _PointMyPosicion, so no route
											// is requested while the own position is unknown.
											if (p_DibujaRuta)
												dibujaRutaSOS(aLatitud, aLongitud);	
									}
								}	
	
							} catch (JSONException e) 
							{
								e.printStackTrace();
							}				
	
						}
					});
			posicionSOS.setListenerResultMensajeError(new IListenerResultMensajeError()
			{
				@Override
				public void onError(String p_MensajeError) 
				{	
					
					removePosicionSOS();
					// An empty map lets the next call request the SOS position again.
					_MarkersPosicionSOS = new HashMap<Marker, PropGeoPoint>();
				}
			});
	
			posicionSOS.execute(p_IdAuxilio);			
		}	
		
    }
    
    /**
     * Requests a route from the current position to the given point and draws it as a red line of
     * width 9, replacing any SOS route already shown. The request sends the origin latitude and
     * longitude, then the destination latitude and longitude.
     */
    public void dibujaRutaSOS(double p_Latitud, double p_Longitud)
    {
    	ServiciosController rutaSOS = new ServiciosController(_Context,UrlServicios.RUTA_SOS);
    	rutaSOS.setProgressDialogVisible(false);
    	
    	
    	rutaSOS.setListenerResult(
    			new IListenerResult() {
    				@Override
    				public void onProcessFinish(String p_Response) {
    					
    					JSONArray oFeatures;
    					JSONArray jsonCoordinates;
    					JSONArray jsonPoint;
    					
    					double lat = 0;
    					double lon = 0;
    					
    					
    					try {
    						
    						JSONObject json = new JSONObject(p_Response);
    						oFeatures = json.getJSONArray("features");
    						
    						// The old line comes off before the answer is read, so an empty answer
    						// leaves no SOS route on the map.
    						if (_LayerRutaSOS != null)
    							_LayerRutaSOS.remove();
    						
    						if (oFeatures.length() > 0)
    						{

    							//Recupera las coordenadas de la figura: 
    							jsonCoordinates = oFeatures.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
    							
    							
    							if (jsonCoordinates.length() > 0)
    							{
    								ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();
    								
    								for(int i = 0; i< jsonCoordinates.length(); i++)
    								{		
    									//Recupera las lineas como arreglo de puntos
    									jsonPoint = jsonCoordinates.getJSONArray(i);				
    									
    									//Al tratarse de un punto goemetrico tomara el [0] como la longitud y [1] la latitud
    									lat = jsonPoint.getDouble(1);
    									lon = jsonPoint.getDouble(0);	
    									
    									listGeoPoint.add(new PropGeoPoint(lat, lon));
    								}
    								
    								setRutas(listGeoPoint, Color.RED, 9, TipoOverLayMapa.RUTA_SOS);
    							}
    						}	
    						
    					} catch (JSONException e) 
    					{
    						e.printStackTrace();
    					}				
    					
    				}
    			});
    	
    	if (_PointMyPosicion != null)
    		rutaSOS.execute(
    				_PointMyPosicion.latitude,
    				_PointMyPosicion.longitude,
    				p_Latitud,
    				p_Longitud);
    }
	 
    /**
     * Takes the SOS marker and the SOS route off the map and resets both, so a later SOS starts
     * from nothing.
     */
    public void CancelaSOS()
    {
		removePosicionSOS();

		if (_LayerRutaSOS != null)
			_LayerRutaSOS.remove();
		// Empty here lets the next dibujaPosicionSOS send its request, and a marker tap still finds
		// the map.
		_MarkersPosicionSOS = new HashMap<Marker, PropGeoPoint>();
		_LayerRutaSOS = null;
	}
	
	//Elimina todas las capas del mapa
	public void clear(){
		// Removes every marker and line from the map but leaves the tracking maps and route fields
		// untouched. dibuja methods that check those fields still treat their layers as drawn
		// until setNullLayers() runs.
		googleMap.clear();
	}
	
	public boolean getFijo() 
	{
		return _Fixed;
	}
	public void setFijo(boolean p_Fixed) 
	{
		this._Fixed = p_Fixed;
	}

	public void setZoom(int p_Zoom){
		
		// Sets the zoom at once, without animation; iZoom follows once the camera is idle.
		googleMap.moveCamera(CameraUpdateFactory.zoomTo(p_Zoom));
	}	
	
	public void setIListenerMapa(IListenerMapa p_IListenerMapa)
	{
		_IListenerMapa = p_IListenerMapa;
	}

	
	/**
	 * Returns the id of the closest tracked taxi (smallest distance). Returns 0 when no taxi is
	 * tracked.
	 */
	public int getTaxistaCernano()
	{
		int IdTaxista = 0;
		
		if (_MarkersTaxisCercanos != null)
			if (_MarkersTaxisCercanos.size() > 0)
			{
				// The strict comparison keeps the first of equal distances in HashMap iteration
				// order, which is unspecified. E.g. distances 300, 120 and 80 give the id that
				// goes with 80. A taxi whose Distancia was missing holds 0 and so wins.
				int distancia = Integer.MAX_VALUE;
				for (Map.Entry<Marker, PropGeoPoint> entry : _MarkersTaxisCercanos.entrySet())
					if (entry.getValue().getDistancia() < distancia) {
						distancia = entry.getValue().getDistancia();
						IdTaxista = entry.getValue().getId();
					}
			}
		
			return IdTaxista;
	}
	
	// METODOS PRIVADOS ------------------------------------------------------------------------------------------------------
	
    private void setPuntos(
    		ArrayList<PropGeoPoint> p_GeoPoints, 
    		int p_Recurso, 
    		TipoOverLayMapa p_TipoOverLayMapa,
    		PuntoListener p_PuntoListener) 
    {
    	
    	Marker marker;
		
    	
    	// Adds one marker per point, using drawable p_Recurso, and records each marker in the map
    	// for p_TipoOverLayMapa. Each case first swaps in a new empty map, so callers must remove
    	// the old markers beforehand. Route types and any other value reach default and draw
    	// nothing.
    	switch (p_TipoOverLayMapa) {
		case TAXIS_CERCANOS:
			_MarkersTaxisCercanos = new HashMap<Marker, PropGeoPoint>();
			
				for (int i=0; i<p_GeoPoints.size(); i++)
				{
					marker = googleMap.addMarker(new MarkerOptions()
						.position(new LatLng(p_GeoPoints.get(i).aLatitud, p_GeoPoints.get(i).aLongitud)) 
						.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(_Context.getResources(), p_Recurso))));
					_MarkersTaxisCercanos.put(marker, p_GeoPoints.get(i));
				}
				
			break;
		case POSICION_PASAJERO:
			_MarkersPosicionPasajero = new HashMap<Marker, PropGeoPoint>();
			
			for (int i=0; i<p_GeoPoints.size(); i++)
			{
				marker = googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(p_GeoPoints.get(i).aLatitud, p_GeoPoints.get(i).aLongitud)) 
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(_Context.getResources(), p_Recurso))));
				_MarkersPosicionPasajero.put(marker, p_GeoPoints.get(i));
			}
				
			
			
			break;
		case POSICION_SOS:
			_MarkersPosicionSOS = new HashMap<Marker, PropGeoPoint>();
			
			for (int i=0; i<p_GeoPoints.size(); i++)
			{
				marker = googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(p_GeoPoints.get(i).aLatitud, p_GeoPoints.get(i).aLongitud)) 
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(_Context.getResources(), p_Recurso))));
				_MarkersPosicionSOS.put(marker, p_GeoPoints.get(i));
			}
			
			break;
			
		case POSICION_SERVICIO_TAXI_ESPERA:
			_MarkersPosicionServicioTaxiEspera = new HashMap<Marker, PropGeoPoint>();
			
			for (int i=0; i<p_GeoPoints.size(); i++)
			{
				marker = googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(p_GeoPoints.get(i).aLatitud, p_GeoPoints.get(i).aLongitud)) 
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(_Context.getResources(), p_Recurso))));
				_MarkersPosicionServicioTaxiEspera.put(marker, p_GeoPoints.get(i));
				
			}
			break;
		case MI_UBICACION:
			_MarkersMiUbicacion = new HashMap<Marker, PropGeoPoint>();
			
			for (int i=0; i<p_GeoPoints.size(); i++){
				
				marker = googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(p_GeoPoints.get(i).aLatitud, p_GeoPoints.get(i).aLongitud)) 
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(_Context.getResources(), p_Recurso))));
				
				// For the own position the camera also moves to the point, keeping the current
				// zoom.
				CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(p_GeoPoints.get(i).aLatitud, p_GeoPoints.get(i).aLongitud)).zoom(iZoom).build();
	            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				_MarkersMiUbicacion.put(marker, p_GeoPoints.get(i));
				
			}
			
			break;
		case POSICION_SERVICIO_TAXI_ABORDO:
			_MarkersPosicionServicioTaxiAbordo = new HashMap<Marker, PropGeoPoint>();
			
			for (int i=0; i<p_GeoPoints.size(); i++){
				marker = googleMap.addMarker(new MarkerOptions()
					.position(new LatLng(p_GeoPoints.get(i).aLatitud, p_GeoPoints.get(i).aLongitud)) 
					.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(_Context.getResources(), p_Recurso))));
				
				_MarkersPosicionServicioTaxiAbordo.put(marker, p_GeoPoints.get(i));
			}
    		
			break;
		default:
			break;
		}
    	
    	

    }
    
	
	/**
	 * Joins the points in list order into one polyline of the given width and color. The result is
	 * stored in the route field for p_TipoOverLayMapa so that later calls can test or remove it;
	 * any other type adds no line.
	 */
	private void setRutas(
			ArrayList<PropGeoPoint> p_GeoPoints, 
			int p_Color, 
			int p_Width,
			TipoOverLayMapa p_TipoOverLayMapa) 
    {
		
		PolylineOptions ruta = new PolylineOptions().width(p_Width).color(p_Color);

		for (int i=0; i<p_GeoPoints.size(); i++){
			ruta.add(new LatLng(p_GeoPoints.get(i).aLatitud, p_GeoPoints.get(i).aLongitud));
		}
		
		switch (p_TipoOverLayMapa) {
		case RUTA_PROPUESTA:
			_LayerRutaPropuesta = googleMap.addPolyline(ruta);
			break;
		case RUTA_SOS:
			_LayerRutaSOS = googleMap.addPolyline(ruta);
			break;
		case RUTA_SERVICIO_TAXI_ESPERA:
			_LayerRutaServicioTaxiEspera = googleMap.addPolyline(ruta);
			break;
		case RUTA_SERVICIO_TAXI_ABORDO:
			_LayerRutaServicioTaxiAbordo = googleMap.addPolyline(ruta);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Redraws the own-position marker at _PointMyPosicion, which must not be null. The old marker
	 * is removed first because setPuntos replaces its map.
	 */
	private void setPointMiPosicion(int p_ResorceImage)
	{
		ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();
		listGeoPoint.add(new PropGeoPoint(
				_PointMyPosicion.latitude, 
				_PointMyPosicion.longitude) );

		removeMiUbicacion();
		
		setPuntos(listGeoPoint, 
				p_ResorceImage, 
				TipoOverLayMapa.MI_UBICACION, 
				new PuntoListener() {});
		
	}
	

	/**
	 * Fetches the route and the assigned taxi for service p_IdServicio and draws the route with
	 * width 11 in p_ColorRuta. The status decides which route field receives the line and, for a
	 * passenger, which taxi marker layer and icon are used.
	 */
	private void setRutaServicio(
			int p_IdServicio, 
			final StatusServicio p_StatusServicio,
			final int p_ColorRuta) 
	{
		//Elimina las capas de servicio por si hubieran sido configuradas
		setNullLayers(p_StatusServicio);
		
		ServiciosController rutaServicio = new ServiciosController(_Context,UrlServicios.RUTA_SERVICIO);
		rutaServicio.setProgressDialogVisible(false);

		rutaServicio.setListenerResult(	
				new IListenerResult() {
					@Override
					public void onProcessFinish(String p_Response) {

						JSONArray oFeatureCollection;
						JSONArray oRuta;
						JSONArray oPoint;
						JSONArray jsonPointActual;
						JSONObject oTaxista;
						
						GeoPoint actual;
						PropGeoPoint geopoint;
						
						double lat = 0;
						double lon = 0;

						try {

							JSONObject json = new JSONObject(p_Response);
							oFeatureCollection = json.getJSONArray("features");
							
							// The answer must hold at least two features, the route first and the
							// taxi second. With only one, getJSONObject(1) throws, and the catch
							// below leaves nothing drawn, route included.
							if (oFeatureCollection.length() > 0)
							{
	
								//Recupera los puntos de la ruta del servicio
								oRuta = oFeatureCollection.getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
								
								//Recupera las coordenadas actuales del taxi
								jsonPointActual = oFeatureCollection.getJSONObject(1).getJSONObject("geometry").getJSONArray("coordinates");
								
								//Al tratarse de un punto goemetrico tomara el [0] como la longitud y [1] la latitud
								actual = new GeoPoint(
										jsonPointActual.getDouble(1),
										jsonPointActual.getDouble(0));								
								
								if (oRuta.length() > 0)
								{
									ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();
									
									for(int i = 0; i< oRuta.length(); i++)
									{		
										//Recupera las lineas como arreglo de puntos
										oPoint = oRuta.getJSONArray(i);				
										
										//Al tratarse de un punto goemetrico tomara el [0] como la longitud y [1] la latitud
										lat = oPoint.getDouble(1);
										lon = oPoint.getDouble(0);	
										
										listGeoPoint.add(new PropGeoPoint(lat, lon));
									}

									if (p_StatusServicio == StatusServicio.EN_ESPERA)
										setRutas(listGeoPoint, p_ColorRuta, 11, TipoOverLayMapa.RUTA_SERVICIO_TAXI_ESPERA);
									else		
										setRutas(listGeoPoint, p_ColorRuta, 11, TipoOverLayMapa.RUTA_SERVICIO_TAXI_ABORDO);
								}
																
								//Recupera las propiedades del taxi asignado
								oTaxista = oFeatureCollection.getJSONObject(1).getJSONObject("properties");
								
								// The taxi position passes through an osmdroid GeoPoint only to
								// carry its latitude and longitude into PropGeoPoint.
								geopoint = new PropGeoPoint(actual.getLatitude(), actual.getLongitude());
								geopoint.setId(oTaxista.getInt("_id"));							
								
								//Lo agrega al mapa solo si es un Usuario Pasajero
								if (_TipoUsurio == TipoUsuario.Pasajero)
								{	

									try 
									{
										geopoint.setDistancia((int) oTaxista.getDouble("Distancia"));
									}
									catch (JSONException e) 
									{
									}
									
									int image;
									
									if (p_StatusServicio == StatusServicio.EN_ESPERA)
									{
										// The taxi marker is added only while none is tracked, so
										// repeated calls do not stack markers and the one already
										// drawn is not moved.
										if (_MarkersPosicionServicioTaxiEspera.size() == 0)
										{
											ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();
											listGeoPoint.add(geopoint);
											
											image = R.drawable.taxi_position;
											
											setPuntos(listGeoPoint, 
											image, 
											TipoOverLayMapa.POSICION_SERVICIO_TAXI_ESPERA, 
											new PuntoListener() {});
										}
									}
									else
									{
										if (_MarkersPosicionServicioTaxiAbordo.size() == 0)
										{
											ArrayList<PropGeoPoint> listGeoPoint = new ArrayList<PropGeoPoint>();
											listGeoPoint.add(geopoint);
											
											image = R.drawable.servicio_position;
											
											setPuntos(listGeoPoint, 
											image, 
											TipoOverLayMapa.POSICION_SERVICIO_TAXI_ABORDO, 
											new PuntoListener() {});
										}
									}		
								}
							}	

						} catch (JSONException e) 
						{
							e.printStackTrace();
						}				

					}
				});
		
		rutaServicio.setListenerResultMensajeError(new IListenerResultMensajeError()
		{
			@Override
			public void onError(String p_MensajeError) {			
				// On failure, the waiting case drops both the route and the taxi marker, while the
				// on-board case drops only the route.
				if (p_StatusServicio == StatusServicio.EN_ESPERA)
				{
					if (_LayerRutaServicioTaxiEspera != null)
						_LayerRutaServicioTaxiEspera.remove();
					removePosicionServicioTaxiEspera();
					_LayerRutaServicioTaxiEspera = null;
					_MarkersPosicionServicioTaxiEspera = new HashMap<Marker, PropGeoPoint>();
				}
				else
				{
					if (_LayerRutaServicioTaxiAbordo != null)
						_LayerRutaServicioTaxiAbordo.remove();
					_LayerRutaServicioTaxiAbordo = null;
				}

			}
		});


		rutaServicio.execute(p_IdServicio);	
	}
	
	/**
	 * Forwards the tapped taxi's id, distance and status to the listener, if one is set.
	 */
	private void showInfoTaxista(int p_IdTaxista, int p_Distancia, StatusInfoTaxista p_StatusInfoTaxista)
	{
		if (_IListenerMapa != null)
			_IListenerMapa.onSelectTaxi(p_IdTaxista, p_Distancia, p_StatusInfoTaxista);
	}

	private void showInfoPasajero(String p_Properties, TipoDestino p_TipoDestino)
	{
		if (_IListenerMapa != null)
			_IListenerMapa.onSelectPasajero(p_Properties, p_TipoDestino);
	}
	
	/**
	 * Resets tracking for the layers that do not belong to the given stage, so their dibuja
	 * methods request again. E.g. EN_ESPERA drops the nearby taxis and the on-board data but keeps
	 * the passenger, the waiting route and the proposed route.
	 */
	private void setNullLayers(StatusServicio p_StatusServicio)
	{
		// Only the references are replaced here, except that the nearby taxis' markers are removed
		// first. Other markers and polylines already on the map stay visible, because nothing
		// calls remove() on them.
		switch (p_StatusServicio) {
		case EN_SOLICITAR:
			
			_MarkersPosicionServicioTaxiEspera = new HashMap<Marker, PropGeoPoint>();
			_LayerRutaServicioTaxiEspera = null;
			
			_MarkersPosicionPasajero = new HashMap<Marker, PropGeoPoint>();
			_LayerRutaPropuesta = null;
			
			_MarkersPosicionServicioTaxiAbordo = new HashMap<Marker, PropGeoPoint>();
			_LayerRutaServicioTaxiAbordo = null;
			
			break;
		case EN_ESPERA:
			
			removeTaxisCercanos();
			_MarkersTaxisCercanos = new HashMap<Marker, PropGeoPoint>();
			
			_MarkersPosicionServicioTaxiAbordo = new HashMap<Marker, PropGeoPoint>();
			_LayerRutaServicioTaxiAbordo = null;
			
			break;
		case EN_SERVICIO:
			
			removeTaxisCercanos();
			_MarkersTaxisCercanos = new HashMap<Marker, PropGeoPoint>();
			
			_MarkersPosicionServicioTaxiEspera = new HashMap<Marker, PropGeoPoint>();
			_LayerRutaServicioTaxiEspera = null;
			
			_MarkersPosicionPasajero = new HashMap<Marker, PropGeoPoint>();
			_LayerRutaPropuesta = null;
			
			break;
		default:
			break;
		}
	}

	/**
	 * Resets every tracking map and route reference, including SOS to an empty map, so the next
	 * dibujaPosicionSOS requests the SOS position again.
	 */
	public void setNullLayers()
	{	
		// Nothing is taken off the map here; pair this with clear() to erase what is shown as
		// well.
		_MarkersMiUbicacion = new HashMap<Marker, PropGeoPoint>();
		
		_MarkersTaxisCercanos = new HashMap<Marker, PropGeoPoint>();
		
		_MarkersPosicionServicioTaxiEspera = new HashMap<Marker, PropGeoPoint>();
		_LayerRutaServicioTaxiEspera = null;
		
		_MarkersPosicionPasajero = new HashMap<Marker, PropGeoPoint>();
		_LayerRutaPropuesta = null;
		
		_MarkersPosicionServicioTaxiAbordo = new HashMap<Marker, PropGeoPoint>();
		_LayerRutaServicioTaxiAbordo = null;
		
		_MarkersPosicionSOS = new HashMap<Marker, PropGeoPoint>();
		_LayerRutaSOS = null;
	}
	
	/**
	 * Takes the tracked markers off the map but leaves them in the map object; setPuntos or a
	 * reset replaces that map afterwards.
	 */
	private void removeMiUbicacion()
	{
		//Eliminar marcadores
		if (_MarkersMiUbicacion.size() > 0)
			for (Map.Entry<Marker, PropGeoPoint> entry: _MarkersMiUbicacion.entrySet())
			{
				Marker marker = entry.getKey();
				marker.remove();
			}
	}
	
	private void removeTaxisCercanos()
	{
		//Eliminar marcadores
		if (_MarkersTaxisCercanos.size() > 0)
			for (Map.Entry<Marker, PropGeoPoint> entry: _MarkersTaxisCercanos.entrySet())
			{
				Marker marker = entry.getKey();
				marker.remove();
			}
	}
	
	/**
	 * Unlike the other remove methods, this one also accepts a null SOS map.
	 */
	private void removePosicionSOS()
	{
		//Eliminar marcadores
		if (_MarkersPosicionSOS != null && _MarkersPosicionSOS.size() > 0)
			for (Map.Entry<Marker, PropGeoPoint> entry: _MarkersPosicionSOS.entrySet())
			{
				Marker marker = entry.getKey();
				marker.remove();
			}
	}
	
	private void removePosicionServicioTaxiEspera()
	{
		//Eliminar marcadores
		if (_MarkersPosicionServicioTaxiEspera.size() > 0)
			for (Map.Entry<Marker, PropGeoPoint> entry: _MarkersPosicionServicioTaxiEspera.entrySet())
			{
				Marker marker = entry.getKey();
				marker.remove();
			}
	}
	
	private void removePosicionPasajero()
	{
		//Eliminar marcadores
		if (_MarkersPosicionPasajero.size() > 0)
			for (Map.Entry<Marker, PropGeoPoint> entry: _MarkersPosicionPasajero.entrySet())
			{
				Marker marker = entry.getKey();
				marker.remove();
			}
	}
	
	
	/**
	 * Probes the nearby-taxi, passenger, SOS and waiting-taxi maps in that order. A null marker,
	 * or one found in none of them, gives MI_UBICACION, which the tap handler ignores.
	 */
	private TipoOverLayMapa getTipoMarkerMap(Marker marker)
	{
		TipoOverLayMapa TypeMarker = TipoOverLayMapa.MI_UBICACION;
		
		if (marker != null)
		{
			PropGeoPoint point = _MarkersTaxisCercanos.get(marker);
			
			if (point != null) 
				return TipoOverLayMapa.TAXIS_CERCANOS;
			else 
			{
				point = _MarkersPosicionPasajero.get(marker);
				
													
				if (point != null)
					return TipoOverLayMapa.POSICION_PASAJERO;
				
				else 
				{
					point = _MarkersPosicionSOS.get(marker);
					
					if (point != null)
						return TipoOverLayMapa.POSICION_SOS;
					else
					{
						point = _MarkersPosicionServicioTaxiEspera.get(marker);
						
						if (point != null)
							return TipoOverLayMapa.POSICION_SERVICIO_TAXI_ESPERA;
					}
				}
				
			}
		}
		
		return TypeMarker;
	}
	
	/**
	 * Shows a fixed toast and returns false, so the map keeps its default tap behaviour.
	 */
	private class PuntoListener implements GoogleMap.OnMarkerClickListener
	{
		@Override
		public boolean onMarkerClick(Marker marker) {
			Toast.makeText(_Context, "Se dio click en Marker", Toast.LENGTH_LONG).show();
			return false;
		}  
	}
	
	/**
	 * Data kept per marker or route point. The coordinates are always set; id, distance, status,
	 * properties and destination type are set only by the parsing code of the layer that uses
	 * them, and otherwise stay 0 or null.
	 */
	private  class PropGeoPoint {
				
		private static final long serialVersionUID = 1L;
		private double aLatitud;
		private double aLongitud;
		private int _Id;
		private int _Distancia;
		private StatusInfoTaxista _StatusInfoTaxista;
		private String _Properties;
		private TipoDestino _TipoDestino;
		
		public PropGeoPoint(double aLatitude, double aLongitude) {
		
			this.aLatitud = aLatitude;
			this.aLongitud = aLongitude;
		}
		
		public void setId(int p_Id){
			this._Id = p_Id;
		}
		
		public int getId(){
			return _Id;
		}
		
		public void setDistancia(int p_Distancia){
			this._Distancia = p_Distancia;
		}
		
		public int getDistancia(){
			return _Distancia;
		}
		
		public void setStatusInfoTaxista(StatusInfoTaxista p_StatusInfoTaxista){
			this._StatusInfoTaxista = p_StatusInfoTaxista;
		}
		
		public StatusInfoTaxista getStatusInfoTaxista(){
			return _StatusInfoTaxista;
		}

		public void setProperties(String p_Properties){
			this._Properties = p_Properties;
		}

		public String getProperties(){
			return _Properties;
		}
		
		public void setTipoDestino(TipoDestino tipoDestino){
			this._TipoDestino = tipoDestino;
		}
		
		public TipoDestino getTipoDestino(){
			return _TipoDestino;
		}
	}
	
}
