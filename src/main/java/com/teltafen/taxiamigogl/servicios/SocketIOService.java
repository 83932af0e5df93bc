/*
 * Keeps a Socket.IO connection open for the logged-in user and listens on a channel named "msg"
 * plus the device IMEI. Each incoming message is acknowledged, then either sent as a local
 * broadcast to the tracking screen or shown as a system notification. Other components use local
 * broadcasts to have it send messages and SOS alerts, clear notifications or update message
 * status. A screen receiver keeps the "ScreenLocked" preference current, and the message listener
 * reads it to choose a route. A driver's service-request notification starts a 15-second timer;
 * unless eliminaNotificacion cancels it first, the timer rejects the request, calls two server
 * endpoints and marks the driver OCUPADO.
 */
package com.teltafen.taxiamigogl.servicios;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.Ack;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.teltafen.taxiamigogl.enumeradores.Notificaciones;
import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.StatusNotificacion;
import com.teltafen.taxiamigogl.enumeradores.StatusServicio;
import com.teltafen.taxiamigogl.enumeradores.StatusTaxista;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.utilerias.InfoAplicacion;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOService extends Service {
// Properties ---------------------------------------------------------------------------------------------------------------------
	private static Socket oSocketIO;
	/**
	 * _TimerServicio and _TaskServicio hold the pending auto-reject for a service request. They
	 * are null when none is pending, and eliminaNotificacion and onDestroy set them back to null.
	 */
	private Timer _TimerSocket,
			_TimerServicio;
	private TimerTask _TaskSocket,
			_TaskServicio;
	private NotificationManager _NotificationManager;
	private Util _Util;
	private TipoUsuario _TipoUsuario = TipoUsuario.None;
	private String _IMEI = "";
	private UtileriasPreferences _UtilPreferences;
	/**
	 * Gate for the per-device channel: true from the moment a message is taken until the server
	 * acknowledges "llegoEnvio" or the link drops.
	 */
	private boolean _bllegoenvio = false;

// Constructor --------------------------------------------------------------------------------------------------------------------
	public SocketIOService( ) {
		// Runs before onCreate, so _IMEI is still empty here; only the URL from InfoAplicacion is
		// used.
		try {
			IO.Options opts = new IO.Options();
			opts.forceNew = true;
			// With automatic reconnection off, the client does not retry by itself; the
			// connect_error, connect_timeout and disconnect listeners call socketConnect instead.
			opts.reconnection = false;
			oSocketIO = IO.socket(InfoAplicacion.getUrlSocket(), opts);
		} catch ( URISyntaxException e ) {
			e.printStackTrace();
		}
	}
	
// Methods ------------------------------------------------------------------------------------------------------------------------
	
// Override
	public IBinder onBind( Intent arg0 ) {
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// START_STICKY makes the system recreate the service after killing it; the intent may then
		// be null, and it is not read here.
		return Service.START_STICKY;
	}

	@Override
	public void onCreate( ) {
		super.onCreate();
		
		// Must run before socketEvents, because the channel name uses _IMEI (an empty IMEI would
		// subscribe to plain "msg"), and before loadBroadCast, whose receivers use
		// _UtilPreferences.
		loadPreference();			// Load variable and defaults values.
		socketEvents();
		loadBroadCast();

		_TimerSocket = new Timer();
		_TaskSocket = new TimerTask() {
			@Override
			public void run( ) {
			}
		};

		_TimerSocket.schedule(_TaskSocket, 0, 8000);
	}

	@Override
	public void onDestroy( ) {
		if ( _TaskSocket != null ) {
			_TaskSocket.cancel();
		}

		if ( _TimerSocket != null ) {
			_TimerSocket.cancel();
			_TimerSocket.purge();
		}

		_TaskSocket = null;
		_TimerSocket = null;

		// Cancelling here drops any pending auto-reject, so a request still waiting when the
		// service stops is never rejected.
		if ( _TaskServicio != null ) {
			_TaskServicio.cancel();
		}

		if ( _TimerServicio != null ) {
			_TimerServicio.cancel();
			_TimerServicio.purge();
		}

		_TaskServicio = null;
		_TimerServicio = null;

		LocalBroadcastManager.getInstance(SocketIOService.this).unregisterReceiver(emitMSGBroadcast);
		LocalBroadcastManager.getInstance(SocketIOService.this).unregisterReceiver(emitSOSBroadcast); 
		LocalBroadcastManager.getInstance(SocketIOService.this).unregisterReceiver(eliminaNotificaciones);
		LocalBroadcastManager.getInstance(SocketIOService.this).unregisterReceiver(cambiaStatusNoti);
		// broadcastScreen was registered on the Context rather than through LocalBroadcastManager,
		// so it is removed the same way.
		unregisterReceiver(broadcastScreen);

		// The listeners go first: the disconnect listener would connect the socket again.
		oSocketIO.off("connect_error");
		oSocketIO.off("connect_timeout");
		oSocketIO.off("disconnect");
		oSocketIO.off("msg" + _IMEI);

		oSocketIO.disconnect();

		super.onDestroy();
	}

// Methods Socket use
	private void socketEvents( ) {
		try {
			oSocketIO.on("connect_error", new Emitter.Listener() {
				@Override
				public void call( final Object... arg0 ) {
					// Retries at once, with no delay between attempts.
					socketConnect();
				}
			}).on("connect_timeout", new Emitter.Listener() {
				@Override
				public void call( final Object... arg0 ) {
					socketConnect();
				}
			}).on("disconnect", new Emitter.Listener() {
				@Override
				public void call( final Object... arg0 ) {
					// An ack still pending when the link dropped never comes, so the flag is cleared here.
					_bllegoenvio = false;
					socketConnect();
				}
			}).on("msg" + _IMEI, new Emitter.Listener() {
				@Override
				public void call( Object... arg0 ) {
					// While the flag is set, further messages on this channel are dropped. It is
					// cleared when the server acknowledges "llegoEnvio" (see emitMsgMeLlego) or the
					// link drops, so one message is handled per round trip.
					if ( _bllegoenvio == false ) {	
						_bllegoenvio = true;	
						// Stays 0 when "idMsg" is missing or unreadable; cambiaStatusNoti ignores
						// 0, so no status update is sent.
						int idNoti=0;
						// The listener expects the first argument to be a JSONObject.
						final JSONObject data = ( JSONObject )arg0[0];
						try{
							if( ! data.isNull("idMsg") ){
								idNoti = data.getInt("idMsg");
							}
						}catch(JSONException e){
							//NO VIENE EL ID
						}
						// The receipt is acknowledged before the message is routed, so the server
						// hears back even if routing fails later.
						emitMsgMeLlego(idNoti);
						
						// Stored as a string; "false" is the default until the screen receiver has
						// written a value.
						Boolean screenLocked = Boolean.valueOf( _UtilPreferences.ObtienePreferenceStringByKey("ScreenLocked", "false" ) );
						
						// Example: the app is in the foreground but the screen was turned off, so
						// ScreenLocked is "true" and the message becomes a notification rather
						// than a broadcast.
						if ( _Util.isForeground(InfoAplicacion.getPackage()) && ( screenLocked ==false ) ) {
							final Intent intent = new Intent("TrackingFragment-listenerMSG");
							intent.putExtra("sListenerMSG", data.toString());
							LocalBroadcastManager.getInstance(SocketIOService.this).sendBroadcast(intent);
						} else {
							showNotificacion(data.toString());
						}
					}
				}
			});

			// Connects only after all listeners are attached, so errors from the first attempt
			// already trigger a retry.
			socketConnect();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public void socketConnect( ) {
		try {
			oSocketIO.connect();
			// Emitted on every connect and reconnect. The client queues emits made before the
			// connection opens, so this is sent once the link is up.
			oSocketIO.emit("iniciaConeccion", "");
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
	}

	private void loadPreference() {
		_UtilPreferences = new UtileriasPreferences( this );
		_IMEI = _UtilPreferences.ObtienePreferenceStringByKey( "IMEI", "" );
		_Util = new Util( this );
		_NotificationManager	= ( NotificationManager ) getSystemService(Context.NOTIFICATION_SERVICE);

		Usuario usuario = _UtilPreferences.ObtieneUsuarioLogin();
		_TipoUsuario = usuario.getTipoUsuario();
		// A user stored as None is handled as Pasajero, so showNotificacion uses the passenger
		// branches for that user.
		if ( _TipoUsuario == TipoUsuario.None ) _TipoUsuario = TipoUsuario.Pasajero;
	}

	private void loadBroadCast() {
		// Eventos locales del socket
		LocalBroadcastManager.getInstance(SocketIOService.this).registerReceiver(emitMSGBroadcast, new IntentFilter("SocketIOService-emitMSG"));
		LocalBroadcastManager.getInstance(SocketIOService.this).registerReceiver(emitSOSBroadcast, new IntentFilter("SocketIOService-emitSOS"));
		LocalBroadcastManager.getInstance(SocketIOService.this).registerReceiver(eliminaNotificaciones, new IntentFilter("SocketIOService-clearNotificacionesBroadcast"));	
		LocalBroadcastManager.getInstance(SocketIOService.this).registerReceiver(cambiaStatusNoti, new IntentFilter("SocketIOService-cambiaStatusNotificaciones"));
		
		// Evento: Apagado de pantalla.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		// ACTION_USER_PRESENT fires after the keyguard is dismissed, not when the screen turns on,
		// so ScreenLocked stays "true" while the lock screen is showing.
		filter.addAction(Intent.ACTION_USER_PRESENT);
		filter.setPriority(999);
		registerReceiver(broadcastScreen, filter);
	}	

// Broadcast Receiver del socket
	private BroadcastReceiver emitMSGBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			try{
				// A missing extras bundle throws here and is caught below, so nothing is sent.
				// "sMensaje" is read as the integer message code.
				int  	idMSG 					= intent.getExtras().getInt("sMensaje",  0);
				int	 	nIdDestino 				= intent.getExtras().getInt("nDestino",  0);
				int	 	TipoDestino 			= intent.getExtras().getInt("TipoDest",  0);
				int	 	nIdServicio 			= intent.getExtras().getInt("nServicio", 0);
				int		p_IdNotificacion 		= intent.getExtras().getInt("idMsg", 0);
				String 	p_Extras                = intent.getExtras().getString("Extras");
				String 	p_Message 				= intent.getExtras().getString("message");
				
				// Only the message text gets a default; a null "Extras" goes to emitMsg as null.
				if(p_Message == null){
					p_Message = "";
				}
				
				emitMsg(idMSG,nIdDestino,TipoDestino,nIdServicio,p_Message,p_IdNotificacion,p_Extras);				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	private BroadcastReceiver emitSOSBroadcast = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			try{
				// "aDestinos" must be a JSON array of destination ids. A parse failure on either
				// field cancels the whole SOS.
				JSONArray aDestinos = new JSONArray(intent.getExtras().getString("aDestinos"));
				JSONObject oSender = new JSONObject(intent.getExtras().getString("oSender"));
				double nLatitud    = intent.getExtras().getDouble("nLatitud", 0);
				double nLongitud   = intent.getExtras().getDouble("nLongitud", 0);
				int    nIdSos      = intent.getExtras().getInt("nIdSos", 0);
				
				emitSos(aDestinos,oSender,nLatitud,nLongitud,nIdSos);
			}catch( JSONException e){
				e.printStackTrace();
			}
			
		}
	};

	private BroadcastReceiver eliminaNotificaciones = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			try{
				eliminaNotificacion();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	private BroadcastReceiver cambiaStatusNoti = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			try{
				int  nNotificacion = intent.getExtras().getInt("nNotificacion",0 );
				// The status arrives as an enum ordinal. An out-of-range value throws and is
				// caught, so nothing is sent.
				StatusNotificacion nStatus = StatusNotificacion.values()[intent.getExtras().getInt("nStatus", 0)];
				if( nNotificacion > 0 && nStatus != StatusNotificacion.NONE){
					cambiaStatusNoti(nNotificacion, nStatus);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	// Servicio que detecta cuando la pantalla se encuentra bloqueada o cerrada
	// mandando un boolean al preference ScreenLocked
	private BroadcastReceiver broadcastScreen = new BroadcastReceiver() { 
		@Override
		public void onReceive( Context context, Intent intent ) {
			// Sets only the two actions in the filter; any other action leaves the preference
			// unchanged.
			if ( intent.getAction().equals(Intent.ACTION_SCREEN_OFF) ) 
				_UtilPreferences.GuardarPreferencia("ScreenLocked", "true");	
				 
			if ( intent.getAction().equals(Intent.ACTION_USER_PRESENT) ) 
				_UtilPreferences.GuardarPreferencia("ScreenLocked", "false");				
		}	      
	};

	/**
	 * Builds the "solicita" payload; TipoOri is always 1. The ack callback is empty, so the
	 * server's reply is ignored.
	 */
	private void emitMsg( int msg, int p_nIdDestino,int p_TipoDestino ,int p_nIdServicio,String p_Message,int p_IdNotificacion,String p_Extras ) {
		JSONObject oJSON = new JSONObject();

		try {
			oJSON.put("msg", msg );
			oJSON.put("IMEI", _IMEI);
			oJSON.put("idDes", p_nIdDestino );
			oJSON.put("TipoOri", 1 );
			oJSON.put("TipoDes", p_TipoDestino );
			oJSON.put("_IdServicio", p_nIdServicio );
			oJSON.put("message", p_Message);
			oJSON.put("idMsg", p_IdNotificacion);
			// In org.json, putting a null value removes the key, so a null p_Extras leaves
			// "extras" out of the payload.
			oJSON.put("extras", p_Extras);
		} catch ( JSONException e ) {
			e.printStackTrace();
		}
		oSocketIO.emit("solicita", oJSON, new Ack() {
			@Override
			public void call( Object... arg0 ) {
			}
		});
	}

	private void emitSos( JSONArray p_aDestinos,JSONObject p_oSender, double p_Latitud, double p_Longitud,int p_nIdSos ) {
		// Sends one emit per destination id. The "IMEI" field is the sender IMEI, a dash and the
		// destination id, e.g. "abc" and 7 give "abc-7".
		for(int i =0;i<p_aDestinos.length();i++){		
			try {
			
				// A sender without "Nombre" or "Apellidos" throws inside the loop, and no
				// destination gets an alert.
				String message = p_oSender.getString("Nombre")+" "+p_oSender.getString("Apellidos")+" ha enviado una alerta de SOS";
			
				JSONObject oSOS = new JSONObject();
				oSOS.put("IMEI", _IMEI + "-" + p_aDestinos.getInt(i));
				oSOS.put("idDes", p_aDestinos.getInt(i));
				// 2000 is the code showNotificacion shows as an SOS alert.
				oSOS.put("msg", 2000);
				oSOS.put("message",message);
				oSOS.put("subject", "SOS");
				oSOS.put("sender", p_oSender);		
				oSOS.put("latitud", p_Latitud);
				oSOS.put("longitud", p_Longitud);
				oSOS.put("TipoOri", 1);
				oSOS.put("TipoDes", 1);
				oSOS.put("sos", p_nIdSos);
				
				oSocketIO.emit("solicita", oSOS, new Ack() {
					@Override
					public void call( Object... arg0 ) {
					}
				});
			} catch ( JSONException e ) {
				e.printStackTrace();
			}
		}
	}

	private void emitMsgMeLlego( int p_IdNotificacion) {
		// The gate reopens only in this ack callback. The RECIBIDO status update below is sent
		// right away and does not wait for the ack.
		oSocketIO.emit("llegoEnvio", _IMEI, new Ack() {
			@Override
			public void call( Object... arg0 ) {
				_bllegoenvio = false;	
			}
		});	
		cambiaStatusNoti(p_IdNotificacion,StatusNotificacion.RECIBIDO);
	}

	private void showNotificacion( final String p_Data ) {
		String   					mensaje 		 = "";
		Notificaciones 		notificacion 		 = Notificaciones.NONE;

		try {
			// Both statuses are stored as enum names; when no value is saved, EN_SOLICITAR and
			// OCUPADO are used.
			final StatusServicio statusServicio = StatusServicio.valueOf(_UtilPreferences.ObtienePreferenceStringByKey("StatusServicio", StatusServicio.EN_SOLICITAR.toString()));
			final StatusTaxista statusTaxista  = StatusTaxista.valueOf(_UtilPreferences.ObtienePreferenceStringByKey("StatusTaxista", StatusTaxista.OCUPADO.toString()));
			
			final JSONObject data = new JSONObject(p_Data);
			// getString turns a numeric value into its text form, so "msg" can arrive as 1010 or
			// "1010" and parse to the same code.
			final int idMensaje = Integer.parseInt(data.getString("msg"));
			// The sender fields of the incoming message become the target of the auto-reject
			// reply.
			final int idDestino = data.getInt("idOri");
			final int tipoDestino = data.getInt("TipoOri");
			String extras = "";
			try{
				if( ! data.isNull("extras") ){
					extras = data.getString("extras");
				}
			}catch(JSONException e){
				//NO VIENE LA CADENA DE EXTRAS
			}
			final String _extras = extras;
			
			// The text and kind come from the service status, the user type and the code. Any
			// combination not listed leaves mensaje empty, so nothing is shown. Example: a driver
			// in EN_SOLICITAR whose status is OCUPADO gets 1010 and sees nothing.
			switch ( statusServicio ) {
				case EN_SOLICITAR:
					if ( _TipoUsuario == TipoUsuario.Taxista ) {
						switch ( idMensaje ) {
							case 2000: mensaje = "Alerta de SOS";	  notificacion = Notificaciones.SOS;  break;
							case 1000: mensaje = data.getString("message"); notificacion = Notificaciones.CUSTOM; break;
							case 1010: if ( statusTaxista == StatusTaxista.LIBRE ) { 
																mensaje = "Solicitud de servicio"; notificacion   = Notificaciones.SERVICIO; 
												} 
																break;
							case 1020: mensaje = "";notificacion = Notificaciones.NONE; break;
						}
					} else {
						switch ( idMensaje ) {
							case 1011: mensaje = "Servicio fue aceptado";notificacion = Notificaciones.CUSTOM; break;
							case 1012: mensaje = "Servicio fue rechazado";notificacion = Notificaciones.ALERTA; break;
						}
					}
					break;
				case EN_ESPERA:
					if ( _TipoUsuario == TipoUsuario.Taxista ) {
						switch ( idMensaje ) {							
							case 2000: mensaje = "Alerta de SOS";			notificacion = Notificaciones.SOS;	break;						
							case 1000: mensaje = data.getString("message"); notificacion = Notificaciones.CUSTOM; break;
							case 1031: mensaje = "Servicio fue cancelado por el pasajero";notificacion = Notificaciones.ALERTA; break;
							case 1032: mensaje = "";notificacion = Notificaciones.NONE; break;
						}
					} else {
						switch ( idMensaje ) {
							case 1033: mensaje = "Servicio fue cancelado por el conductor";notificacion = Notificaciones.ALERTA; break;
							case 1034: mensaje = "";notificacion = Notificaciones.NONE; break;
							case 1041: mensaje = "La unidad a llegado a su ubicación";notificacion = Notificaciones.COSMIC; break;
							case 1042: mensaje = "La unidad se encuentra cerca de usted";notificacion = Notificaciones.COSMIC; break;
						}
					}
					break;
				case EN_SERVICIO:
					if ( _TipoUsuario == TipoUsuario.Taxista ) {
						switch ( idMensaje ) {
							case 2000: mensaje = "Alerta de SOS";			notificacion = Notificaciones.SOS;	break;
							case 1000: mensaje = data.getString("message"); notificacion = Notificaciones.CUSTOM; break;
							case 1060: mensaje = "Servicio terminado";notificacion = Notificaciones.CUSTOM; break;
						}
					} else {
						switch ( idMensaje ) {
							case 1033: break;
							case 1060: mensaje = "Servicio terminado"; notificacion = Notificaciones.CUSTOM; break;
						}
					}
					break;
			}
			
			// Requires both text and kind, so cases such as 1020, or 1010 while OCUPADO, show no
			// notification.
			if ( !mensaje.isEmpty() && notificacion != Notificaciones.NONE ) {
				_Util.notificacion(mensaje,notificacion);				
				// Keeps the raw payload of the notification being shown; eliminaNotificacion
				// clears it.
				_UtilPreferences.GuardarPreferencia("NotificationData", data.toString());

				// Solicitud no atendida en 15 s: se rechaza automáticamente
				if ( Integer.parseInt(data.getString("msg")) == 1010 && statusTaxista == StatusTaxista.LIBRE ) {
					// A newer request replaces the pending one, as its notification does.
					if ( _TimerServicio != null ) {
						// A newer request cancels the previous timer so that only one auto-reject
						// stays pending.
						_TimerServicio.cancel();
					}
					_TimerServicio	= new Timer();
					_TaskServicio = new TimerTask() {
						@Override
						public void run( ) {
							// A Timer thread has no Looper, and the calls below run on it. Each
							// request gets a new Timer, so prepare runs only once per thread.
							Looper.prepare();
							// Cancels this task's own timer from inside the task; the current run
							// still finishes.
							eliminaNotificacion();
							// Sends 1012 to the original sender, the code the passenger side shows
							// as a rejected service. The request's extras are sent back with it.
							emitMsg(1012,idDestino,tipoDestino,0,"",0,_extras);
							// statusTaxista was captured when the notification was built and is
							// LIBRE here because of the guard above, so the status change follows
							// the first call.
							descuentaSaldoTaxista(statusTaxista);
						}
					};
					_TimerServicio.schedule(_TaskServicio, 15000);
				}
			}
		} catch ( JSONException e1 ) {
			e1.printStackTrace();
		}
	}

	/**
	 * Public, and also run from the clear-notifications broadcast. It cancels any pending
	 * auto-reject, so dismissing a request this way also stops it from being rejected.
	 */
	public void eliminaNotificacion() {
		try {
			if ( _TaskServicio != null ) {
				_TaskServicio.cancel();
			}

			if ( _TimerServicio != null ) {
				_TimerServicio.cancel();
				_TimerServicio.purge();
			}

			_TaskServicio = null;
			_TimerServicio = null;

			// Removes the notification whose id comes from InfoAplicacion.
			_NotificationManager.cancel(InfoAplicacion.getIdNotificaiones());
			_UtilPreferences.GuardarPreferencia( "NotificationData", "");
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	private void descuentaSaldoTaxista( final StatusTaxista p_StatusTaxista) {

		// The listener runs whatever the response contains; the result is not checked.
		ServiciosController descuentaSaldo = new ServiciosController(UrlServicios.DESCUENTA_SALDO_TAXISTA, RequestMethod.POST);
		descuentaSaldo.setListenerResult( new IListenerResult() {
			@Override
			public void onProcessFinish( String p_Response ) {
				if ( p_StatusTaxista == StatusTaxista.LIBRE ) {
					changeStatusTaxi();
				}
			}
		});
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI",_IMEI));
		descuentaSaldo.execute(params);
	}

	private void changeStatusTaxi( ) {
		ServiciosController oCambiaStatus = new ServiciosController(UrlServicios.CAMBIO_STATUS, RequestMethod.POST);
		oCambiaStatus.setListenerResult( new IListenerResult() {
			@Override
			public void onProcessFinish(String result) {
				GuardarPosition();
				// Storing OCUPADO stops later 1010 requests from showing a notification, because
				// of the LIBRE check in showNotificacion.
				_UtilPreferences.GuardarPreferencia("StatusTaxista", StatusTaxista.OCUPADO.toString());
			}
		});

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI",_IMEI));
		oCambiaStatus.execute(params);
	}

	private void cambiaStatusNoti(int p_IdNotificacion,StatusNotificacion p_StatusNotificacion) {
		// Both checks are repeated here because emitMsgMeLlego calls this directly with an id that
		// may be 0.
		if( p_IdNotificacion > 0 && p_StatusNotificacion != StatusNotificacion.NONE ){
			
			ServiciosController oCambiaStatus = new ServiciosController(UrlServicios.CAMBIO_STATUS_MENSAJE, RequestMethod.POST);		
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add( new BasicNameValuePair( "_id", String.valueOf(p_IdNotificacion) ) );
			// The status is sent as an ordinal, so reordering StatusNotificacion changes the value
			// the server receives.
			params.add( new BasicNameValuePair( "Status", String.valueOf(p_StatusNotificacion.ordinal()) ) );
			oCambiaStatus.execute(params);
		}
	}
	
	private void GuardarPosition() {
		// Sent as a local broadcast; nothing here checks whether any receiver handles it.
		Intent intent = new Intent("PositionService-GuardarPosition");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}	
}
