/*
 * Runs a ride request on a map for either a passenger or a driver, moving through the
 * StatusServicio states EN_SOLICITAR, EN_ESPERA and EN_SERVICIO and showing the buttons and map
 * layers each state and role allows. Every transition goes through setViewServicio, usually right
 * after MapaControllerG is cleared, and the state is also saved in preferences. Server calls go
 * through ServiciosController, with results handled in listener callbacks. Messages to the other
 * party leave as local broadcasts to SocketIOService-emitMSG and arrive as TrackingFragment-*
 * broadcasts, which are only received between onResume and onPause. The state is rebuilt from the
 * server when a validaProviderPosition broadcast arrives, and each incoming numbered message is
 * dispatched by showDialogNotificacion according to state, role and message code.
 */
package com.teltafen.taxiamigogl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.teltafen.taxiamigogl.enumeradores.DialogResult;
import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.Sonidos;
import com.teltafen.taxiamigogl.enumeradores.StatusBanner;
import com.teltafen.taxiamigogl.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigogl.enumeradores.StatusServicio;
import com.teltafen.taxiamigogl.enumeradores.StatusTaxista;
import com.teltafen.taxiamigogl.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigogl.enumeradores.TipoCobro;
import com.teltafen.taxiamigogl.enumeradores.TipoDestino;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerClick;
import com.teltafen.taxiamigogl.interfaces.IListenerDialogResult;
import com.teltafen.taxiamigogl.interfaces.IListenerInfoPasajeroResult;
import com.teltafen.taxiamigogl.interfaces.IListenerInfoTaxistaResult;
import com.teltafen.taxiamigogl.interfaces.IListenerMapa;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.interfaces.IListenerSolicitudServicio;
import com.teltafen.taxiamigogl.interfaces.IListenerStatusBanner;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.servicios.MapaControllerG;
import com.teltafen.taxiamigogl.servicios.PositionService;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.utilerias.Constantes;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so that the GoogleMap requested in onCreateView reaches
 * MapaControllerG through onMapReady.
 */
public class TrackingFragmentMap extends Fragment implements OnMapReadyCallback{

	//global
	private Activity _Activity;
	/**
	 * Plays the notification sounds and shows or hides the cargando progress message used while
	 * waiting for the other party's answer.
	 */
	private Util _Util;
	private UtileriasPreferences _UtileriasPreferences;
	/**
	 * Logged-in user read in onCreateView; validaBloqueoPasajero sends its id rather than the
	 * IMEI.
	 */
	private Usuario _Usuario;
	
	//buttons
	private ImageButton btnSolicitar;
	/**
	 * Visibility of these buttons is decided by setViewServicio for each state and role. btnStatus
	 * is also toggled by the balance flag and by the driver status broadcasts.
	 */
	private ImageButton btnAbordar;
	private ImageButton btnCancelar;
	private ImageButton btnLlegue;
	private ImageButton btnStatus;
	private ImageButton btnInfo;
	
	//Timers
	private Timer tmrConfirmacion;
	/**
	 * With tmrConfirmacion, this is the single 20-second wait for the other party's answer to a
	 * request; stopTimerConfirmacion cancels whichever pair was created last.
	 */
	private TimerTask tskConfirmacion;
	/**
	 * Created by the first OffLine status broadcast and never reset to null, so later OffLine
	 * broadcasts do not schedule the close callback again.
	 */
	private Timer tmrClose;
	
	//Variables
	private TipoUsuario _TipoUsuario = TipoUsuario.None;
	/**
	 * Current stage of the service. setViewServicio and loadStatusServicio change it and also
	 * store it under the "StatusServicio" preference. The broadcast handlers read it to decide
	 * what a message or a position update means.
	 */
	private StatusServicio _StatusServicio = StatusServicio.EN_SOLICITAR;
	/**
	 * Driver availability, written only by setStatusTaxi. A 1010 request is only offered, and only
	 * auto-rejected, while this is LIBRE.
	 */
	private StatusTaxista _StatusTaxista = StatusTaxista.LIBRE;
	/**
	 * Its ordinal goes out with every emitMSG. It is set from the server's "Tipo" in
	 * loadStatusServicio and from "TipoOri" in each incoming notification.
	 */
	private TipoDestino _TipoDestino = TipoDestino.MOVIL;
	/**
	 * Device identifier read from preferences by loadPreference; most server calls key on it.
	 */
	private String _IMEI = "";
	private String _Referencia = "";
	private String _Direccion = "";
	/**
	 * Passenger properties reported by the map controller, which btnInfo shows on the driver side.
	 * Cleared when entering EN_SOLICITAR or EN_SERVICIO; while it is empty, showDialogPasajero
	 * shows a notice instead.
	 */
	private String _PasajeroInfo = "";
	private String _NombreUsuario = "";
	/**
	 * Raw "extras" value from the latest notification, forwarded unchanged by every emitMSG.
	 */
	private String _Extras = "";
	/**
	 * Id of the other party: the driver for a passenger, the passenger for a driver. It is set by
	 * loadStatusServicio, by confirmarServicio and by the "idOri" of every notification that is
	 * not ignored, and emitMSG sends it as nDestino.
	 */
	private int _nIdDestino = 0;
	/**
	 * Current service id, 0 when there is none; crearServicio only accepts server ids above 1.
	 */
	private int _nIdServicio = 0;
	/**
	 * Set when an SOS dialog is accepted and cleared by showDialogCancelaSOS. While _bEnSOS is
	 * true, setViewServicio redraws the SOS position after every transition.
	 */
	private int _nIdSOS = 0;
	/**
	 * Proximity flags for one service: _bUnidadCerca means the near stage was reached, and
	 * _bUnidadEnUbica the at-location stage. Both are reset on EN_SOLICITAR and EN_SERVICIO, and
	 * they keep each 1041 and 1042 message and each in-location update from repeating.
	 */
	private boolean _bUnidadCerca = false;
	private boolean _bUnidadEnUbica = false;
	private boolean _bEnSOS = false;
	/**
	 * Result of the driver balance check; false hides btnStatus, and showDialogSaldoTaxista then
	 * calls LOGOFF_APP.
	 */
	private boolean _bValidacionSaldo = true;
	/**
	 * Result of the passenger block check; false hides btnSolicitar and disables requesting from
	 * the driver info dialog.
	 */
	private boolean _bValidacionBloqueo = true;
	/**
	 * Requested fixed-map setting, reapplied on EN_SOLICITAR. EN_ESPERA and EN_SERVICIO force the
	 * map unfixed without changing this value.
	 */
	private boolean _bMapaFijo = false;
	
	//Components
	private MapaControllerG _MapaController;
	
	//Listeners
	private IListenerStatusBanner _ListenerStatusBanner;
	/**
	 * Invoked 10 seconds after the first OffLine status broadcast.
	 */
	private IListenerClick _IListenerClick;
	
	//Region mapa controller
	MapView _MapView;
    /**
     * Builds the view, loads the user, creates the map controller and wires every button. The
     * service state itself is restored later, when the validaProviderPosition broadcast triggers
     * loadStatusServicio.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tracking_map, container, false);
        
        _Activity = getActivity();
        _Util = new Util(_Activity);
        _UtileriasPreferences = new UtileriasPreferences(_Activity);
        _Usuario = _UtileriasPreferences.ObtieneUsuarioLogin();
        
        // The role is None only on the first creation of this fragment instance, so a re-created
        // view keeps the role already read.
        if (_TipoUsuario == TipoUsuario.None)
        	loadPreference();
        
        // The controller is built with the role, which is why loadPreference must run before this
        // line.
        _MapaController = new MapaControllerG(_Activity, _TipoUsuario);
        
        _MapView = (MapView) rootView.findViewById(R.id.mapgoogle);
        // The MapView needs each lifecycle event forwarded: onCreate here, and onResume, onPause,
        // onDestroy and onLowMemory in the overrides below.
        _MapView.onCreate(savedInstanceState);
        _MapView.getMapAsync(this);
       
        // Map taps and passenger loading come back through this listener. Selecting a taxi or a
        // passenger opens the same dialogs that btnInfo uses.
        _MapaController.setIListenerMapa(new IListenerMapa() {
			
			@Override
			public void onSelectTaxi(int p_IdTaxista, int p_Distancia, StatusInfoTaxista p_StatusInfoTaxista) {
				showDialogTaxista(p_IdTaxista, p_Distancia, p_StatusInfoTaxista);
			}
			
			@Override
			public void onSelectPasajero(String p_Properties, TipoDestino p_TipoDestino) {
				showDialogPasajero(p_Properties, p_TipoDestino);
			}
			
			@Override
			public void onPasajeroLoaded(String p_Properties) {
				_PasajeroInfo = p_Properties;
			}
			
			@Override
			public void onCancelarSOS() {
				showDialogCancelaSOS();
			}
		});
        
        btnSolicitar = (ImageButton) rootView.findViewById(R.id.imgBtnSolicitar);
        btnAbordar = (ImageButton) rootView.findViewById(R.id.imgBtnAbordar);
        btnCancelar = (ImageButton) rootView.findViewById(R.id.imgBtnCancelar);
        btnLlegue = (ImageButton) rootView.findViewById(R.id.imgBtnLlegue);
        btnStatus = (ImageButton) rootView.findViewById(R.id.imgBtnStatus);
        btnInfo = (ImageButton) rootView.findViewById(R.id.imgBtnInfo);
        
        btnSolicitar.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int nTaxistaCercano;
				// A positive id is the nearest available taxi; zero or less means there is none,
				// and only a toast is shown.
				nTaxistaCercano = _MapaController.getTaxistaCernano();
				
				if (nTaxistaCercano > 0)
					showDialogReferencia(nTaxistaCercano);
				else
					Toast.makeText(_Activity, "No hay unidades disponibles", Toast.LENGTH_SHORT).show();
			}
		});
        
        btnAbordar.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Marks the boarding. On success the other party gets 1032 from a passenger or
				// 1034 from a driver, which the other side's EN_ESPERA handler turns into
				// EN_SERVICIO. This side then switches to EN_SERVICIO without server validation.
				ServiciosController oAbordarServicio = new ServiciosController(_Activity, UrlServicios.ACTUALIZA_FECHA_ABORDO, RequestMethod.POST);
				oAbordarServicio.setProgressDialogVisible(true);
				oAbordarServicio.setListenerResult(new IListenerResult() {
					
					@Override
					public void onProcessFinish(String result) {
						emitMSG(((_TipoUsuario == TipoUsuario.Pasajero) ? 1032 : 1034));
						
						_MapaController.clear();
						_MapaController.setNullLayers();
						setViewServicio(StatusServicio.EN_SERVICIO, false);
					}
				});
				
				List<NameValuePair>params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
				oAbordarServicio.execute(params);
			}
		});
        
        btnCancelar.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancels the current service, sending 1031 from a passenger or 1033 from a
				// driver, the codes the other side handles. A driver then goes through
				// descuentaSaldoTaxista and changeStatusTaxi and ends in EN_SOLICITAR. A passenger
				// returns to EN_SOLICITAR directly, with the block check.
				ServiciosController oCancelaServicio = new ServiciosController(_Activity, UrlServicios.ACTUALIZA_FECHA_CANCELACION, RequestMethod.POST);
				oCancelaServicio.setProgressDialogVisible(true);
				oCancelaServicio.setListenerResult(new IListenerResult() {
					
					@Override
					public void onProcessFinish(String result) {
						emitMSG(((_TipoUsuario == TipoUsuario.Pasajero) ? 1031 : 1033));
						
						if (_TipoUsuario == TipoUsuario.Taxista){
							descuentaSaldoTaxista(true);
						} else {
							_MapaController.clear();
							_MapaController.setNullLayers();
							setViewServicio(StatusServicio.EN_SOLICITAR, true);
						}
					}
				});
				
				List<NameValuePair>params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
				params.add(new BasicNameValuePair("IMEI", _IMEI));
				oCancelaServicio.execute(params);
			}
		});
        
        btnLlegue.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ends the service. Code 1060 reaches the other side, whose EN_SERVICIO handler
				// also calls calificarTaxista, and this side shows its own closing dialog.
				ServiciosController oTerminarServicio = new ServiciosController(_Activity, UrlServicios.ACTUALIZA_FECHA_TERMINO, RequestMethod.POST);
				oTerminarServicio.setProgressDialogVisible(true);
				oTerminarServicio.setListenerResult(new IListenerResult() {
					
					@Override
					public void onProcessFinish(String result) {
						emitMSG(1060);
						calificarTaxista();
					}
				});
				
				List<NameValuePair>params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
				params.add(new BasicNameValuePair("IMEI", _IMEI));
				oTerminarServicio.execute(params);
			}
		});
 
        btnStatus.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles the driver status with a progress dialog and leaves the map as it is,
				// since p_LimpiarMapa is false.
				changeStatusTaxi(true, false);
			}
		});
        
        btnInfo.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_MapaController != null){
					switch (_TipoUsuario) {
						// The driver shows the cached passenger properties. The passenger fetches
						// the assigned driver by _nIdDestino with distance 0 and POR_ABORDAR, a
						// status that never allows a new request from that dialog.
						case Taxista: {
							showDialogPasajero(_PasajeroInfo, _TipoDestino);
						}break;
						case Pasajero: {
							showDialogTaxista(_nIdDestino, 0, StatusInfoTaxista.POR_ABORDAR);
						}break;
						default: break;
					}
				}
			}
		});
        
        return rootView;
    }
       
	@Override
	public void onDestroy() {
		_MapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Starts PositionService again and registers the four receivers on every resume. Anything
		// broadcast to these receivers while the fragment is paused is not received.
		_MapView.onResume();
		super.onResume();
		
		loadServices();

		LocalBroadcastManager.getInstance(_Activity).registerReceiver(listenerMSGBroadcast, new IntentFilter("TrackingFragment-listenerMSG"));
		LocalBroadcastManager.getInstance(_Activity).registerReceiver(setPosicionBroadcast, new IntentFilter("TrackingFragment-setPosicion"));
		LocalBroadcastManager.getInstance(_Activity).registerReceiver(validaProviderPositionBroadcast, new IntentFilter("TrackingFragment-validaProviderPosition"));
		LocalBroadcastManager.getInstance(_Activity).registerReceiver(listenerTaxiEnBase, new IntentFilter("TrackingFragment-TaxiEnBase"));
	}
	
	@Override
	public void onPause() {
		// Unregisters exactly the receivers that onResume registered, so each registration stays
		// paired.
		_MapView.onPause();
		super.onPause();
		
		LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(listenerMSGBroadcast);
		LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(setPosicionBroadcast);
		LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(validaProviderPositionBroadcast);
		LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(listenerTaxiEnBase);
	}
	
	@Override
	public void onLowMemory() {
		_MapView.onLowMemory();
		super.onLowMemory();
	}

	@Override
	public void onMapReady(GoogleMap p_Map) {
		_MapaController.setComponentes(p_Map);
	}
	
	//Additional methods
	public LatLng getPosicionMapa(){
		// crearServicio checks this value for null before sending a request.
		return _MapaController.getMiPosicion();
	}
	
	public void setMapaFijo(boolean p_Fixed){
		// Kept so that EN_SOLICITAR can reapply it after the other states forced the map unfixed.
		_bMapaFijo = p_Fixed;
		_MapaController.setFijo(_bMapaFijo);
	}
	
	public void setStatusSaldoTaxista(boolean p_Status){
		// The flag is always stored, but the button only changes while in EN_SOLICITAR. In other
		// states the flag takes effect on the next "4" or "1" status broadcast.
		_bValidacionSaldo = p_Status;
		
		if (_StatusServicio == StatusServicio.EN_SOLICITAR){
			if(_bValidacionSaldo){
				btnStatus.setVisibility(View.VISIBLE);
			} else {
				btnStatus.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public void setListenerStatusBanner(IListenerStatusBanner p_IListenerStatusBanner){
		_ListenerStatusBanner = p_IListenerStatusBanner;
	}
	
	public void setListenerClick(IListenerClick p_IListenerClick){
		_IListenerClick = p_IListenerClick;
	}
	
	//Additional methods
	private void loadServices(){
		// Called on every resume; the service is started through the application context.
		_Activity.getApplicationContext().startService(new Intent(_Activity.getApplicationContext(), PositionService.class));
	}
	
	private void loadPreference(){

		// Reads the IMEI, the user name and the role; the role read here decides every later role
		// branch.
		UtileriasPreferences utileriasPreferences = new UtileriasPreferences(_Activity);
		
		_IMEI = utileriasPreferences.ObtienePreferenceStringByKey(Constantes.KeyIMEI, "");
		Usuario usuario = utileriasPreferences.ObtieneUsuarioLogin();
		_NombreUsuario = usuario.getUsuario();
		_TipoUsuario = usuario.getTipoUsuario();
	}
	
	//ViewController
	private void setViewServicio(StatusServicio p_StatusServicio, boolean p_ValidaOperaciones){
		
		// Stores the state, then sets the buttons and map layers for that state and role. Callers
		// usually clear the controller first. With p_ValidaOperaciones true, entering EN_SOLICITAR
		// asks the server for the passenger block or the driver balance; with false the last
		// stored results are reused.
		_UtileriasPreferences.GuardarPreferencia("StatusServicio", p_StatusServicio.toString());
		_StatusServicio = p_StatusServicio;
		
		switch (p_StatusServicio) {
			case EN_SOLICITAR: {
				// Sends zero coordinates as the position service's destination, dropping the
				// previous service's target.
				SetDestino(0d, 0d);
				_bUnidadCerca = false;
				_bUnidadEnUbica = false;
				_PasajeroInfo = "";
				_MapaController.setFijo(_bMapaFijo);
				
				if (_TipoUsuario == TipoUsuario.Pasajero) {
					if (_ListenerStatusBanner != null)
						_ListenerStatusBanner.onSetTextViewBanner("", StatusBanner.Sin_Servicio);
					
					btnStatus.setVisibility(View.INVISIBLE);
					
					// With validation the request button is set later, in
					// showDialogBolqueoPasajero. If the answer fails the length check in
					// validaBloqueoPasajero, the button keeps its current visibility.
					if (p_ValidaOperaciones){
						validaBloqueoPasajero(new IListenerResult() {
							
							@Override
							public void onProcessFinish(String p_Response) {
								showDialogBolqueoPasajero(p_Response);
							}
						});
					} else {
						// Without validation, the last stored block result decides.
						if (_bValidacionBloqueo)
							btnSolicitar.setVisibility(View.VISIBLE);
						else
							btnSolicitar.setVisibility(View.INVISIBLE);
					}
					// Only the passenger side draws the nearby taxis.
					_MapaController.dibujaTaxisCercanos();
				}else{
					// A driver never requests a service; btnStatus is left to the balance and
					// status handlers.
					btnSolicitar.setVisibility(View.INVISIBLE);
					
					if (p_ValidaOperaciones){
						validaSaldoTaxista(new IListenerResult() {
							
							@Override
							public void onProcessFinish(String p_Response) {
								try {
									JSONObject saldoTaxista = new JSONObject(p_Response);
									int saldo = saldoTaxista.getInt("Balance");
									// TipoCobro is picked by ordinal, so the server value must be
									// a valid index into TipoCobro.values().
									TipoCobro tipoCobro = TipoCobro.values()[saldoTaxista.getInt("TipoCobro")];
									
									showDialogSaldoTaxista(saldo, tipoCobro);
								} catch (JSONException ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				}
				
				btnCancelar.setVisibility(View.INVISIBLE);
				btnAbordar.setVisibility(View.INVISIBLE);
				btnLlegue.setVisibility(View.INVISIBLE);
				btnInfo.setVisibility(View.INVISIBLE);
				
				_MapaController.dibujaMiPosicion(R.drawable.my_position, p_StatusServicio);
				_MapaController.setCenter();
			} break;
			case EN_ESPERA: {
				_MapaController.setFijo(false);
				
				btnSolicitar.setVisibility(View.INVISIBLE);
				btnLlegue.setVisibility(View.INVISIBLE);
				btnStatus.setVisibility(View.INVISIBLE);
				btnInfo.setVisibility(View.VISIBLE);
				// Cancel and info stay available throughout the wait; boarding only appears once
				// the unit is flagged as near.
				btnCancelar.setVisibility(View.VISIBLE);
				
				if (_bUnidadCerca){
					btnAbordar.setVisibility(View.VISIBLE);
				} else {
					btnAbordar.setVisibility(View.INVISIBLE);
				}
				
				if (_TipoUsuario == TipoUsuario.Pasajero){
					if (_ListenerStatusBanner != null)
							_ListenerStatusBanner.onSetTextViewBanner("", StatusBanner.Buscando_Pasajero);
					
					// The passenger passes 0 and its own IMEI to dibujaRutaPropuesta; the driver
					// passes the passenger id and "0".
					_MapaController.dibujaRutaPropuesta(_nIdServicio, 0, _IMEI);
					_MapaController.dibujaServicioTaxiEspera(_nIdServicio);
					_MapaController.dibujaPosicionPasajero(_nIdServicio, new IListenerResult() {
						
						@Override
						public void onProcessFinish(String p_Response) {
						}
					}, _TipoDestino);
					
				} else {
					
					if (_ListenerStatusBanner != null)
						_ListenerStatusBanner.onSetTextViewBanner("  Buscando al Pasajero", StatusBanner.Buscando_Pasajero);
					
					_MapaController.dibujaRutaPropuesta(_nIdServicio, _nIdDestino, "0");
					_MapaController.dibujaServicioTaxiEspera(_nIdServicio);
					// For the driver, the response is read as a JSON array with longitude at index
					// 0 and latitude at index 1. That point becomes the position service's
					// destination.
					_MapaController.dibujaPosicionPasajero(_nIdServicio, new IListenerResult() {
						
						@Override
						public void onProcessFinish(String p_Response) {
							try {
								JSONArray cordinates = new JSONArray(p_Response);
								SetDestino(cordinates.getDouble(1), cordinates.getDouble(0));
							} catch (JSONException exp) {
								exp.printStackTrace();
							}
						}
					}, _TipoDestino);
					
					_MapaController.dibujaMiPosicion(R.drawable.my_position, p_StatusServicio);
					_MapaController.setCenter();
				}
			} break;
			// After boarding, both parties lose the proximity flags and the cached passenger data,
			// and only the finish button stays visible.
			case EN_SERVICIO: {
				SetDestino(0d, 0d);
				_bUnidadCerca = false;
				_bUnidadEnUbica = false;
				_PasajeroInfo = "";
				_MapaController.setFijo(false);
				
				btnSolicitar.setVisibility(View.INVISIBLE);
				btnCancelar.setVisibility(View.INVISIBLE);
				btnAbordar.setVisibility(View.INVISIBLE);
				btnLlegue.setVisibility(View.VISIBLE);
				btnStatus.setVisibility(View.INVISIBLE);
				btnInfo.setVisibility(View.INVISIBLE);
				
				_MapaController.dibujaServicioTaxiAbordo(_nIdServicio);
				
				// Only the driver's own marker switches to the in-service icon and recentres the
				// map.
				if (_TipoUsuario == TipoUsuario.Taxista){
					_MapaController.dibujaMiPosicion(R.drawable.servicio_position, p_StatusServicio);
					_MapaController.setCenter();
				}
				
				if (_ListenerStatusBanner != null)
					_ListenerStatusBanner.onSetTextViewBanner(" En Servicio", StatusBanner.Con_Pasajero_Abordo);
			} break;
			default: break;
		}
		
		// Redraws the accepted SOS position after each transition while the SOS is active.
		if (_bEnSOS){
			_MapaController.dibujaPosicionSOS(_nIdSOS, true);
		}
	}
	
	private void showDialogSaldoTaxista(int p_Saldo, TipoCobro p_TipoCobro){
		
		// SERVICIOS warns at 5 or below, and any other TipoCobro at 1 or below. For example, a
		// balance of 3 under SERVICIOS shows the warning but keeps the driver enabled. A balance
		// of 0 under either type shows it and clears _bValidacionSaldo. A balance of 3 under
		// another type shows nothing.
		boolean showDialog = (p_TipoCobro == TipoCobro.SERVICIOS) ? p_Saldo <= 5 : p_Saldo <= 1;
		boolean sinSaldo = p_Saldo <= 0;
		
		// Reset on every check, so a recharged balance enables the driver again.
		_bValidacionSaldo = true;
		
		if (showDialog){
			String mensaje = " Su saldo es de: " + p_Saldo + " " + p_TipoCobro.toString() +", \n pase a la central a recargar";
			
			if (sinSaldo){
				_bValidacionSaldo = false;
			}
			
			AlertCustoms alertValidaSaldo = new AlertCustoms(_Activity);
			alertValidaSaldo.setMensaje(mensaje);
			alertValidaSaldo.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
			alertValidaSaldo.show();
			_Util.playSound(Sonidos.CUSTOM);
		}
		
		// With no balance, LOGOFF_APP is called right after the warning.
		if (!_bValidacionSaldo){
			logoffTaxista();
		}
	}
	
	@SuppressLint("DefaultLocale")
	private void showDialogBolqueoPasajero(String p_Response){
		try {
				
			JSONObject bloqueo = new JSONObject(p_Response);
			boolean activo = (bloqueo.getInt("Activo") == 1) ? true : false;
			// Rounds the minutes to a whole number. "%-12.0f" formats without decimals,
			// left-aligned and padded with spaces, and parseDouble ignores the padding, so 89.6
			// becomes 90.0.
			double minutos = Double.parseDouble(String.format("%-12.0f", bloqueo.getDouble("Minutos")));
			// The warning only appears while "Activo" is not 1 and some time is left.
			boolean showDialog = (!activo) && (minutos > 0); 
			
			if (showDialog){
				String tiempo = "";
				int min = (int)minutos;

				// Example: 135 minutes gives "2 hrs, 15 min." and 45 gives "45 min.".
				if (min < 60)
					tiempo = min + " min.";
				else {
					int hrs = min / 60;
					min = min % 60;
					tiempo = hrs + " hrs, " + min + " min.";
				}
				  
				AlertCustoms alertBloqueo = new AlertCustoms(_Activity);
				alertBloqueo.setMensaje("Su cuenta ha sido bloqueda por exceso de cancelaciones.\n\nSer\u00e1 restaurada en " + tiempo);
				alertBloqueo.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
				alertBloqueo.show();
				_Util.playSound(Sonidos.CUSTOM);
			}
			
			// Any block that is shown disables requests. A JSON error leaves the previous flag,
			// and the button below follows that flag.
			_bValidacionBloqueo = (showDialog) ? false : true;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (_bValidacionBloqueo)
			btnSolicitar.setVisibility(View.VISIBLE);
		else
			btnSolicitar.setVisibility(View.INVISIBLE);
	}
	
	//Validation Methods
	private void loadStatusServicio(final double p_Latitud, final double p_Longitud, final boolean p_PositionGps, final boolean p_PositionPref){
		
		// Rebuilds the whole state from the server for this IMEI. An "_id" of 0 means no service.
		// Otherwise Status 0 or 1 gives EN_ESPERA, with 0 also marking the unit as near; 2 gives
		// EN_SERVICIO; any other value keeps the current state. Then a saved notification is
		// replayed, a driver's status is loaded, the position is set and the view is rebuilt with
		// validation.
		ServiciosController validaStatus = new ServiciosController(UrlServicios.VALIDA_STATUS, RequestMethod.POST);
		validaStatus.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String result) {
				try{
					JSONObject oJson = new JSONObject(result);

					if (oJson.getInt("_id") == 0){
						_nIdServicio = 0;
						_StatusServicio = StatusServicio.EN_SOLICITAR;
					}else{
						_nIdServicio = oJson.getInt("_id");
						// TipoDestino is chosen by the ordinal in "Tipo", so that value must be a
						// valid index.
						_TipoDestino = TipoDestino.values()[oJson.getInt("Tipo")];
						
						if (_TipoUsuario == TipoUsuario.Pasajero)
							_nIdDestino = oJson.getInt("idTaxista");
						else
							_nIdDestino = oJson.getInt("idPasajero");
							
						if(oJson.getInt("Status") == 1 || oJson.getInt("Status") == 0){
							_StatusServicio = StatusServicio.EN_ESPERA;
							
							if (oJson.getInt("Status") == 0){
								_bUnidadCerca = true;
							}
						}else if (oJson.getInt("Status") == 2){
							_StatusServicio = StatusServicio.EN_SERVICIO;
						}
					}
					
					_UtileriasPreferences.GuardarPreferencia("StatusServicio", _StatusServicio.toString());
					boolean sonido = true;
					
					String notificationData = _UtileriasPreferences.ObtienePreferenceStringByKey("NotificationData", "");
					
					// A notification saved under "NotificationData" is replayed without sound, and
					// a broadcast asks SocketIOService to clear the saved notifications. The
					// driver status that follows is then also loaded without sound.
					if (notificationData != ""){
						showDialogNotificacion(notificationData, false);
						
						Intent intent = new Intent("SocketIOService-clearNotificacionesBroadcast");
						LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
						sonido = false;
					}
					
					if (_TipoUsuario == TipoUsuario.Taxista)
						loadStatusTaxi(sonido);

					// The position is set before setViewServicio so that the drawing and centring
					// there use it.
					_MapaController.setMiPosicion(new LatLng(p_Latitud, p_Longitud));
					_MapaController.clear();
					_MapaController.setNullLayers();
					setViewServicio(_StatusServicio, true);
					
					// Without a GPS fix the map is set to zoom level 14, and the toast says
					// whether the last stored position was used or none was found.
					if (!p_PositionGps){
						_MapaController.setZoom(14);
						
						if (p_PositionPref)
							Toast.makeText(_Activity, "Se obtuvo la ultima posici\u00f3n registrada, sin embargo no es la correcta", Toast.LENGTH_LONG).show();
						else
							Toast.makeText(_Activity, "No se pudo obtener la posicion correcta", Toast.LENGTH_LONG).show();
					}
					
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		});
		
		List<NameValuePair>paramsTomarStatus = new ArrayList<NameValuePair>();
		paramsTomarStatus.add(new BasicNameValuePair("IMEI", _IMEI));
		validaStatus.execute(paramsTomarStatus);
	}
	
	private void loadStatusTaxi(final boolean p_Sonido){
		
		// A GET with the IMEI. A response of 2 means LIBRE, and any other integer means OCUPADO.
		ServiciosController obtieneStatusTaxi = new ServiciosController(UrlServicios.OBTIENE_STATUS_TAXISTA, RequestMethod.GET);
		obtieneStatusTaxi.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String result) {
				int nStatus = Integer.valueOf(result);
				
				if (nStatus == 2){
					setStatusTaxi(StatusTaxista.LIBRE, p_Sonido);
				}else{
					setStatusTaxi(StatusTaxista.OCUPADO, p_Sonido);
				}
			}
		});
		
		obtieneStatusTaxi.execute(_IMEI);
	}
	
	private void setStatusTaxi(StatusTaxista p_StatusTaxista, boolean p_Sonido){
		// Plays a sound only in EN_SOLICITAR and only when p_Sonido is true, and stores the status
		// under "StatusTaxista". The images are crossed: LIBRE shows btnocupado and OCUPADO shows
		// btnlibre.
		_StatusTaxista = p_StatusTaxista;
		
		if (_StatusTaxista == StatusTaxista.LIBRE){
			btnStatus.setImageResource(R.drawable.btnocupado);
			
			if (_StatusServicio == StatusServicio.EN_SOLICITAR){
				if (p_Sonido) _Util.playSound(Sonidos.LIBRE);
			}
		}else{
			btnStatus.setImageResource(R.drawable.btnlibre);
			
			if (_StatusServicio == StatusServicio.EN_SOLICITAR){
				if (p_Sonido) _Util.playSound(Sonidos.OCUPADO);
			}
		}
		_UtileriasPreferences.GuardarPreferencia("StatusTaxista", _StatusTaxista.toString());
	}
	
	private void validaSaldoTaxista(final IListenerResult p_IListenerResult){
		// Only answers longer than two characters after trimming reach the caller. Null or shorter
		// answers are dropped, and the caller keeps its previous state.
		ServiciosController validaSaldo = new ServiciosController(UrlServicios.SALDO_TAXISTA, RequestMethod.POST);
		validaSaldo.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String p_Response) {
				if ((p_Response != null) && (p_Response != "[]") && (p_Response.trim().length() > 2) && (p_IListenerResult != null)){
					p_IListenerResult.onProcessFinish(p_Response);
				}
			}
		});
		
		List<NameValuePair>params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", _IMEI));
		validaSaldo.execute(params);
	}
	
	private void validaBloqueoPasajero(final IListenerResult p_IListenerResult){
		// Applies the same filter as validaSaldoTaxista, but keyed on the user id.
		ServiciosController validaBloqueo = new ServiciosController(UrlServicios.VALIDA_BLOQUEO_PASAJERO, RequestMethod.POST);
		validaBloqueo.setListenerResult(new IListenerResult() {
			
			@SuppressLint("DefaultLocale")
			@Override
			public void onProcessFinish(String p_Response) {
				if ((p_Response != null) && (p_Response != "[]") && (p_Response.trim().length() > 2) && (p_IListenerResult != null)){
					p_IListenerResult.onProcessFinish(p_Response);
				}
			}
		});
		
		List<NameValuePair>params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("_id", String.valueOf(_Usuario.getId())));
		validaBloqueo.execute(params);
	}
	
	//Tools Methods
	private void descuentaSaldoTaxista(final Boolean p_CambiarStatusTaxista){
		// Runs without a progress dialog. With true it then toggles the driver status and resets
		// to EN_SOLICITAR through changeStatusTaxi. With false, as when a request arrives, it only
		// calls DESCUENTA_SALDO_TAXISTA.
		ServiciosController descuentaSaldo = new ServiciosController(_Activity, UrlServicios.DESCUENTA_SALDO_TAXISTA, RequestMethod.POST);
		descuentaSaldo.setProgressDialogVisible(false);
		descuentaSaldo.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String p_Response) {
				
				if (p_CambiarStatusTaxista){
					changeStatusTaxi(true, true);
				}
			}
		});
		
		List<NameValuePair>params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", _IMEI));
		descuentaSaldo.execute(params);
	}
	
	private void changeStatusTaxi(boolean p_Progress, final boolean p_LimpiarMapa){
		// The server answers with the new status, where 2 means LIBRE. GuardarPosition first asks
		// the position service to store the current position. p_LimpiarMapa then resets the view
		// to EN_SOLICITAR with validation, which is how a cancel or reject returns a driver to the
		// start.
		ServiciosController oCambiaStatus = new ServiciosController(_Activity, UrlServicios.CAMBIO_STATUS, RequestMethod.POST);
		oCambiaStatus.setProgressDialogVisible(p_Progress);
		oCambiaStatus.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String result) {
				GuardarPosition();
				int nStatus = Integer.valueOf(result);
				
				if (nStatus == 2){
					setStatusTaxi(StatusTaxista.LIBRE, true);
				}else{
					setStatusTaxi(StatusTaxista.OCUPADO, true);
				}
				
				if (p_LimpiarMapa) {
					_MapaController.clear();
					_MapaController.setNullLayers();
					setViewServicio(StatusServicio.EN_SOLICITAR, true);
				}
			}
		});
		
		List<NameValuePair>params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", _IMEI));
		oCambiaStatus.execute(params);
	}

	private void crearServicio(){
		// A numeric result above 1 is the new service id. For example, "57" stores 57, sends 1020
		// to the driver and moves to EN_ESPERA. A number of 1 or less shows a retry toast, and a
		// non-numeric result shows the toast saying the driver accepted another service.
		ServiciosController guardaServicio = new ServiciosController(_Activity, UrlServicios.GUARDAR_SERVICIO, RequestMethod.POST);
		guardaServicio.setProgressDialogVisible(true);
		guardaServicio.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String result) {
				boolean isNumeric=false;
			    try
			    {
			        Integer.parseInt(result);
			        isNumeric=true;
			    }
			    catch(Exception e) { }
				
				if(isNumeric){
					if (Integer.parseInt(result) > 1){
						_nIdServicio = Integer.parseInt(result);
						
						emitMSG(1020);
						
						_MapaController.clear();
						_MapaController.setNullLayers();
						setViewServicio(StatusServicio.EN_ESPERA, false);
					}else{
						Toast.makeText(_Activity, "No se pudo generar el servicio, intentelo de nuevo", Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(_Activity, "El conductor acepto otro servicio mientras se esperaba su respuesta", Toast.LENGTH_LONG).show();
				}
			}
		});

		// Nothing is sent without a known position, and the user is asked to retry.
		LatLng geoPoint = _MapaController.getMiPosicion();
		
		if (geoPoint != null){
			List<NameValuePair>params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("IMEIPasajero", _IMEI));
			params.add(new BasicNameValuePair("LatitudOrigenPasajero", String.valueOf(geoPoint.latitude)));
			params.add(new BasicNameValuePair("LongitudOrigenPasajero", String.valueOf(geoPoint.longitude)));
			// _nIdDestino was last set from the "idOri" of the 1011 acceptance that leads to this
			// call.
			params.add(new BasicNameValuePair("idTaxista", String.valueOf(_nIdDestino)));
			params.add(new BasicNameValuePair("Referencia", _Referencia));
			params.add(new BasicNameValuePair("Direccion", _Direccion));
			params.add(new BasicNameValuePair("CampoClave", _NombreUsuario));
			guardaServicio.execute(params);
		}else{
			Toast.makeText(_Activity, "No se pudo obtener el la ubicaci\u00f3n para el servicio, intentelo de nuevo", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void setStatusServicioEnElLugar(){
		// The answer is ignored. setPosicionBroadcast only calls this while _bUnidadCerca is still
		// false and then sets that flag, so it runs once per wait.
		ServiciosController statusServicio = new ServiciosController(UrlServicios.ACTUALIZA_FECHA_EN_LUGAR, RequestMethod.POST);
		statusServicio.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String result) {
			}
		});
		
		List<NameValuePair>params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio)));
		statusServicio.execute(params);
	}
	
	private void logoffTaxista(){
		// Sends Status "0" with the IMEI; both the result and the error are ignored.
		ServiciosController logOff = new ServiciosController(UrlServicios.LOGOFF_APP, RequestMethod.POST);
		logOff.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String p_Response) {
			}
		});
		logOff.setListenerResultMensajeError(new IListenerResultMensajeError() {
			
			@Override
			public void onError(String p_MensajeError) {
			}
		});
		
		List<NameValuePair>params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", _IMEI));
		params.add(new BasicNameValuePair("Status", "0"));
		logOff.execute(params);
	}
	
	private void calificarTaxista(){			
		// The dialog cannot be dismissed without an answer. A passenger answering SI gets the
		// driver dialog with ABORDADO, whose onCalificar sends the rating through
		// enviaCalificacionTaxista; either answer returns to EN_SOLICITAR without checks. A driver
		// returns to EN_SOLICITAR with the balance check.
		AlertCustoms dialogCalificar = new AlertCustoms(_Activity);
		dialogCalificar.setCancelable(false);
		dialogCalificar.setCanceledOnTouchOutside(false);

		if (_TipoUsuario == TipoUsuario.Pasajero){
			
			dialogCalificar.setMensaje("\u00bfDesea calificar al conductor?");
			dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
			dialogCalificar.setTextNegativo("NO");
			dialogCalificar.setTextPositivo("SI");
			dialogCalificar.setListenerResult(new IListenerDialogResult() {
				
				@Override
				public void onDialogResult(DialogResult p_DialogResult) {
					
					switch (p_DialogResult) {
					case Aceptar:{
						
						showDialogTaxista(_nIdDestino, 0, StatusInfoTaxista.ABORDADO);	
						
						_MapaController.clear();
						_MapaController.setNullLayers();
						setViewServicio(StatusServicio.EN_SOLICITAR, false);
					}break;
					case Cancelar:{						
						_MapaController.clear();
						_MapaController.setNullLayers();
						setViewServicio(StatusServicio.EN_SOLICITAR, false);
					}break;
					default: break;
					}
				}
			});
			
		} else {
			
			dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
			dialogCalificar.setMensaje("Servicio terminado");
			dialogCalificar.setListenerResult(new IListenerDialogResult() {
				
				@Override
				public void onDialogResult(DialogResult p_DialogResult) {
					_MapaController.clear();
					_MapaController.setNullLayers();
					setViewServicio(StatusServicio.EN_SOLICITAR, true);
				}
			});
		}	
		
		dialogCalificar.show();
		// Cleared at once, before the dialog is answered.
		_bUnidadCerca = false;
	}

	//Emit Msg
	private void emitMSG(int msg){
		// Takes a snapshot of the current ids, so callers must set _nIdDestino and _nIdServicio
		// first, as confirmarServicio does before 1010 and crearServicio before 1020.
		Intent intent = new Intent("SocketIOService-emitMSG");
		intent.putExtra("sMensaje", msg);
		intent.putExtra("nDestino", _nIdDestino);
		intent.putExtra("TipoDest", _TipoDestino.ordinal());
		intent.putExtra("nServicio", _nIdServicio);
		intent.putExtra("Extras", _Extras);
		LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
	}
	
	private void GuardarPosition(){
		// Asks the position service to store the current position; no data is attached.
		Intent intent = new Intent("PositionService-GuardarPosition");
		LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
	}
	
	private void SetDestino(double fLat, double fLon){
		Intent intent = new Intent("PositionService-SetDestino");
		intent.putExtra("getLatitude", fLat);
		intent.putExtra("getLongitude", fLon);
		LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
	}
	
	//Broadcast Listeners
	private BroadcastReceiver validaProviderPositionBroadcast = new BroadcastReceiver() {
	
		// Without an enabled GPS provider the activity is closed. Otherwise the reported
		// coordinates, 0 when missing, go to loadStatusServicio together with whether they came
		// from GPS or from preferences.
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean enabledGPS, positionGPS, positionPref;
			
			enabledGPS = intent.getBooleanExtra("bEnabledGPS", false);
			positionGPS = intent.getBooleanExtra("bPositionGPS", false);
			positionPref = intent.getBooleanExtra("bPositionPreferences", false);
			
			if (!enabledGPS){
				Toast.makeText(_Activity, "No se encontro un proveedor GPS activo", Toast.LENGTH_LONG).show();
				_Activity.finish();
			}else{
				double latitude = intent.getDoubleExtra("getLatitude", 0d);
				double longitude = intent.getDoubleExtra("getLongitude", 0d);
				
				loadStatusServicio(latitude, longitude, positionGPS, positionPref);
			}
		}
	};
	
	private BroadcastReceiver setPosicionBroadcast = new BroadcastReceiver() {

		// Every update moves the controller's position. A position-only update recentres a
		// driver's map with the icon for the current state; any other update makes a passenger
		// redraw its whole current state. A driver in EN_ESPERA then checks the reported distance
		// in metres, and a distance of 0, which is also the default, is ignored.
		@Override
		public void onReceive(Context p_Context, Intent p_Intent) {
			boolean bOnlyPosition;
			double stLatitude, sLongitude, nMetros;
			
			bOnlyPosition = p_Intent.getBooleanExtra("bOnlyPosition", true);
			stLatitude = p_Intent.getDoubleExtra("getLatitude", 0d);
			sLongitude = p_Intent.getDoubleExtra("getLongitude", 0d);
			nMetros = p_Intent.getDoubleExtra("nDistance", 0d);

			_MapaController.setMiPosicion(new LatLng(stLatitude, sLongitude));
			
			if (bOnlyPosition){
				if (_TipoUsuario == TipoUsuario.Taxista){
				
					if (_StatusServicio == StatusServicio.EN_SERVICIO)
						_MapaController.dibujaMiPosicion(R.drawable.servicio_position, _StatusServicio);
					else
						_MapaController.dibujaMiPosicion(R.drawable.my_position, _StatusServicio);
					
					_MapaController.setCenter();
				}
			}else{
				if (_TipoUsuario == TipoUsuario.Pasajero){
					
					setViewServicio(_StatusServicio, false);
				}
			}
			
			if (_TipoUsuario == TipoUsuario.Taxista){
				// Uses two thresholds from Constantes. A reading below CercaniaMaxima but not
				// below CercaniaMinima, while the unit is not yet near, sends 1042, marks it near
				// and reports the arrival. A later reading below CercaniaMinima sends 1041 and
				// marks it at location without reporting again. A first reading already below
				// CercaniaMinima sends only 1041 and reports the arrival then.
				if ((_StatusServicio == StatusServicio.EN_ESPERA) && (nMetros > 0)){
					if (nMetros < Constantes.CercaniaMinima && (!_bUnidadEnUbica)){
						boolean bUnidadCerca = _bUnidadCerca;
						_bUnidadCerca = true;
						_bUnidadEnUbica = true;
						emitMSG(1041);
						if (!bUnidadCerca) setStatusServicioEnElLugar();
					}else if (nMetros < Constantes.CercaniaMaxima && (!_bUnidadCerca)) {
						_bUnidadCerca = true;
						emitMSG(1042);
						setStatusServicioEnElLugar();
					}
				}
			}
		}
	};
	
	private BroadcastReceiver listenerMSGBroadcast = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Incoming message JSON is dispatched with sound enabled, unlike the silent replay in
			// loadStatusServicio.
			String sData = intent.getStringExtra("sListenerMSG");
			
			showDialogNotificacion(sData, true);
		}
	};
	
	private BroadcastReceiver listenerTaxiEnBase = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent p_Intent) {
			// Only a driver reacts. "Suspendido" and "OffLine" hide btnStatus and reset a running
			// service to EN_SOLICITAR, and OffLine also schedules the close callback. "4" and "1"
			// show btnStatus according to the balance flag and set OCUPADO or LIBRE without sound.
			// "1" also appends the message to the banner and always re-enters EN_SOLICITAR. Any
			// other status redraws the current state.
			String message = p_Intent.getStringExtra("Message");
			String status = p_Intent.getStringExtra("Status");
			
			if (_TipoUsuario == TipoUsuario.Taxista){
				if (status.equalsIgnoreCase("Suspendido")){
					
					btnStatus.setVisibility(View.INVISIBLE);
					if (_ListenerStatusBanner != null)
						_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Suspendido", StatusBanner.Suspendido);
					
					if ((_StatusServicio != StatusServicio.EN_SOLICITAR)) {
						_MapaController.clear();
						_MapaController.setNullLayers();
						setViewServicio(StatusServicio.EN_SOLICITAR, false);
					}
				}else if (status.equalsIgnoreCase("OffLine")){
					
					btnStatus.setVisibility(View.INVISIBLE);
					if (_ListenerStatusBanner != null)
						_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Desconectado", StatusBanner.Offline);
					
					if ((_StatusServicio != StatusServicio.EN_SOLICITAR)) {
						_MapaController.clear();
						_MapaController.setNullLayers();
						setViewServicio(StatusServicio.EN_SOLICITAR, false);
					}
					
					if (tmrClose == null){
						tmrClose = new Timer();
						TimerTask tskClose = new TimerTask() {
							
							@Override
							public void run() {
								Looper.prepare();
								
								cancel();
								tmrClose.cancel();
								tmrClose.purge();
								
								if (_IListenerClick != null)
									_IListenerClick.OnClickResult();
							}
						};
						
						// After 10 seconds, OnClickResult runs on the timer's own thread, not on
						// the UI thread.
						tmrClose.schedule(tskClose, 10000);
					}
				} else if (status.equalsIgnoreCase("4")){
					
					if (_bValidacionSaldo)
						btnStatus.setVisibility(View.VISIBLE);
					else
						btnStatus.setVisibility(View.INVISIBLE);
					
					if (_ListenerStatusBanner != null)
						_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Ocupado", StatusBanner.Sin_Servicio_Ocupado);
						
					if ((_StatusServicio != StatusServicio.EN_SOLICITAR)) {
						_MapaController.clear();
						_MapaController.setNullLayers();
						setViewServicio(StatusServicio.EN_SOLICITAR, false);
					}
					
					setStatusTaxi(StatusTaxista.OCUPADO, false);
				} else if (status.equalsIgnoreCase("1")){
					
					if (_bValidacionSaldo)
						btnStatus.setVisibility(View.VISIBLE);
					else
						btnStatus.setVisibility(View.INVISIBLE);
					
					String msgBase = "  Usted Esta Libre" + message;
					if (_ListenerStatusBanner != null){
						_ListenerStatusBanner.onSetTextViewBanner(msgBase, StatusBanner.Sin_Servicio_Libre);
					}
					
					if ((_StatusServicio != StatusServicio.EN_SOLICITAR)) {
						_MapaController.clear();
						_MapaController.setNullLayers();
					}
					setViewServicio(StatusServicio.EN_SOLICITAR, false);
					setStatusTaxi(StatusTaxista.LIBRE, false);
				} else {
					setViewServicio(_StatusServicio, false);
				}
			}
		}
	};

	// Notification Methods
	private void showDialogTaxista(int p_IdTaxista, final int p_Distancia, final StatusInfoTaxista p_StatusInfoTaxista){
		
		// Fetches the driver by id and adds the tap distance before opening DialogInfoTaxista.
		// Requesting from that dialog is allowed only when the passenger is not blocked and the
		// driver is LIBRE. Continuing opens the confirmation prompt, calling dials the stored
		// number with a +52 prefix, and a rating goes to enviaCalificacionTaxista.
		ServiciosController taxista = new ServiciosController(UrlServicios.TAXISTA_POR_ID, RequestMethod.POST);
		taxista.setProgressDialogVisible(false);
		taxista.setListenerResult(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String p_Response) {
				if ((p_Response != null) && (p_Response != "") && (p_Response != "[]") && (p_Response.length() > 2)){
					
					JSONObject taxistaSelected;
					try {
						taxistaSelected = new JSONObject(p_Response);
						taxistaSelected.put("Distancia", p_Distancia);
					} catch (JSONException e) {
						// A body that is not a JSON object shows nothing.
						taxistaSelected = null;
					}
					
					if (taxistaSelected != null){
						
						FragmentTransaction manager = getFragmentManager().beginTransaction();
						
						boolean puedeSolicitar = ((_bValidacionBloqueo) && (p_StatusInfoTaxista == StatusInfoTaxista.LIBRE)) ? true : false;
						
						DialogInfoTaxista infoTaxista = DialogInfoTaxista.getInstance(taxistaSelected.toString(), p_StatusInfoTaxista, puedeSolicitar);
						infoTaxista.setIListenerServicio(new IListenerInfoTaxistaResult() {
							
							@Override
							public void onContinuar(int p_IdTaxista) {
								showDialogReferencia(p_IdTaxista);
							}

							@Override
							public void onLLamar(String p_Telefono) {
								// A null or blank number shows a toast instead of starting the
								// call.
								if (p_Telefono != null && !p_Telefono.trim().isEmpty()) {
									_Activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+52"+p_Telefono)));
								} else {
									Toast.makeText(_Activity,"El conductor no tiene un tel\u00e9fono configurado", Toast.LENGTH_SHORT).show();
								}
							}

							@Override
							public void onCalificar(double p_Calificacion,int p_IdTaxista, String p_Observaciones) {
								enviaCalificacionTaxista(p_Calificacion, p_IdTaxista, p_Observaciones);
							}
						});
						
						infoTaxista.show(manager, "dialogInfoTaxista");
					}
				}
			}
		});
		
		List<NameValuePair>params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("_id", String.valueOf(p_IdTaxista)));
		taxista.execute(params);
	}
	
	private void showDialogPasajero(String p_Properties, TipoDestino p_TipoDestino){
		
		// Properties of two characters or less show a notice instead of the dialog.
		if ((p_Properties != null) && (p_Properties != "") && (p_Properties != "[]") && (p_Properties.length() > 2)){
					
			FragmentTransaction manager = getFragmentManager().beginTransaction();
			
			DialogInfoPasajero infoPasajero = DialogInfoPasajero.getInstance(p_Properties, p_TipoDestino);
			infoPasajero.setIListenerServicio(new IListenerInfoPasajeroResult() {

				@Override
				public void onLLamar(String p_Telefono) {
					if (p_Telefono != null && !p_Telefono.trim().isEmpty()) {
						_Activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+52"+p_Telefono)));
					} else {
						Toast.makeText(_Activity,"El pasajero no tiene un tel\u00e9fono configurado", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			infoPasajero.show(manager, "dialogInfoPasajero");
		} else {
			
			AlertCustoms alertCustoms = new AlertCustoms(_Activity);
			alertCustoms.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
			alertCustoms.setMensaje(" La informaci\u00f3n del pasajero a\u00fan no se cargado, intente nuevamente.");
			alertCustoms.setTitulo("Aviso");
			alertCustoms.show();
		}
	}
	
	public void showDialogReferencia(int p_IdTaxista){
		// Opens the confirmation dialog for the given driver. Its onConfirmar hands the address,
		// the reference and the driver id to confirmarServicio.
		FragmentTransaction manager = getFragmentManager().beginTransaction();
		
		DialogConfirmarServicio infoReferencia = DialogConfirmarServicio.getInstance(p_IdTaxista);
		infoReferencia.setIListenerSolicitudServicio(new IListenerSolicitudServicio() {
			
			@Override
			public void onConfirmar(String p_Direccion, String p_Referencia, int p_IdTaxista) {
				confirmarServicio(p_Direccion, p_Referencia, p_IdTaxista);
			}
		});
		
		infoReferencia.show(manager, "promptReferencia");
	}
	
	private void enviaCalificacionTaxista(double p_Calificacion, int p_IdTaxista, String p_Observaciones){
		try {
			// Sends the rating with the evaluator's IMEI and shows a fixed confirmation whatever
			// the response.
			ServiciosController calificarTaxi = new ServiciosController(_Activity, UrlServicios.CALIFICAR_TAXISTA, RequestMethod.POST);
			calificarTaxi.setProgressDialogVisible(true);
			calificarTaxi.setListenerResult(new IListenerResult() {
				
				@Override
				public void onProcessFinish(String p_Response) {
					AlertCustoms dialogCalificar = new AlertCustoms(_Activity);
					dialogCalificar.setCancelable(false);
					dialogCalificar.setCanceledOnTouchOutside(false);
					dialogCalificar.setMensaje(" Calificaci\u00f3n enviada");
					dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
					dialogCalificar.show();
				}
			});
			
			List<NameValuePair>params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("idCalificado", String.valueOf(p_IdTaxista)));
			params.add(new BasicNameValuePair("Raiting", String.valueOf(p_Calificacion)));
			params.add(new BasicNameValuePair("Comentario", p_Observaciones));
			params.add(new BasicNameValuePair("IMEIEvaluador", _IMEI));
			calificarTaxi.execute(params);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void confirmarServicio(String p_Direccion, String p_Referencia, int p_IdTaxista){
		// Stored before emitMSG, which sends _nIdDestino as the target. The reference and the
		// address are kept for crearServicio, which runs after the driver accepts.
		_nIdDestino = p_IdTaxista;
		_Referencia = p_Referencia;
		_Direccion = p_Direccion;
			
		emitMSG(1010);
		_Util.cargando("Solicitando Servicio, Espere 20 seg");
		// If neither 1011 nor 1012 arrives within 20 seconds, the loading message is closed and a
		// toast reports that no answer came; either reply stops this timer.
		startTimerConfirmacion(new IListenerResult() {
			
			@Override
			public void onProcessFinish(String p_Response) {
				_Util.cargandoFin();
				Toast.makeText(_Activity, "No se recibio respuesta del taxista", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void showDialogCancelaSOS(){
		
		// Cancelling is local only: it clears the SOS id and flag and tells the controller, with
		// no server call and no message.
		AlertCustoms alertCustoms = new AlertCustoms(_Activity);
		alertCustoms.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
		alertCustoms.setMensaje("\u00bfDesea cancelar la alerta de S.O.S?");
		alertCustoms.setTitulo("S.O.S");
		alertCustoms.setListenerResult(new IListenerDialogResult() {
			
			@Override
			public void onDialogResult(DialogResult p_DialogResult) {
				switch (p_DialogResult) {
					case Aceptar:{
						_nIdSOS = 0;
						_bEnSOS = false;
						_MapaController.CancelaSOS();
					}break;
					default:break;
				}
			}
		});
		alertCustoms.show();
	}
	
	//Validation by Timer
	private void startTimerConfirmacion(final IListenerResult p_ListenerResult){
		// Each call replaces the timer fields, so stopTimerConfirmacion only cancels the most
		// recent wait. The callback runs on the UI thread.
		tmrConfirmacion = new Timer();
		tskConfirmacion = new TimerTask() {
			
			@Override
			public void run() {
				// Cancels both the task and its timer, so the timer thread ends after this single
				// run.
				cancel();
				tmrConfirmacion.cancel();
				tmrConfirmacion.purge();
				
				if (p_ListenerResult != null)
					_Activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							p_ListenerResult.onProcessFinish("");
						}
					});
			}
		};
		
		// 20000 ms, matching the "Espere 20 seg" loading messages.
		tmrConfirmacion.schedule(tskConfirmacion, 20000);
	}
	
	private void stopTimerConfirmacion(IListenerResult p_ListenerResult){
		// Works even when no wait is running, and the listener is called synchronously in every
		// case, so the loading message is closed either way.
		if (tskConfirmacion != null) tskConfirmacion.cancel();
		if (tmrConfirmacion != null) {
			tmrConfirmacion.cancel();
			tmrConfirmacion.purge();
		}
		
		if (p_ListenerResult != null)
			p_ListenerResult.onProcessFinish("");
	}
	
	//Notificacion Service
	private void showDialogNotificacion(String p_Data, final boolean p_Sonido){
		// Handles one message. The JSON supplies the sender's type ("TipoOri"), extras,
		// notification id, code ("msg"), service id and sender id ("idOri"). The code is
		// interpreted by current state and role, which fills in the dialog text, buttons, sound
		// and any listener. The dialog is shown afterwards only when text was set. With p_Sonido
		// false, used for replays, only the sound is suppressed.
		try {
			JSONObject data = new JSONObject(p_Data);
			_TipoDestino = TipoDestino.values()[data.getInt("TipoOri")];
			
			try {
				if (!data.isNull("extras"))
					_Extras = data.getString("extras");
			} catch (JSONException e) {
				_Extras = "";
			}
			
			String sMsgDialog = "";
			String sMsgBtnPos = "";
			String sMsgBtnNeg = "";
			String sMsgBtnNeu = "";
			
			Sonidos notificacion = Sonidos.NONE;
			// One timer per message. Only a 1010 to a free driver schedules it, and the Aceptar or
			// Cancelar answer cancels it.
			final Timer timer = new Timer();
			
			int idNoti = 0;
			
			try {
				if (!data.isNull("idMsg"))
					idNoti = data.getInt("idMsg");
			} catch (JSONException e) {}
				
			final AlertCustoms alertDialog = new AlertCustoms(_Activity);		
			alertDialog.setTitulo("Alerta");
			alertDialog.setCancelable(false);
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setIdNotificacion(idNoti);
			
			try {
				
				int tipoMsg = data.getInt("msg");
				
				// A request (1010) is only offered while no service is active. During one it is
				// ignored: it takes over neither the service's ids nor schedules an auto-reject.
				if ((tipoMsg == 1010) && (_StatusServicio != StatusServicio.EN_SOLICITAR))
					return;
				
				// Codes 2000 and 1000 carry no service id and keep the current one; every other
				// code overwrites it. "idOri" is read for every code, so a missing key ends the
				// dispatch through the JSONException catch before any dialog text is set.
				if ((tipoMsg != 2000) && (tipoMsg != 1000))
					_nIdServicio = data.getInt("_IdServicio");
				
				_nIdDestino = data.getInt("idOri");
				
				switch (_StatusServicio) {
					case EN_SOLICITAR: {
						
						if (_TipoUsuario == TipoUsuario.Taxista){
							switch (tipoMsg) {
								// A general message: its text, plus its subject as the title when
								// the subject is not empty, behind a single button.
								case 1000: {
									sMsgDialog = data.getString("message");
									sMsgBtnNeu = "Enterado";
									notificacion = Sonidos.CUSTOM;
									alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
									if (!data.getString("subject").isEmpty())
										alertDialog.setTitulo(data.getString("subject"));
								}break;
								case 2000: {
									// An SOS opens its own dialog, so sMsgDialog stays empty.
									// Accepting stores the id and draws the SOS position, which
									// setViewServicio keeps redrawing.
									final int idSOS = data.getInt("sos");
							
									sMsgDialog = "";
									notificacion = Sonidos.SOS;
									
									FragmentTransaction manager = getFragmentManager().beginTransaction();
									
									DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
									infoSOS.setIListenerDialogResult(new IListenerDialogResult() {
										
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult) {
												case Aceptar: {
													_nIdSOS = idSOS;
													_bEnSOS = true;
													_MapaController.dibujaPosicionSOS(_nIdSOS, true);
												}break;
												default: break;
											}
										}
									});

									infoSOS.show(manager, "dialogInfoSOS");
								}break;
								// The passenger created the service. The wait started when this
								// driver accepted is stopped, and the driver moves to EN_ESPERA
								// with the id just read from "_IdServicio".
								case 1020:{
									
									_MapaController.clear();
									_MapaController.setNullLayers();
									stopTimerConfirmacion(new IListenerResult() {
										
										@Override
										public void onProcessFinish(String p_Response) {
											_Util.cargandoFin();
										}
									});
									setViewServicio(StatusServicio.EN_ESPERA, false);
								}break;
								case 1010: {
									
									// A busy driver gets no dialog and no auto-reject. For a free
									// driver, descuentaSaldoTaxista runs at once. Aceptar then
									// sends 1011 and starts a 20-second wait for 1020, while
									// Cancelar sends 1012 and calls descuentaSaldoTaxista again
									// with a status toggle.
									if (_StatusTaxista == StatusTaxista.LIBRE){
										descuentaSaldoTaxista(false);
										
										sMsgDialog = "Solicitud de servicio";
										sMsgBtnPos = "Aceptar";
										sMsgBtnNeg = "Rechazar";
										notificacion = Sonidos.SERVICIO;
										
										alertDialog.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
										alertDialog.setListenerResult(new IListenerDialogResult() {
											
											@Override
											public void onDialogResult(DialogResult p_DialogResult) {
												switch (p_DialogResult) {
												case Aceptar:{
													
													// The pending auto-reject is cancelled before
													// replying, so the timer cannot send a second
													// answer.
													timer.cancel();
													timer.purge();
													emitMSG(1011);
													_Util.stopSound();
													
													_Util.cargando("En espera de confirmaci\u00e7on, Espere 20 seg");
													startTimerConfirmacion(new IListenerResult() {
														
														@Override
														public void onProcessFinish(String p_Response) {
															_Util.cargandoFin();
														}
													});
												}break;
												case Cancelar:{
													
													timer.cancel();
													timer.purge();
													emitMSG(1012);
													_Util.stopSound();
													descuentaSaldoTaxista(true);
												}break;
												default: break;
												}
											}
										});
									}
								}break;
							}
						}else{
							switch (tipoMsg) {
								case 1011: {
									
									// The driver accepted. The request wait stops, and the service
									// is only created, through crearServicio, once this dialog
									// reports Aceptar.
									stopTimerConfirmacion(new IListenerResult() {
										
										@Override
										public void onProcessFinish(String p_Response) {
											_Util.cargandoFin();
										}
									});
									
									sMsgDialog = "Servicio fue aceptado";
									sMsgBtnNeu = "Enterado";
									notificacion = Sonidos.CUSTOM;	
									alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
									alertDialog.setListenerResult(new IListenerDialogResult() {
							
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult) {
												case Aceptar:{
													crearServicio();
												}break;
												default: break;
											}
										}
									});
								}break;
								case 1012: {
									
									// Rejected: acknowledging returns to EN_SOLICITAR without
									// re-running the block check.
									stopTimerConfirmacion(new IListenerResult() {
										
										@Override
										public void onProcessFinish(String p_Response) {
											_Util.cargandoFin();
										}
									});
									
									sMsgDialog = "Servicio fue rechazado";
									sMsgBtnNeu = "Enterado";
									notificacion = Sonidos.ALERTA;
									alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
									alertDialog.setListenerResult(new IListenerDialogResult() {
										
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult) {
												case Aceptar:{
													_MapaController.clear();
													_MapaController.setNullLayers();
													setViewServicio(StatusServicio.EN_SOLICITAR, false);
													}break;
												default: break;
											}
										}
									});
								}break;
								default: break;
							}
						}
					} break;
					case EN_ESPERA: {
						
						if (_TipoUsuario == TipoUsuario.Taxista){
							switch (tipoMsg) {
								case 1000: {
									sMsgDialog = data.getString("message");
									sMsgBtnNeu = "Enterado";
									notificacion = Sonidos.CUSTOM;
									alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
									if (!data.getString("subject").isEmpty())
										alertDialog.setTitulo(data.getString("subject"));
								}break;
								// The passenger cancelled: acknowledging returns the driver to
								// EN_SOLICITAR with the balance check.
								case 1031: {
									
									sMsgDialog = "Servicio fue cancelado por el pasajero";
									sMsgBtnNeu = "Enterado";
									notificacion = Sonidos.ALERTA;
									alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
									alertDialog.setListenerResult(new IListenerDialogResult() {
										
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult) {
												case Aceptar:{
													_MapaController.clear();
													_MapaController.setNullLayers();
													setViewServicio(StatusServicio.EN_SOLICITAR, true);
													}break;
												default: break;
											}
										}
									});
								}break;
								case 1032: {
									// The passenger's btnAbordar sends this code; the driver
									// switches to EN_SERVICIO with the message's service id.
									_nIdServicio = data.getInt("_IdServicio");
									_MapaController.clear();
									_MapaController.setNullLayers();
									setViewServicio(StatusServicio.EN_SERVICIO, false);
								}break;
								case 2000:{
									final int idSOS = data.getInt("sos");

									sMsgDialog = "";
									notificacion = Sonidos.SOS;

									FragmentTransaction manager = getFragmentManager().beginTransaction();

									DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
									infoSOS.setIListenerDialogResult(new IListenerDialogResult() {

										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult) {
												case Aceptar: {
													_nIdSOS = idSOS;
													_bEnSOS = true;
													_MapaController.dibujaPosicionSOS(_nIdSOS, true);
												}break;
												default: break;
											}
										}
									});

									infoSOS.show(manager, "dialogInfoSOS");
								}break;
								default: break;
							}
						} else {
							switch (tipoMsg) {
								// The driver cancelled while the passenger was waiting:
								// acknowledging returns to EN_SOLICITAR with the block check.
								case 1033: {
									sMsgDialog = "Servicio fue cancelado por el conductor";
									sMsgBtnNeu = "Enterado";
									notificacion = Sonidos.ALERTA;

									alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
									alertDialog.setListenerResult(new IListenerDialogResult() {

										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult) {
												case Aceptar:{
													_MapaController.clear();
													_MapaController.setNullLayers();
													setViewServicio(StatusServicio.EN_SOLICITAR, true);
													}break;
												default: break;
											}
										}
									});

								}break;
								case 1034: {
									_nIdServicio = data.getInt("_IdServicio");
									_MapaController.clear();
									_MapaController.setNullLayers();
									setViewServicio(StatusServicio.EN_SERVICIO, false);
								}break;
								case 1041:{
									
									// _bUnidadCerca is set at once, so a later 1042 stays silent.
									// _bUnidadEnUbica waits for the acknowledgement, so a repeated
									// 1041 before that is shown again.
									if (!_bUnidadEnUbica){
										sMsgDialog = "La unidad a llegado a su ubicaci\u00e7on";
										sMsgBtnNeu = "Enterado";
										notificacion = Sonidos.COSMIC;
										alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
										alertDialog.setListenerResult(new IListenerDialogResult() {
											
											@Override
											public void onDialogResult(DialogResult p_DialogResult) {
												switch (p_DialogResult) {
													case Aceptar:{
														_bUnidadEnUbica = true;
														}break;
													default: break;
												}
											}
										});				
										_bUnidadCerca = true;
									}
								}break;
								case 1042:{
									// Skipped once the unit is already near, including after a
									// 1041.
									if (!_bUnidadCerca){
										sMsgDialog = "La unidad se encuentra cerca de usted";
										sMsgBtnNeu = "Enterado";
										notificacion = Sonidos.COSMIC;
										alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
										_bUnidadCerca = true;
									}
								}break;
								default: break;
							}
						}											
					}break;
					case EN_SERVICIO: {
						
						if (_TipoUsuario == TipoUsuario.Taxista){
							
							switch (tipoMsg) {
								case 1000: {
									sMsgDialog = data.getString("message");
									sMsgBtnNeu = "Enterado";
									notificacion = Sonidos.CUSTOM;
									alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
									if (!data.getString("subject").isEmpty())
										alertDialog.setTitulo(data.getString("subject"));
								}break;
								// The other side ended the service, and both roles show the
								// closing dialog.
								case 1060: {
									calificarTaxista();
								}break;
								case 2000: {
									final int idSOS = data.getInt("sos");
							
									sMsgDialog = "";
									notificacion = Sonidos.SOS;
									
									FragmentTransaction manager = getFragmentManager().beginTransaction();
									
									DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
									infoSOS.setIListenerDialogResult(new IListenerDialogResult() {
										
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult) {
												case Aceptar: {
													_nIdSOS = idSOS;
													_bEnSOS = true;
													_MapaController.dibujaPosicionSOS(_nIdSOS, true);
												}break;
												default: break;
											}
										}
									});

									infoSOS.show(manager, "dialogInfoSOS");
								}break;
								default: break;
							}
						}else{
							switch (tipoMsg) {
								case 1060: {
									calificarTaxista();
								}break;
								// The driver cancelled during the ride: the passenger returns to
								// EN_SOLICITAR at once, without a dialog.
								case 1033: {
									_MapaController.clear();
									_MapaController.setNullLayers();
									setViewServicio(StatusServicio.EN_SOLICITAR, true);
								}break;
								default: break;
							}
						}
					}break;
					default:{
						// Any other state leaves everything empty, so nothing is played or shown.
						sMsgDialog = "";
						sMsgBtnPos = "";
						sMsgBtnNeg = "";
						sMsgBtnNeu = "";
						notificacion = Sonidos.NONE;
					}break;
				}
				
			} catch (NumberFormatException e) {
				// A parse error ends the dispatch but not the method: whatever was set so far is
				// still played and shown below.
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// A sound plays only when a case chose one and p_Sonido allows it.
			if (notificacion != Sonidos.NONE && p_Sonido) {				
				if (notificacion == Sonidos.SOS){
					_Util.playSound(notificacion);
				}else{
					_Util.playSound(notificacion);
				}
			}
			
			if (sMsgDialog != ""){
				alertDialog.setMensaje(sMsgDialog);
				
				if (sMsgBtnPos != "")
					alertDialog.setTextPositivo(sMsgBtnPos);
				
				if (sMsgBtnNeg != "")
					alertDialog.setTextNegativo(sMsgBtnNeg);
				
				// A neutral label becomes the positive button and the negative one is blanked,
				// leaving a single acknowledgement button.
				if (sMsgBtnNeu != ""){
					alertDialog.setTextPositivo(sMsgBtnNeu);
					alertDialog.setTextNegativo("");
				}
					
				alertDialog.show();
			}
			
			// An unanswered service request is rejected automatically after 15 seconds
			if ((_TipoUsuario == TipoUsuario.Taxista) && (Integer.parseInt(data.getString("msg")) == 1010) && (_StatusTaxista == StatusTaxista.LIBRE)){
				
				// Checked with the same role, code and status tests as the 1010 case. On expiry
				// the task closes the dialog and does what Cancelar does: it sends 1012, stops the
				// sound and calls descuentaSaldoTaxista with a status toggle.
				TimerTask task = new TimerTask() {
					
					@Override
					public void run() {
						Looper.prepare();
						cancel();
						timer.cancel();
						timer.purge();
						alertDialog.dismiss();
						emitMSG(1012);
						_Util.stopSound();
						descuentaSaldoTaxista(true);
					}
				};
				
				timer.schedule(task, 15000L);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//Endregion Notification
}
