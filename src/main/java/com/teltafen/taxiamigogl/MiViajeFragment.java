/*
 * Runs the ride screen for both passengers and drivers. It keeps a local service state
 * (requesting, waiting, in service) and redraws the map through MapaController whenever
 * setViewServicio changes that state. State arrives from three sources: server calls made through
 * ServiciosController, local broadcasts from the position and socket services, and the user's
 * choices in dialogs. The broadcasts are only received between onResume and onPause. Outgoing
 * socket messages go out as local broadcasts from emitMSG, which reads the current service,
 * counterpart and destination-type fields, so callers set those fields first. Timers drive the
 * periodic image refresh, the 20-second wait for a reply and the 15-second auto-reject of an
 * incoming request.
 */
package com.teltafen.taxiamigogl;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.teltafen.taxiamigogl.app.AppController;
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
import com.teltafen.taxiamigogl.servicios.MapaController;
import com.teltafen.taxiamigogl.servicios.PositionService;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.utilerias.Constantes;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class MiViajeFragment extends Fragment {
	
	/**
	 * Starts as None in the constructor. onCreateView replaces it with the logged-in user's type,
	 * and every later branch picks the passenger or driver path from it.
	 */
	private TipoUsuario _TipoUsuario;	
	/**
	 * Current local service state. Each value is mirrored into the "StatusServicio" preference by
	 * setViewServicio and loadStatusServicio.
	 */
	private StatusServicio _StatusServicio;
	private StatusTaxista _StatusTaxista;
	private TipoDestino _TipoDestino;
	private MapaController _MapaController;
	private Usuario _Usuario; 
	private UtileriasPreferences _UtileriasPreferences;
	private Activity _Activity;
	/**
	 * _PasajeroInfo holds the passenger properties reported by the map's onPasajeroLoaded
	 * callback. Each setViewServicio change to EN_SOLICITAR or EN_SERVICIO empties it.
	 */
	private String _IMEI = "", _Referencia = "", _Direccion="", _PasajeroInfo="";
	/**
	 * _nIdDestino is the other party of the service: the driver id for a passenger and the
	 * passenger id for a driver. emitMSG sends it as the message destination.
	 */
	private int _nIdDestino, _nIdServicio, _nIdSOS, _nIdTaxista;
	private String _NombreUsuario = "", _Extras = "";
	/**
	 * _bUnidadCerca and _bUnidadEnUbica keep the near and on-site notices from firing more than
	 * once per service. The two validation flags stay true until the server reports no balance or
	 * a block.
	 */
	private boolean _bUnidadCerca = false, _bUnidadEnUbica=false, _bEnSOS, _bValidacionSaldo, _bValidacionBloqueo;
	private Util _Util;	 
	
	private NetworkImageView imgFoto;
	/**
	 * tmrPlaying repeats the image download, tmrClose closes the screen once after going offline,
	 * and tmrConfirmacion is the one-shot 20-second wait for a reply.
	 */
	private Timer tmrPlaying,tmrClose,tmrConfirmacion;
	private TimerTask tskPlaying,tskConfirmacion;
	private TextView txtNombre, txtTaxi, txtModelo, txtPlacas, txtWifi,txtEstatus,txtDistancia;
	private ImageButton btnZoomIn, btnZoomOut;
	private LinearLayout lyMVInfoTaxista;
	private ImageView btnCompartir;
	/**
	 * The user's preferred map lock. It is applied only while no service is active; waiting and
	 * in-service states always unlock the map.
	 */
	private boolean _bMapaFijo = false;
	private IListenerStatusBanner _ListenerStatusBanner;
	private IListenerClick _IListenerClick;
	private ImageView viewImage;
	
	/**
	 * Guards loadVideoStatusServicio so that it starts the image polling timer only once.
	 */
	private Boolean isPlayingStarted = false;
	
	
	/**
	 * Gives every field a known value before onCreateView runs. Both validations begin as passed,
	 * so requests are allowed until a server answer clears _bValidacionBloqueo.
	 */
	public MiViajeFragment() {
		_TipoUsuario = TipoUsuario.None;
		_bEnSOS = false;
		_StatusServicio = StatusServicio.EN_SOLICITAR;
		_StatusTaxista = StatusTaxista.LIBRE;
		_TipoDestino = TipoDestino.MOVIL;
		_IMEI = "";
		_Referencia = "";
		_Direccion = "";
		_PasajeroInfo = "";
		_nIdDestino = 0;
		_nIdServicio = 0;
		_nIdSOS = 0;
		_nIdTaxista = 0;
		_NombreUsuario = "";
		_Extras = "";
		_bUnidadCerca = false;
		_bUnidadEnUbica = false;
		_bEnSOS = false;
		_bValidacionSaldo = true;
		_bValidacionBloqueo = true;
		_bMapaFijo = false;
	}	
	
	/**
	 * Handles "TrackingFragment-setPosicion" broadcasts. Each fix moves the own marker, and for a
	 * driver who is waiting, the reported distance drives the near and on-site notices.
	 */
	private BroadcastReceiver setPosicionBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	//Recibir los datos de la posicion
        	boolean bOnlyPosition = intent.getBooleanExtra("bOnlyPosition", true);
        	// Both coordinates and the distance default to 0 when the extra is missing. A distance
        	// of 0 therefore skips the proximity check below.
        	double stLatitude = intent.getDoubleExtra("getLatitude", 0);
            double sLongitude = intent.getDoubleExtra("getLongitude", 0);
            double nMetros = intent.getDoubleExtra("nDistance", 0);
            
            //SetPosicion de Mi Posicion Actual
            _MapaController.setMiPosicion(new GeoPoint(stLatitude, sLongitude));
            
            // For a position-only update, only a driver's marker is redrawn, with the in-service
            // icon while carrying a passenger. Any other update makes a passenger redraw the whole
            // current state.
            if (bOnlyPosition){
            	if (_TipoUsuario == TipoUsuario.Taxista){
	            	if (_StatusServicio == StatusServicio.EN_SERVICIO)
	            		_MapaController.dibujaMiPosicion(R.drawable.servicio_position, _StatusServicio);
	            	else
	            		_MapaController.dibujaMiPosicion(R.drawable.my_position, _StatusServicio);
	            	
		            _MapaController.setCenter();
            	}
            }else{
            	if (_TipoUsuario == TipoUsuario.Pasajero)
	            	setViewServicio(_StatusServicio, false);
            }
          
            // Proximity runs only for a driver in EN_ESPERA. The two thresholds come from
            // Constantes, and the on-site check is tested first.
            if (_TipoUsuario == TipoUsuario.Taxista 
        			&& _StatusServicio == StatusServicio.EN_ESPERA
        			&& nMetros > 0){
        		
        		if (nMetros < Constantes.CercaniaMinima && !_bUnidadEnUbica){
        			// Remembers whether the unit was already flagged near before both flags are
        			// set. setStatusServicioEnElLugar then runs only if the 1042 branch has not
        			// already called it.
        			boolean bUnidadCerca = _bUnidadCerca;
        			
        			_bUnidadCerca = true;
        			_bUnidadEnUbica=true;
        			emitMSG(1041);//Unidad en la ubicacion
        			// Trace: the first fix inside the maximum sends 1042 and the server update. A
        			// later fix inside the minimum sends 1041 without a second update. A first fix
        			// already inside the minimum sends 1041 and the update together.
        			if (!bUnidadCerca){
        				setStatusServicioEnElLugar();
        			}
        		}else if (nMetros < Constantes.CercaniaMaxima && !_bUnidadCerca){
        			_bUnidadCerca = true;        			
        			emitMSG(1042);//Unidad cerca
        			setStatusServicioEnElLugar();
        		}
        	}
        }        
    };

    /**
     * Handles "TrackingFragment-TaxiEnBase" broadcasts, which only matter for drivers. The
     * "Status" extra selects the banner, and any active service is dropped back to EN_SOLICITAR.
     */
    private BroadcastReceiver listenerTaxiEnBase = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String message = intent.getStringExtra("Message");
        	String status = intent.getStringExtra("Status");
        	
        	if (_TipoUsuario == TipoUsuario.Taxista){
	        	// The status values are compared ignoring case. A status of "1" also appends the
	        	// broadcast message to the banner text.
	        	if (status.equalsIgnoreCase("Suspendido")){
	        		if (_ListenerStatusBanner != null){	        			
	        			_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Suspendido", StatusBanner.Suspendido);
	            	}
	        		
	        		// Only clears the map and resets the view when a service is active. A driver
	        		// already requesting keeps the current drawing.
	        		if (_StatusServicio != StatusServicio.EN_SOLICITAR){
	        			_MapaController.clear();
	        			_MapaController.setNullLayers();
	        			setViewServicio(StatusServicio.EN_SOLICITAR, false);
	        		}
	        	}else if (status.equalsIgnoreCase("OffLine")){	        			
	        		if (_ListenerStatusBanner != null){	        			
	        			_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Desconectado", StatusBanner.Offline);
	            	}
	        		
	        		if (_StatusServicio != StatusServicio.EN_SOLICITAR){
	        			_MapaController.clear();
	        			_MapaController.setNullLayers();
	        			setViewServicio(StatusServicio.EN_SOLICITAR, false);
	        		}
	        		
	        		// The close timer is created only while tmrClose is null. It is never set back
	        		// to null, so at most one delayed close is scheduled for this fragment's
	        		// lifetime.
	        		if (tmrClose == null){
		                tmrClose = new Timer();
		                TimerTask tskClose  = new TimerTask() {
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
		                // After 10000 ms the task calls the registered click listener, if any, on
		                // the timer thread.
		                tmrClose.schedule(tskClose, 10000);
	            	}
	        	}else if (status.equalsIgnoreCase("4")){
	        		if (_ListenerStatusBanner != null){	        			
	        			_ListenerStatusBanner.onSetTextViewBanner("  Usted Esta Ocupado", StatusBanner.Sin_Servicio_Ocupado);
	            	}
	        		
	        		if (_StatusServicio != StatusServicio.EN_SOLICITAR){
	        			_MapaController.clear();
	        			_MapaController.setNullLayers();
	        			setViewServicio(StatusServicio.EN_SOLICITAR, false);	        			
	        		}
	        		// The driver's status is updated without sound, then persisted by
	        		// setStatusTaxi.
	        		setStatusTaxi(StatusTaxista.OCUPADO, false);
	        	}else if (status.equalsIgnoreCase("1")){        		
	        		String msgBase = "  Usted Esta Libre" + message;    		
	        		if (_ListenerStatusBanner != null){      
	        			_ListenerStatusBanner.onSetTextViewBanner(msgBase, StatusBanner.Sin_Servicio_Libre);
	        		}
	        		setViewServicio(StatusServicio.EN_SOLICITAR, false);
	        		setStatusTaxi(StatusTaxista.LIBRE, false);
	        	}else{
	        		setViewServicio(_StatusServicio, false);
	        	}
        	}  	
        }        
    };
    
    
    
    /**
     * Handles "TrackingFragment-listenerMSG" broadcasts. The JSON payload goes to
     * showDialogNotificacion with sound enabled.
     */
    private BroadcastReceiver listenerMSGBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	//Recibir los datos del Listener
        	final String sData = intent.getStringExtra("sListenerMSG");       	
        	showDialogNotificacion(sData, true);
        }        
    };
    
    /**
     * Handles "TrackingFragment-validaProviderPosition", the broadcast that starts the screen's
     * server sync. Without an active GPS provider the host activity is finished.
     */
    private BroadcastReceiver validaProviderPositionBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	//Recibir los datos de la posicion
        	boolean bEnabledGPS = intent.getBooleanExtra("bEnabledGPS", false);
        	// bPositionGPS tells whether the fix came from GPS. bPositionPref tells whether it is
        	// the last position saved in preferences. loadStatusServicio uses both to pick its
        	// warning toast.
        	boolean bPositionGPS = intent.getBooleanExtra("bPositionGPS", false);
        	boolean bPositionPref = intent.getBooleanExtra("bPositionPreferences", false);
        	
        	if (!bEnabledGPS){
        		Toast.makeText(_Activity, "No se encontro un proveedor GPS activo", Toast.LENGTH_LONG).show();
        		_Activity.finish();
        	}else{
        		double stLatitude = intent.getDoubleExtra("getLatitude", 0);
                double sLongitude = intent.getDoubleExtra("getLongitude", 0);
                loadStatusServicio(stLatitude, sLongitude, bPositionGPS, bPositionPref);
        	}        	         
        };        
    };
    
    /**
     * Builds the view and the map controller. The user preferences must load before MapaController
     * is built, because it takes the user type. Receivers are registered later, in onResume.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_miviaje, container, false);
		
		_Activity = getActivity();
		
		//Obtener Opciones del Usuario loggeado
		this._Util = new Util(_Activity);		
		_UtileriasPreferences = new UtileriasPreferences(_Activity);
		_Usuario = _UtileriasPreferences.ObtieneUsuarioLogin();
		// The type is still None only on the first creation of this instance. A recreated view
		// keeps the type, IMEI and name already loaded.
		if (_TipoUsuario == TipoUsuario.None)
			loadPreference();
		
		//Instancear Servicios
        _MapaController	= new MapaController(_Activity, _TipoUsuario);
        // Map callbacks route taps back into this fragment: cancelling SOS, opening a driver or
        // passenger dialog, and caching the passenger properties for later.
        _MapaController.setComponentes((MapView)rootView.findViewById(R.id.maptrakin2));
        
        //Listener para las acciones en la seleccion del mapa
        _MapaController.setIListenerMapa(new IListenerMapa() {			
			@Override
			public void onCancelarSOS() {
				showDialogCancelaSOS();				
			}			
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
        });
        // Starts from an empty map; the real state is drawn once the provider broadcast triggers
        // loadStatusServicio.
        _MapaController.clear();
        _MapaController.setNullLayers(); 
        
        //Componentes Seleccion de Taxista
        lyMVInfoTaxista = (LinearLayout) rootView.findViewById(R.id.lyMVInfoTaxista);
        
        imgFoto = (NetworkImageView) rootView.findViewById(R.id.FotoMVTraxista);		
		txtNombre = (TextView) rootView.findViewById(R.id.txtMVTaxistaNombre);
		txtTaxi = (TextView) rootView.findViewById(R.id.txtMVTaxistaTaxi);
		txtModelo = (TextView) rootView.findViewById(R.id.txtMVTaxistaModelo);
		txtPlacas = (TextView) rootView.findViewById(R.id.txtMVTaxistaPlacas);
		txtWifi = (TextView) rootView.findViewById(R.id.txtMVTaxistaWifi);
		
		btnZoomIn = (ImageButton) rootView.findViewById(R.id.imgBotonMas);
		btnZoomOut = (ImageButton) rootView.findViewById(R.id.imgBotonMenos);
		btnCompartir = (ImageButton) rootView.findViewById(R.id.btnCompartir);
		btnZoomIn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				_MapaController.ZoomIn();							
			}
		});
		
		btnZoomOut.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				_MapaController.ZoomOut();
			}
		});
		
		btnCompartir.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				CompartirViewService();
			}
		});
		
		// Target of GetImageToURL; each completed download replaces its bitmap.
		viewImage = (ImageView) rootView.findViewById(R.id.viewImage);
		
        // Makes its own status request, independent of the position flow. It fills the driver card
        // and may start the image polling.
        loadVideoStatusServicio();
		
		return rootView;
	}
	/**
	 * Shares a text that embeds the current service id and driver id. Without a service id above
	 * 0, only a toast is shown.
	 */
	private void CompartirViewService() {
		if (_nIdServicio > 0){
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Compartir Servicio");
			shareIntent.putExtra(Intent.EXTRA_TEXT, "http://servidor.example:8082/MVC/media/ViewMediaService.php?Service="+String.valueOf(_nIdServicio)+"&Operator="+String.valueOf(_nIdTaxista));
	        try{
	            // The chooser lets the user pick any app that takes plain text. If none can handle
	            // it, ActivityNotFoundException leads to the toast.
	            startActivity(Intent.createChooser(shareIntent, "Compartir Servicio"));
	        }catch (ActivityNotFoundException ex){
	            Toast.makeText(_Activity, "Whatsapp no esta Instalado.", Toast.LENGTH_LONG).show();
	        }
		}else{
			Toast.makeText(_Activity, "No tiene un Servicio activo para Compartir.", Toast.LENGTH_LONG).show();
		}
		
	}
	
	/**
	 * Polls the service image every 10 seconds, first run immediately. The Handler is bound to the
	 * calling thread's Looper, so each download starts on that thread and not on the Timer thread.
	 */
	private void startTimerPlaying(){
		
		final Handler handler = new Handler();		
		 tmrPlaying = new Timer();
		 tskPlaying  = new TimerTask() {
			 
            @Override
            public void run() {
            	handler.post(new Runnable() {
					
					@Override
					public void run() {
	            		// _nIdServicio is read at each tick, so a changed service id changes the
	            		// image requested next.
	            		new GetImageToURL().execute("http://servidor.example:8082/MVC/media/images/IMAGE_"+_nIdServicio+".jpg");
					}
				});
            }
		 };
	
		 // The first argument is the delay and the second the period, both in milliseconds: 0 and
		 // then every 10000.
		 tmrPlaying.schedule(tskPlaying, 0, 10000);
		
		
	}
	
	/**
	 * Cancels the polling task and its timer; purge drops the cancelled task from the timer queue.
	 * Fields left null are skipped.
	 */
	private void stopTimerPlaying(){
		 if (tskPlaying != null)
			 tskPlaying.cancel();  
		 
		 if (tmrPlaying != null){	            	 
			 tmrPlaying.cancel();
			 tmrPlaying.purge();
		 }
	}
	
	/**
	 * Downloads one bitmap off the UI thread and shows it in viewImage.
	 */
	private class GetImageToURL extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			//descarga imagen desde url
			try {
	            URL url = new URL(params[0]);
	            HttpURLConnection conn= (HttpURLConnection)url.openConnection();                        
	            conn.setDoInput(true);
	            conn.connect();
	            
	            InputStream input = conn.getInputStream();
                
	            // BitmapFactory returns null for data it cannot decode. An IOException also yields
	            // null, and onPostExecute then clears the image.
	            Bitmap imagen = BitmapFactory.decodeStream(input);
	            input.close();
	            conn.disconnect();
	            return imagen;
	        } catch (IOException e) {
	            return null;
	        }
		}
		@Override
		protected void onPostExecute(Bitmap image) {
			//cargar imagen descargada en imageview		
			viewImage.setImageBitmap(image);
		}
	}
	/**
	 * Stops the image polling before the fragment is torn down, so that no further downloads are
	 * posted for this fragment.
	 */
	@Override
	public void onDestroy() {
		stopTimerPlaying();
		super.onDestroy();
	}

	/**
	 * Starts PositionService, then registers the four local receivers. They stay active only until
	 * onPause unregisters them, so broadcasts sent while paused are not handled here.
	 */
	@Override
    public void onResume() {
		super.onResume();
		loadServices();
		LocalBroadcastManager.getInstance(_Activity).registerReceiver(listenerMSGBroadcast, new IntentFilter("TrackingFragment-listenerMSG"));      
	    LocalBroadcastManager.getInstance(_Activity).registerReceiver(setPosicionBroadcast, new IntentFilter("TrackingFragment-setPosicion"));
	    LocalBroadcastManager.getInstance(_Activity).registerReceiver(validaProviderPositionBroadcast, new IntentFilter("TrackingFragment-validaProviderPosition"));
	    LocalBroadcastManager.getInstance(_Activity).registerReceiver(listenerTaxiEnBase, new IntentFilter("TrackingFragment-TaxiEnBase"));	 
    }
	
	/**
	 * Unregisters the same four receivers registered in onResume, keeping registration balanced
	 * across the pause and resume cycle.
	 */
	@Override
	public void onPause() {
	    super.onPause();
	    LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(listenerMSGBroadcast);
	    LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(setPosicionBroadcast);
	    LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(validaProviderPositionBroadcast);
	    LocalBroadcastManager.getInstance(_Activity).unregisterReceiver(listenerTaxiEnBase);
	}
	
	/**
	 * Needs onCreateView to have run first, since the map controller is created there.
	 */
	public GeoPoint getPosicionMapa(){
		return _MapaController.getMiPosicion();
	}
	
	/**
	 * Stores the lock preference and applies it right away. setViewServicio applies it again each
	 * time the state returns to EN_SOLICITAR.
	 */
	public void setMapaFijo (boolean p_Fixed){
		_bMapaFijo = p_Fixed;
		_MapaController.setFijo(_bMapaFijo);
	}
	
	public void setListenerStatusBanner(IListenerStatusBanner p_IListenerStatusBanner){
		_ListenerStatusBanner = p_IListenerStatusBanner; 
	}
	
	public void setListenerClick(IListenerClick p_IListenerClick){
		_IListenerClick = p_IListenerClick; 
	}
	
	/**
	 * Uses the application context, so the position service is started independently of this
	 * activity instance.
	 */
	private void loadServices(){		
		_Activity.getApplicationContext().startService(new Intent(_Activity.getApplicationContext(), PositionService.class));
	}
	
	/**
	 * Reads the stored IMEI (empty when unset) and the logged-in user's name and type. The IMEI is
	 * the key for most server requests made here.
	 */
	private void loadPreference(){	
		UtileriasPreferences utileriasPreferences = new UtileriasPreferences(_Activity);
		_IMEI = utileriasPreferences.ObtienePreferenceStringByKey(Constantes.KeyIMEI, "");
		Usuario usuario = utileriasPreferences.ObtieneUsuarioLogin();
		_NombreUsuario = usuario.getUsuario();
		_TipoUsuario = usuario.getTipoUsuario();
	}
	
	/**
	 * Central state switch. It persists the state, resets the per-service flags where needed and
	 * redraws the map. When p_ValidaOperaciones is true it also checks a passenger's block or a
	 * driver's balance on the server.
	 */
	private void setViewServicio(StatusServicio p_StatusServicio, boolean p_ValidaOperaciones){
		_UtileriasPreferences.GuardarPreferencia("StatusServicio", p_StatusServicio.toString());
		_StatusServicio = p_StatusServicio;
		
		switch(p_StatusServicio){
			// Leaving a service: the destination is cleared with 0, 0, and the near and on-site
			// flags and the passenger info are reset, so the next service starts from scratch.
			case EN_SOLICITAR:
				SetDestino(0, 0);
				_bUnidadCerca = false;
				_bUnidadEnUbica = false;
				_PasajeroInfo = "";
				
				_MapaController.setFijo(_bMapaFijo);
				if (_TipoUsuario == TipoUsuario.Pasajero){
					if (_ListenerStatusBanner != null)				
						_ListenerStatusBanner.onSetTextViewBanner("", StatusBanner.Sin_Servicio);	
					
					// Only reset paths that ask for validation query the block. Its answer sets
					// _bValidacionBloqueo, which later decides whether a driver may be requested.
					if (p_ValidaOperaciones){					
						validaBloqueoPasajero(new IListenerResult() {							
							@Override
							public void onProcessFinish(String p_Response) {
								showDialogBolqueoPasajero(p_Response);							
							}
						});
					}					
					_MapaController.dibujaTaxisCercanos();
				}else{//Taxista	
					if (p_ValidaOperaciones){
						validaSaldoTaxista(new IListenerResult() {							
							@Override
							public void onProcessFinish(String p_Response) {
								try{
									JSONObject saldoTaxista = new JSONObject(p_Response);
									int saldo =saldoTaxista.getInt("Balance");
									// The server's TipoCobro integer is used as the enum ordinal,
									// and Balance is read as an int.
									TipoCobro tipoCobro = TipoCobro.values()[saldoTaxista.getInt("TipoCobro")];
									showDialogSaldoTaxista(saldo, tipoCobro);
								}catch (JSONException ex) {
									ex.printStackTrace();
								}
							}
						});
					}
				}
				
				// Both user types get the plain position icon and a centred map in this state.
				_MapaController.dibujaMiPosicion(R.drawable.my_position, p_StatusServicio);
				
				_MapaController.setCenter();					
				break;				
			// Waiting for pickup: the map is unlocked and the route plus the passenger's position
			// are drawn.
			case EN_ESPERA:
				_MapaController.setFijo(false);
				
				if (_TipoUsuario == TipoUsuario.Pasajero){
					if (_ListenerStatusBanner != null)
						_ListenerStatusBanner.onSetTextViewBanner("", StatusBanner.Buscando_Pasajero);	
					// The passenger side passes its IMEI and 0 as the destination. The driver side
					// passes _nIdDestino and "0".
					_MapaController.dibujaRutaPropuesta(_nIdServicio, 0, _IMEI);
					_MapaController.dibujaServicioTaxiEspera(_nIdServicio);
					_MapaController.dibujaPosicionPasajero(_nIdServicio, new IListenerResult() {
						
						@Override
						public void onProcessFinish(String p_Response) {
							
						}
					}, _TipoDestino);
				}else{				
					if (_ListenerStatusBanner != null)
						_ListenerStatusBanner.onSetTextViewBanner("  Buscando al Pasajero", StatusBanner.Buscando_Pasajero);	
					_MapaController.dibujaRutaPropuesta(_nIdServicio, _nIdDestino, "0");
					_MapaController.dibujaServicioTaxiEspera(_nIdServicio);					
					_MapaController.dibujaPosicionPasajero(_nIdServicio, new IListenerResult() {
						
						@Override
						public void onProcessFinish(String p_Response) {
							try{
								// The passenger point arrives as a JSON array. Index 1 is passed
								// as latitude and index 0 as longitude, then forwarded to
								// PositionService as the destination for distance tracking.
								JSONArray cordinates = new JSONArray(p_Response);
								SetDestino(cordinates.getDouble(1), cordinates.getDouble(0));
							}catch (JSONException e) {
								e.printStackTrace();
							}						
						}
					}, _TipoDestino);
					_MapaController.dibujaMiPosicion(R.drawable.my_position, p_StatusServicio);
					_MapaController.setCenter();
				}				
				break;				
			// Passenger on board: the per-service flags are reset again, so that no near or
			// on-site notice fires during the ride.
			case EN_SERVICIO:
				SetDestino(0, 0);
				_bUnidadCerca = false;
				_bUnidadEnUbica = false;
				_PasajeroInfo = "";
				
				_MapaController.setFijo(false);
				_MapaController.dibujaServicioTaxiAbordo(_nIdServicio);
				if (_TipoUsuario == TipoUsuario.Taxista){
					_MapaController.dibujaMiPosicion(R.drawable.servicio_position, p_StatusServicio);				
					_MapaController.setCenter();
				}
				if (_ListenerStatusBanner != null)			
					_ListenerStatusBanner.onSetTextViewBanner(" En Servicio", StatusBanner.Con_Pasajero_Abordo);				
				break;				
		}
		
		// Every clear wipes the map layers, so an accepted SOS is redrawn after each state change
		// until it is cancelled.
		if (_bEnSOS){
			_MapaController.dibujaPosicionSOS(_nIdSOS, true);
		}
	}
	
	/**
	 * Warns a driver about a low balance, and logs the driver off when nothing is left.
	 * Per-service billing warns at 5 or less, any other type at 1 or less.
	 */
	private void showDialogSaldoTaxista(int p_Saldo, TipoCobro p_TipoCobro){
		boolean showDialog;
		
		if (p_TipoCobro == TipoCobro.SERVICIOS)
			showDialog = p_Saldo <= 5;
		else
			showDialog = p_Saldo <= 1;
		
		// Any balance at or below 0 is inside both warning thresholds, so this flag is only tested
		// where the dialog is shown.
		boolean sinSaldo = p_Saldo<=0;
		
		_bValidacionSaldo = true;
		
		// Examples: 3 under SERVICIOS shows the dialog and keeps the driver logged in; 0 shows it
		// and logs off; 2 under another type shows nothing.
		if (showDialog){
			String mensaje = " Su saldo es de: "+p_Saldo+" "+p_TipoCobro.toString()+", \n pase a la central a recargar";		
			if (sinSaldo)
				_bValidacionSaldo = false;			 
	    			
	    	final AlertCustoms alertValidaSaldo	= new AlertCustoms(_Activity);    	
	    	alertValidaSaldo.setMensaje(mensaje);
	    	alertValidaSaldo.setTipoAlertCustoms(TipoAlertCustoms.Enterado);    	
	    	alertValidaSaldo.show();
	    	    	
	    	_Util.playSound(Sonidos.CUSTOM);			
		}
		
		if (!_bValidacionSaldo)
			logoffTaxista();
		
	}
	
	/**
	 * Shows the remaining block time to a passenger whose account is inactive. The result is
	 * stored as _bValidacionBloqueo.
	 */
	@SuppressLint("DefaultLocale")
	private void showDialogBolqueoPasajero(String p_Response){
		
		try {			
			final JSONObject bloqueo = new JSONObject(p_Response);
			boolean activo = (bloqueo.getInt("Activo") == 1);
			// Formatting with zero decimals and parsing back rounds the minutes to a whole number.
			// For example, 134.6 becomes 135.0.
			double minutos = Double.parseDouble(String.format("%-12.0f", bloqueo.getDouble("Minutos")));
			// The dialog is shown only when the account is inactive and time remains. The
			// validation passes exactly when no dialog is shown.
			boolean showDialog = !activo && minutos > 0;
			
			if (showDialog){					
				// Trace: 45 gives "45 min."; 135 gives hrs 2 and min 15, shown as "2 hrs, 15
				// min.".
				int min = (int) minutos;
				String tiempo = "";
				if (min < 60)
					tiempo = min + " min.";
				else{
					int hrs = min/60;
					min = min%60;
					tiempo = hrs + " hrs, " + min + " min.";
				}
				
		    	final AlertCustoms alertBloqueo	= new AlertCustoms(_Activity);    	
		    	alertBloqueo.setMensaje("Su cuenta ha sido bloqueda por exceso de cancelaciones.\n\nSerá restaurada en "+tiempo);
		    	alertBloqueo.setTipoAlertCustoms(TipoAlertCustoms.Enterado);    	
		    	alertBloqueo.show();   	
		    	_Util.playSound(Sonidos.CUSTOM);	
			}
			_bValidacionBloqueo = !showDialog;
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}
	   
	/**
	 * Entry point after a usable position arrives. It asks the server for the IMEI's active
	 * service, sets the ids and state, replays any stored notification, then redraws everything
	 * with validations.
	 */
	private void loadStatusServicio(final double p_Latitud, final double p_Longitud, final boolean p_PositionGps, final boolean p_PositionPref){
		final ServiciosController validaStatus = new ServiciosController(UrlServicios.VALIDA_STATUS, RequestMethod.POST); 
    	validaStatus.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String result) {
				try{
					final JSONObject oJson=new JSONObject(result);
					
					// An _id of 0 means no active service. Otherwise Tipo is used as the
					// TipoDestino ordinal.
					if (oJson.getInt("_id") == 0){
						_nIdServicio = 0;
						_StatusServicio = StatusServicio.EN_SOLICITAR;
					}else{
						_nIdServicio = oJson.getInt("_id");
						_TipoDestino = TipoDestino.values()[oJson.getInt("Tipo")];
						
						// The counterpart id depends on who is looking: a passenger stores the
						// driver, a driver stores the passenger.
						if (_TipoUsuario == TipoUsuario.Pasajero)
							_nIdDestino = oJson.getInt("idTaxista");
						else
							_nIdDestino = oJson.getInt("idPasajero");
						
						// Server status 0 and 1 both map to waiting. Status 0 also marks the unit
						// as already near, which suppresses the near notice. Status 2 maps to in
						// service; other values leave the state unchanged.
						if (oJson.getInt("Status") == 1 || oJson.getInt("Status") == 0){
							_StatusServicio = StatusServicio.EN_ESPERA;
							if (oJson.getInt("Status") == 0)
								_bUnidadCerca = true;
						}else if (oJson.getInt("Status") == 2)
							_StatusServicio = StatusServicio.EN_SERVICIO;
					}	
					
					//Guardar el Status del Servicio
					_UtileriasPreferences.GuardarPreferencia("StatusServicio", _StatusServicio.toString());
					
					boolean sonido = true;	
					// A notification stored while the screen was not listening is replayed without
					// sound. The socket service is then asked to clear it, and the driver status
					// sound is muted too.
					String notificationData = _UtileriasPreferences.ObtienePreferenceStringByKey("NotificationData", "");
	                
					if (notificationData != ""){
	                	showDialogNotificacion(notificationData, false);
	                	Intent intent = new Intent("SocketIOService-clearNotificacionesBroadcast");
	                	LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
	                	sonido = false;
	                }
	                
	                //Si el Usuario es Taxista sino es Pasajero
	                if (_TipoUsuario == TipoUsuario.Taxista)
	                	loadStatusTaxi(sonido);
	                
	                // The position is set before the redraw, because the state drawing uses the
	                // own position.
	                _MapaController.setMiPosicion(new GeoPoint(p_Latitud, p_Longitud));
					_MapaController.clear();
					_MapaController.setNullLayers();	
					setViewServicio(_StatusServicio, true);
					
					// Without a GPS fix the map zooms out to level 14. The toast tells whether a
					// saved position or no position was used.
					if (!p_PositionGps){					
						_MapaController.setZoom(14);
						if (p_PositionPref){
							Toast.makeText(_Activity, "Se obtuvo la ultima posición registrada, sin embargo no es la correcta", Toast.LENGTH_LONG).show();
						}else{
							Toast.makeText(_Activity, "No se pudo obtener la posicion correcta", Toast.LENGTH_LONG).show();
						}
					}
					
				}catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}
    	);
    	
		List<NameValuePair> paramsTomarStatus = new ArrayList<NameValuePair>();
        paramsTomarStatus.add(new BasicNameValuePair("IMEI", _IMEI));
        validaStatus.execute(paramsTomarStatus);
	}
	
	/**
	 * Sends the same status request as loadStatusServicio but only reads the service id, driver
	 * and status. It fills the driver card and starts the image polling when the service is in
	 * progress.
	 */
	private void loadVideoStatusServicio(){
		
		final ServiciosController validaStatusServ = new ServiciosController(UrlServicios.VALIDA_STATUS, RequestMethod.POST); 
    	validaStatusServ.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String result) {
				try{
					final JSONObject oJson=new JSONObject(result);
					
					// With no active service nothing changes; the card keeps its layout defaults.
					if (oJson.getInt("_id") > 0){
						_nIdServicio = oJson.getInt("_id");
						_nIdTaxista = oJson.getInt("idTaxista");
						if (_nIdTaxista > 0){
							showInfoTaxista(_nIdTaxista);
						}
						
						// Status 2 is the in-progress service, the only one that gets the periodic
						// image.
						if (oJson.getInt("Status") == 2){
							_StatusServicio = StatusServicio.EN_SERVICIO;
							if (_StatusServicio == StatusServicio.EN_SERVICIO && _nIdServicio > 0) {
								if(!isPlayingStarted)
								startTimerPlaying();
								  isPlayingStarted = true;
							}
							
						}
					} 
							
					
				}catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		}
    	);
    	
		List<NameValuePair> paramsTomarStatus = new ArrayList<NameValuePair>();
        paramsTomarStatus.add(new BasicNameValuePair("IMEI", _IMEI));
        validaStatusServ.execute(paramsTomarStatus);
	}	
	
	/**
	 * Reads the driver status for the IMEI through a GET request. A result of 2 means LIBRE;
	 * anything else is treated as OCUPADO.
	 */
	private void loadStatusTaxi(final boolean p_Sonido){
		ServiciosController obtieneStatusTaxi = new ServiciosController(UrlServicios.OBTIENE_STATUS_TAXISTA, RequestMethod.GET);
		obtieneStatusTaxi.setListenerResult(
			new IListenerResult() {
				@Override
				public void onProcessFinish(String result) {		
					if (Integer.valueOf(result) == 2)
						setStatusTaxi(StatusTaxista.LIBRE, p_Sonido);
					else
						setStatusTaxi(StatusTaxista.OCUPADO, p_Sonido);
				}
			}
		); 
		obtieneStatusTaxi.execute(_IMEI);
	}
	
	/**
	 * Stores and persists the driver status. The matching sound plays only when no service is
	 * active and p_Sonido is set.
	 */
	private void setStatusTaxi(StatusTaxista p_StatusTaxista, boolean p_Sonido){		
		_StatusTaxista = p_StatusTaxista;
		
		if (_StatusTaxista == StatusTaxista.LIBRE){
			if (_StatusServicio == StatusServicio.EN_SOLICITAR && p_Sonido)
				_Util.playSound(Sonidos.LIBRE);
		}else{
			if (_StatusServicio == StatusServicio.EN_SOLICITAR && p_Sonido)
				_Util.playSound(Sonidos.OCUPADO);
		}
		
		_UtileriasPreferences.GuardarPreferencia("StatusTaxista", _StatusTaxista.toString());
	}
	
	/**
	 * Asks the server for the driver's balance. Empty replies are dropped, so the callback only
	 * sees a body longer than two characters.
	 */
	private void validaSaldoTaxista(final IListenerResult p_IListenerResult){
		ServiciosController validaSaldo = new ServiciosController(UrlServicios.SALDO_TAXISTA, RequestMethod.POST); 
    	validaSaldo.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String p_Response) {
				// A trimmed length above 2 rules out "{}", "[]" and blank bodies.
				if (p_Response != null && p_Response != "[]" && p_Response.trim().length() > 2){
					if (p_IListenerResult != null)
						p_IListenerResult.onProcessFinish(p_Response);					
				} 
			}
		}
    	);
    	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("IMEI", _IMEI));
        validaSaldo.execute(params);		
	}	
	
	/**
	 * Same filtering as validaSaldoTaxista, but keyed by the logged-in user's id instead of the
	 * IMEI.
	 */
	private void validaBloqueoPasajero(final IListenerResult p_IListenerResult){
		ServiciosController validaBloqueo = new ServiciosController(UrlServicios.VALIDA_BLOQUEO_PASAJERO, RequestMethod.POST); 
    	validaBloqueo.setListenerResult(new IListenerResult() {			
			@Override
			@SuppressLint("DefaultLocale")
			public void onProcessFinish(String p_Response) {
				if (p_Response != null && p_Response != "[]" && p_Response.trim().length() > 2){
					if (p_IListenerResult != null)
						p_IListenerResult.onProcessFinish(p_Response);					
				} 
			}
		}
    	);
    	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("_id", String.valueOf(_Usuario.getId())));
        validaBloqueo.execute(params);		
	}	
	
	/**
	 * Charges the driver's balance on the server. With p_CambiarStatusTaxista the driver's status
	 * is then refreshed and the map reset; a request arriving calls it with false, and a reject or
	 * timeout with true.
	 */
	private void descuentaSaldoTaxista(final Boolean p_CambiarStatusTaxista){
		ServiciosController descuentaSaldo = new ServiciosController(_Activity, UrlServicios.DESCUENTA_SALDO_TAXISTA, RequestMethod.POST); 
		descuentaSaldo.setProgressDialogVisible(false);
    	descuentaSaldo.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String p_Response) {
				if (p_CambiarStatusTaxista)
					changeStatusTaxi(true, true);
			}
		});
    	
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("IMEI", _IMEI));
		descuentaSaldo.execute(params);		
	}
	
	/**
	 * Asks the server to change the driver status and applies the returned value. Result 2 means
	 * LIBRE. The status sound plays only when no service is active.
	 */
	private void changeStatusTaxi(boolean p_Progress, final boolean p_LimpiarMapa){
		ServiciosController oCambiaStatus = new ServiciosController(_Activity, UrlServicios.CAMBIO_STATUS, RequestMethod.POST);
		oCambiaStatus.setProgressDialogVisible(p_Progress);
		oCambiaStatus.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String result) {		
				// The position save is broadcast to PositionService before the new status is
				// applied.
				GuardarPosition();
				if (Integer.valueOf(result) == 2)
					setStatusTaxi(StatusTaxista.LIBRE, true);
				else
					setStatusTaxi(StatusTaxista.OCUPADO, true);
				
				// With p_LimpiarMapa the view returns to EN_SOLICITAR with validations, which also
				// re-checks the balance.
				if (p_LimpiarMapa){
					_MapaController.clear();
					_MapaController.setNullLayers();
					setViewServicio(StatusServicio.EN_SOLICITAR, true);
				}
			}
		});
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("IMEI", _IMEI));
        oCambiaStatus.execute(params);		
	}
	
	
	/**
	 * Creates the service on the server after the driver accepted. A numeric id above 1 becomes
	 * _nIdServicio and is announced with 1020 before the view switches to waiting.
	 */
	private void crearServicio(){
		ServiciosController guardaServicio =  new ServiciosController(_Activity, UrlServicios.GUARDAR_SERVICIO, RequestMethod.POST);
		guardaServicio.setProgressDialogVisible(true);
		guardaServicio.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String result) {
				// Outcome by reply: "57" stores service 57; "0" or "1" shows the generation-failed
				// toast; a non-numeric body shows the toast about the driver taking another
				// service.
				boolean isNumeric = false;
				
				try {
	                Integer.parseInt(result);
	                isNumeric = true;
	            } catch(Exception e) {
	            }
				
				if (isNumeric){
					if (Integer.parseInt(result) > 1){
						_nIdServicio = Integer.parseInt(result);
						emitMSG(1020);//Servicio creado
						_MapaController.clear();
						_MapaController.setNullLayers();
						setViewServicio(StatusServicio.EN_ESPERA, false);
					}else
						Toast.makeText(_Activity, "No se pudo generar el servicio, intentelo de nuevo", Toast.LENGTH_LONG).show();
				}else
					Toast.makeText(_Activity, "El conductor acepto otro servicio mientras se esperaba su respuesta", Toast.LENGTH_LONG).show();
			}
		});
		
		//Ubicación del pasajero para enviar
		GeoPoint geoPoint = _MapaController.getMiPosicion();
		// Without an own position nothing is sent. The request carries the passenger's origin, the
		// chosen driver, the address, the reference and the user name.
		if (geoPoint != null){
			List<NameValuePair> params = new ArrayList<NameValuePair>();		
			params.add(new BasicNameValuePair("IMEIPasajero", _IMEI));	
			params.add(new BasicNameValuePair("LatitudOrigenPasajero", String.valueOf(geoPoint.getLatitude())));
			params.add(new BasicNameValuePair("LongitudOrigenPasajero", String.valueOf(geoPoint.getLongitude())));
	        params.add(new BasicNameValuePair("idTaxista", String.valueOf(_nIdDestino)));
	        params.add(new BasicNameValuePair("Referencia", _Referencia));
	        params.add(new BasicNameValuePair("Direccion", _Direccion));
	        params.add(new BasicNameValuePair("CampoClave", _NombreUsuario));  
	        guardaServicio.execute(params);
		}else{
			Toast.makeText(_Activity, "No se pudo obtener el la ubicación para el servicio, intentelo de nuevo", Toast.LENGTH_SHORT).show();
		}		
	}
	
	/**
	 * Tells the server the unit reached the pickup, keyed by the current service id. The reply is
	 * ignored.
	 */
	private void setStatusServicioEnElLugar(){
		ServiciosController statusServicio = new ServiciosController(UrlServicios.ACTUALIZA_FECHA_EN_LUGAR, RequestMethod.POST);
		statusServicio.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String result) {}
		});
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("_id", String.valueOf(_nIdServicio))); 
		statusServicio.execute(params);
	}
	
	/**
	 * Logs the driver off by sending Status "0" for the IMEI. Both the result and the error are
	 * ignored.
	 */
	private void logoffTaxista(){
		ServiciosController logOff = new ServiciosController(UrlServicios.LOGOFF_APP, RequestMethod.POST);		
		logOff.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String p_Response) { }
		});
		logOff.setListenerResultMensajeError(new IListenerResultMensajeError(){
			@Override
			public void onError(String p_MensajeError) { }			
		});
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("IMEI", _IMEI));
        params.add(new BasicNameValuePair("Status", "0"));
        logOff.execute(params);
	}
	
	/**
	 * Closes a finished service. A passenger is offered a rating; a driver just gets an
	 * acknowledgement. Both paths end back in EN_SOLICITAR.
	 */
	private void calificarTaxista(){
		
		AlertCustoms dialogCalificar= new AlertCustoms(_Activity);
	    dialogCalificar.setCancelable(false);
	    dialogCalificar.setCanceledOnTouchOutside(false);
	    
    	if (_TipoUsuario == TipoUsuario.Pasajero){
    		dialogCalificar.setMensaje("¿Desea calificar al conductor?");	    	
	    	dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
	    	dialogCalificar.setTextNegativo("NO");
	    	dialogCalificar.setTextPositivo("SI");
	    	dialogCalificar.setListenerResult(new IListenerDialogResult(){
				@Override
				public void onDialogResult(DialogResult p_DialogResult) {
					switch (p_DialogResult) {
						case Aceptar:
							// Reopens the driver's card with distance 0 in ABORDADO mode, where
							// the rating is entered through onCalificar.
							showDialogTaxista(_nIdDestino, 0, StatusInfoTaxista.ABORDADO);						
							_MapaController.clear();
							_MapaController.setNullLayers();
							setViewServicio(StatusServicio.EN_SOLICITAR, false);							
							break;
						case Cancelar:							
							_MapaController.clear();
							_MapaController.setNullLayers();
							setViewServicio(StatusServicio.EN_SOLICITAR, false);							
							break;
	
						default:
							break;
					}					
				}		    		
		    });	    	
    	}else{
    		// The driver's reset uses validation, so the balance is checked again after each
    		// finished service.
    		dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
    		dialogCalificar.setMensaje("Servicio terminado");
    		dialogCalificar.setListenerResult(new IListenerDialogResult(){
				@Override
				public void onDialogResult(DialogResult p_DialogResult) {
					_MapaController.clear();
					_MapaController.setNullLayers();
					setViewServicio(StatusServicio.EN_SOLICITAR, true);										
				}		    		
		    });
    	}	    
    	dialogCalificar.show();
    	
    	// Runs right after show, before the user answers, so the near flag is already cleared
    	// while the dialog is open.
    	_bUnidadCerca = false;
	}	
	
	/**
	 * Sends a socket message code with the current counterpart, the destination type ordinal, the
	 * service id and extras. These are read at call time, so they must be set before the call.
	 */
	private void emitMSG(int msg){
    	Intent intent = new Intent("SocketIOService-emitMSG");
    	intent.putExtra("sMensaje", msg);
    	intent.putExtra("nDestino", _nIdDestino);
    	intent.putExtra("TipoDest", _TipoDestino.ordinal());
    	intent.putExtra("nServicio", _nIdServicio);
    	intent.putExtra("Extras", _Extras);
    	LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
    }
	
	/**
	 * Asks PositionService to save the current position; no data is attached.
	 */
	private void GuardarPosition(){
		Intent intent = new Intent("PositionService-GuardarPosition");    	
    	LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
	}
	
    /**
     * Passes the point PositionService tracks distance to. Reset paths pass 0, 0.
     */
    private void SetDestino(double fLat, double fLon){
    	Intent intent = new Intent("PositionService-SetDestino");
    	intent.putExtra("getLatitude", fLat);
        intent.putExtra("getLongitude", fLon);
    	LocalBroadcastManager.getInstance(_Activity).sendBroadcast(intent);
    }
	
	/**
	 * Loads a driver by id and opens the info dialog. The map distance is added into the JSON, and
	 * the dialog's callbacks lead to a request, a call or a rating.
	 */
	private void showDialogTaxista(final int p_IdTaxista, final int p_Distancia, final StatusInfoTaxista p_StatusInfoTaxista){
		final ServiciosController taxista = new ServiciosController(UrlServicios.TAXISTA_POR_ID, RequestMethod.POST); 
		taxista.setProgressDialogVisible(false);
		taxista.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String p_Response) {
				// Replies of two characters or fewer, such as "[]", are ignored and no dialog
				// opens; unparsable JSON is ignored too.
				if (p_Response != null && p_Response != "" && p_Response != "[]" && p_Response.length() > 2){					
					JSONObject taxistaSelected = null;
					try {
						taxistaSelected = new JSONObject(p_Response);
						taxistaSelected.put("Distancia", p_Distancia);
					} catch (JSONException e) {
						taxistaSelected = null;
					}
					
					if (taxistaSelected != null){						
						final FragmentTransaction manager = getFragmentManager().beginTransaction();
						// Requesting is only offered when the passenger is not blocked and the
						// driver is shown as LIBRE.
						boolean puedeSolicitar = _bValidacionBloqueo && p_StatusInfoTaxista == StatusInfoTaxista.LIBRE;						
						DialogInfoTaxista infoTaxista = DialogInfoTaxista.getInstance(taxistaSelected.toString(), p_StatusInfoTaxista, puedeSolicitar);						
						
						infoTaxista.setIListenerServicio(new IListenerInfoTaxistaResult() {							
							@Override
							public void onContinuar(int p_IdTaxista ) {
								showDialogReferencia(p_IdTaxista);
							}						
							@Override
							public void onLLamar(String p_Telefono) {
								if (p_Telefono != null && !p_Telefono.trim().isEmpty()){
									_Activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+52"+p_Telefono)));
								}else{
									Toast.makeText(_Activity, "El conductor no tiene un teléfono configurado", Toast.LENGTH_SHORT).show();
								}					
							}							
							@Override
							public void onCalificar(double p_Calificacion, int p_IdTaxista, String p_Observaciones) {
								enviaCalificacionTaxista(p_Calificacion, p_IdTaxista, p_Observaciones);
							}
						});
	            		infoTaxista.show(manager, "dialogInfoTaxista");
					}
				}
			}
		});
		
        List<NameValuePair> params = new ArrayList<NameValuePair>();		
        params.add(new BasicNameValuePair("_id", String.valueOf(p_IdTaxista)));
        taxista.execute(params);
	}	
	
	/**
	 * Loads the driver of the active service into the fixed card. Each field has its own fallback,
	 * so one missing key does not blank the rest.
	 */
	private void showInfoTaxista(final int p_IdTaxista){		
		ServiciosController taxistaInfo = new ServiciosController(UrlServicios.TAXISTA_POR_ID, RequestMethod.POST); 
		taxistaInfo.setListenerResult(new IListenerResult() {			
			@Override
			public void onProcessFinish(String p_Response) {
				if (p_Response != null && p_Response != "" && p_Response != "[]" && p_Response.length() > 2){					
					JSONObject taxistaSelected = null;
					try {
						taxistaSelected = new JSONObject(p_Response);						
					} catch (JSONException e) {
						taxistaSelected = null;
					}
					
					if (taxistaSelected != null){
						String nombre = "";
						try {
							nombre = taxistaSelected.getString("Nombre").trim()+" "+taxistaSelected.getString("Apellidos").trim();
							
							// Names longer than 23 characters are cut and get a dot appended. A
							// 30-character name becomes its first 23 characters plus ".".
							if (nombre.length() > 23){
								nombre = nombre.substring(0, 23)+".";
							}
						} catch (JSONException e) {
							nombre = "";
							e.printStackTrace();
						}
						
						String taxi = "";
						try {
							// Vehicle data always comes from the first entry of the Taxis array.
							taxi = "Unidad: "+taxistaSelected.getJSONArray("Taxis").getJSONObject(0).getString("NumeroEconomico");
						} catch (JSONException e) {
							taxi = "";
							e.printStackTrace();
						}
						
						String modelo = "";
						try {
							modelo = "Mod: "+taxistaSelected.getJSONArray("Taxis").getJSONObject(0).getString("Modelo");
						} catch (JSONException e) {
							modelo = "Mod: Sin dato";
							e.printStackTrace();
						}
						
						String placas = "";
						try {
							placas = "Placas: "+taxistaSelected.getJSONArray("Taxis").getJSONObject(0).getString("Placas");
						} catch (JSONException e) {
							placas = "";
							e.printStackTrace();
						}
						
						String wifi = "";
						try {
							wifi = "WiFi: "+(taxistaSelected.getJSONArray("Taxis").getJSONObject(0).getBoolean("ConWifi") ? "Si" : "No");
						} catch (JSONException e) {
							wifi = "WiFi: No";
							e.printStackTrace();
						}
						
						String foto = "";
						try {
							foto = taxistaSelected.getString("Foto");
						} catch (JSONException e) {
							foto = "";
							e.printStackTrace();
						}
						
						// The photo is loaded through the shared Volley image loader; the default
						// picture stands in while loading and on error.
						ImageLoader imageLoader = AppController.getInstance().getImageLoader();        
				        imgFoto.setDefaultImageResId(R.drawable.usuario_default);
				        imgFoto.setErrorImageResId(R.drawable.usuario_default);
				        imgFoto.setImageUrl(foto, imageLoader);
				        txtNombre.setText(nombre);
				        txtTaxi.setText(taxi);
				        txtModelo.setText(modelo);
				        txtPlacas.setText(placas);
				        txtWifi.setText(wifi);
					}
				}
			}
		});		
		
        List<NameValuePair> params = new ArrayList<NameValuePair>();		
        params.add(new BasicNameValuePair("_id", String.valueOf(p_IdTaxista)));
        taxistaInfo.execute(params);
	}
	
	/**
	 * Opens the passenger card from the properties the map supplied. Properties of two characters
	 * or fewer produce a notice to try again instead.
	 */
	private void showDialogPasajero(String p_Properties, TipoDestino p_TipoDestino){
		if (p_Properties != null && p_Properties != "" && p_Properties != "[]" && p_Properties.length() > 2){					
			
			final FragmentTransaction manager = getFragmentManager().beginTransaction();
			DialogInfoPasajero infoPasajero = DialogInfoPasajero.getInstance(p_Properties, p_TipoDestino);
			
			infoPasajero.setIListenerServicio(new IListenerInfoPasajeroResult() {							
					
				@Override
				public void onLLamar(String p_Telefono) {
					if (p_Telefono != null && !p_Telefono.trim().isEmpty()){
						_Activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+52"+p_Telefono)));
					}else{
						Toast.makeText(_Activity, "El pasajero no tiene un teléfono configurado", Toast.LENGTH_SHORT).show();
					}					
				}							
				
			});
    		infoPasajero.show(manager, "dialogInfoPasajero");
		}else{
			final AlertCustoms alertCustoms = new AlertCustoms(_Activity);
			alertCustoms.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
			alertCustoms.setMensaje(" La información del pasajero aún no se cargado, intente nuevamente.");
			alertCustoms.setTitulo("Aviso");
			alertCustoms.show();
		}
	}
	
	/**
	 * Public entry to the request flow: it shows the confirmation dialog for a driver, and
	 * confirming it leads to confirmarServicio.
	 */
	public void showDialogReferencia(final int p_IdTaxista){
    	final FragmentTransaction manager = getFragmentManager().beginTransaction();
		DialogConfirmarServicio infoReferencia = DialogConfirmarServicio.getInstance(p_IdTaxista);
		
		infoReferencia.setIListenerSolicitudServicio(new IListenerSolicitudServicio() {							
			@Override
			public void onConfirmar(String p_Direccion, String p_Referencia, int p_IdTaxista) {
				confirmarServicio(p_Direccion, p_Referencia, p_IdTaxista);
			}
		});
		infoReferencia.show(manager, "promptReferencia");   
	}
	
	/**
	 * Sends a rating for the driver with the comment and the evaluator's IMEI, then shows an
	 * acknowledgement. Exceptions while building the request are printed and dropped.
	 */
	private void enviaCalificacionTaxista(final double p_Calificacion, int p_IdTaxista, String p_Observaciones){
		try {
			ServiciosController calificarTaxi = new ServiciosController(_Activity, UrlServicios.CALIFICAR_TAXISTA, RequestMethod.POST);
			calificarTaxi.setProgressDialogVisible(true);
			calificarTaxi.setListenerResult(new IListenerResult() {			
				@Override
				public void onProcessFinish(String p_Response) {
					final AlertCustoms dialogCalificar= new AlertCustoms(_Activity);
				    dialogCalificar.setCancelable(false);
				    dialogCalificar.setCanceledOnTouchOutside(false);				   	 
	
				    dialogCalificar.setMensaje(" Calificación enviada");
				    dialogCalificar.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
				    dialogCalificar.show();				
				}
			});			
			
	        List<NameValuePair> params = new ArrayList<NameValuePair>();
	        params.add(new BasicNameValuePair("idCalificado", String.valueOf(p_IdTaxista))); 
	        params.add(new BasicNameValuePair("Raiting", String.valueOf(p_Calificacion))); 
	        params.add(new BasicNameValuePair("Comentario", p_Observaciones));
	        params.add(new BasicNameValuePair("IMEIEvaluador", _IMEI));
	        
	        calificarTaxi.execute(params);			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Stores the chosen driver and the trip details, sends request 1010, then waits up to 20
	 * seconds behind a loading indicator.
	 */
	private void confirmarServicio(String p_Direccion, String p_Referencia, int p_IdTaxista){
		_nIdDestino = p_IdTaxista;
		_Referencia = p_Referencia;
		_Direccion = p_Direccion;
		
		// _nIdDestino must be set before this emit, because emitMSG sends it as the recipient.
		emitMSG(1010);//Solicitud de servicio
		
		// A reply of 1011 or 1012 stops the timer through stopTimerConfirmacion. Otherwise the
		// timeout ends the loading indicator and shows a no-answer toast.
		_Util.cargando("Solicitando Servicio, Espere 20 seg");
		startTimerConfirmacion(new IListenerResult() {
			@Override
			public void onProcessFinish(String p_Response) {
				_Util.cargandoFin();
				Toast.makeText(_Activity, "No se recibio respuesta del taxista", Toast.LENGTH_SHORT).show();
			}
		});	
	}
	
	/**
	 * On confirmation, forgets the SOS id and flag so later redraws stop drawing it, and tells the
	 * map controller to cancel it.
	 */
	private void showDialogCancelaSOS(){
		final AlertCustoms alertCustoms = new AlertCustoms(_Activity);
		alertCustoms.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);    	
    	alertCustoms.setMensaje("¿Desea cancelar la alerta de S.O.S?");
    	alertCustoms.setTitulo("S.O.S");    	
    	alertCustoms.setListenerResult(new IListenerDialogResult(){
			@Override
			public void onDialogResult(DialogResult p_DialogResult) {
				switch (p_DialogResult){
					case Aceptar:
						_nIdSOS = 0;
						_bEnSOS = false;
						_MapaController.CancelaSOS();
						break;
				}
			}
    	});    	
		alertCustoms.show();
	}
	
	
	/**
	 * One-shot 20 s timer. Its callback is handed to the UI thread.
	 */
	private void startTimerConfirmacion(final IListenerResult p_ListenerResult){
		 tmrConfirmacion = new Timer();
		 tskConfirmacion  = new TimerTask() {
            @Override
            public void run() {
                // Cancels its own task and the timer before calling back, so the timer fires only
                // once.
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
         tmrConfirmacion.schedule(tskConfirmacion, 20000);
	}
	
	/**
	 * Cancels the pending wait if any, then calls the listener at once on the caller's thread,
	 * even when no timer was running.
	 */
	private void stopTimerConfirmacion(final IListenerResult p_ListenerResult){
		 if (tskConfirmacion != null)
			 tskConfirmacion.cancel();
        	    
		 if (tmrConfirmacion != null){	            	 
			 tmrConfirmacion.cancel();
			 tmrConfirmacion.purge();
		 }
        	    
		 if (p_ListenerResult != null)
			 p_ListenerResult.onProcessFinish("");
	}
	
	/**
	 * Handles one socket notification in JSON. It picks the reaction from the current state, the
	 * user type and the "msg" code, sets the shared ids, then plays a sound and shows the prepared
	 * dialog.
	 */
	private void showDialogNotificacion(String p_Data, boolean p_Sonido){
		try{
        	final JSONObject data		= new JSONObject(p_Data);
        	// TipoOri is used as the TipoDestino ordinal. It is updated from every notification,
        	// before any code-based filtering.
        	_TipoDestino				= TipoDestino.values()[data.getInt("TipoOri")];
        	
        	// A missing or null extras key leaves _Extras unchanged; a read error empties it.
        	// emitMSG later sends it along.
        	try{
        		if (!data.isNull("extras"))
            		_Extras = data.getString("extras");
            }catch (JSONException ex1) {
            	_Extras = "";
            }
        	
        	String 	sMsgDialog 	= "";        	
        	String 	sMsgBtnPos 	= "";
        	String 	sMsgBtnNeg 	= "";
        	String 	sMsgBtnNeu 	= "";
        	Sonidos notificacion = Sonidos.NONE;
        	final Timer timer	= new Timer();
        	
        	// idMsg is optional and defaults to 0; it is attached to the dialog as its
        	// notification id.
        	int idNoti = 0;
        	try{
        		if (!data.isNull("idMsg"))
        			idNoti = data.getInt("idMsg");
            }catch (JSONException ex1) {}
			
			// The dialog cannot be dismissed by touch; it only closes through its buttons or the
			// auto-reject timer.
			final AlertCustoms alertDialog = new AlertCustoms(_Activity);
			alertDialog.setTitulo("Alerta");	        			
        	alertDialog.setCancelable(false);
        	alertDialog.setCanceledOnTouchOutside(false);
        	alertDialog.setIdNotificacion(idNoti);
   		
    		try{
    			// A missing or non-integer msg throws JSONException; the catch below skips the
    			// dispatch, but sound and dialog handling still run with their defaults.
    			final int tipoMsg = data.getInt("msg");
    			
    			// A request (1010) is only offered while no service is active. During one it is
    			// ignored: it takes over neither the service's ids nor schedules an auto-reject.
    			if (tipoMsg == 1010 && _StatusServicio != StatusServicio.EN_SOLICITAR)
    				return;
    			
    			//Los mensajes de SOS (2000) y de texto (1000) no traen servicio
    			if (tipoMsg != 2000 && tipoMsg != 1000)
    				_nIdServicio 	= data.getInt("_IdServicio");
    			
    			// The sender's id becomes the counterpart, so replies sent through emitMSG go back
    			// to them.
    			_nIdDestino 	= data.getInt("idOri");
    			
    			// Codes a state or user type does not list are ignored; no dialog is shown for
    			// them.
    			switch (_StatusServicio){
    				case EN_SOLICITAR:
    					if (_TipoUsuario == TipoUsuario.Taxista){
    						switch (tipoMsg){
	        					case 1000://Mensaje
	        						sMsgDialog 		= data.getString("message");
	        						sMsgBtnNeu 		= "Enterado";
	        						notificacion 	= Sonidos.CUSTOM;        						
	    		    				alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
	    	        				
	    		    				
	        						if (!data.getString("subject").isEmpty())
	        							alertDialog.setTitulo(data.getString("subject"));
	        						
	        						break;
			                    // A busy driver gets neither dialog nor timer for a request; only
			                    // a LIBRE driver is offered it.
			                    case 1010://Solicitud de servicio
			                    	if (_StatusTaxista == StatusTaxista.LIBRE){
			                    		// The balance is charged when the request arrives, without
			                    		// changing the driver status.
			                    		descuentaSaldoTaxista(false);
					                	sMsgDialog = "Solicitud de servicio";
					                	sMsgBtnPos = "Aceptar";
					                	sMsgBtnNeg = "Rechazar";
					                	notificacion = Sonidos.SERVICIO;
					                	alertDialog.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
					                	alertDialog.setListenerResult(new IListenerDialogResult(){
											@Override
											public void onDialogResult(DialogResult p_DialogResult) {
												switch (p_DialogResult){
													case Aceptar:            										
														// Accepting cancels the 15-second auto-reject,
														// answers 1011, then waits 20 seconds for the
														// passenger's 1020.
														timer.cancel();
				            				        	timer.purge();
														emitMSG(1011);
														_Util.stopSound();
														_Util.cargando("En espera de confirmaçion, Espere 20 seg");
														startTimerConfirmacion(new IListenerResult() {			            			
									            					@Override
									            					public void onProcessFinish(String p_Response) {
									            						_Util.cargandoFin();
									            					}
									            				});																										
														break;	
													case Cancelar:
														timer.cancel();
				            				        	timer.purge();
				            				        	
														emitMSG(1012);
														_Util.stopSound();
														// Rejecting charges the balance with a status
														// change, which also resets the map.
														descuentaSaldoTaxista(true);            										
														break;
												}
											}
							    		});
			                    	}
			                        break;
			                    // The passenger created the service, so the driver's 20-second
			                    // wait ends and the view switches to waiting for pickup.
			                    case 1020://Servicio creado por el pasajero
			                    	_MapaController.clear();
			                    	_MapaController.setNullLayers();
			                    	stopTimerConfirmacion(new IListenerResult() {			            			
		            					@Override
		            					public void onProcessFinish(String p_Response) {
		            						_Util.cargandoFin();
		            					}
		            				});
			                    	setViewServicio(StatusServicio.EN_ESPERA, false);
			                    	break;
			                    // SOS has no service id. Its dialog comes from the sender object,
			                    // and accepting it keeps the SOS drawn across state changes.
			                    case 2000://SOS
			                    	final int idSOS = data.getInt("sos");
			                    	sMsgDialog = "";
                    				notificacion = Sonidos.SOS;            								    						    	    							                        
			    			        
			    			        final FragmentTransaction manager = getFragmentManager().beginTransaction();
	            					final DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
	            					
	            					infoSOS.setIListenerDialogResult(new IListenerDialogResult(){
	        							@Override
	        							public void onDialogResult(DialogResult p_DialogResult) {
	        								switch (p_DialogResult){
	        									case Aceptar:            										
	        										_nIdSOS = idSOS;
	        										_bEnSOS = true;											
	        										_MapaController.dibujaPosicionSOS(_nIdSOS, true);
	        										break;
	        								}
	        							}
	        		    			});
	            					infoSOS.show(manager, "dialogInfoSOS");              								                    	
			                    	break;			
								default:
									break;
    						}
    					}else{	    							    						
    						switch (tipoMsg){
			                    // The passenger's wait ends. Confirming the accepted dialog calls
			                    // crearServicio, which sends 1020 to the driver.
			                    case 1011://Servicio aceptado
			                    	stopTimerConfirmacion(new IListenerResult() {			            			
		            					@Override
		            					public void onProcessFinish(String p_Response) {
		            						_Util.cargandoFin();
		            					}
		            				});
			                    	
			                    	sMsgDialog 		= "Servicio fue aceptado";
			                    	sMsgBtnNeu 		= "Enterado";
	        						notificacion 	= Sonidos.CUSTOM;        						
	    		    				alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
	    		    				alertDialog.setListenerResult(new IListenerDialogResult(){
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult){
												case Aceptar:            										
													crearServicio();
													break;
											}
										}
						    		});			                		
			                        break;
			                    // Confirming the rejected dialog returns the passenger to
			                    // EN_SOLICITAR without validations.
			                    case 1012://Servicio rechazado
			                    	stopTimerConfirmacion(new IListenerResult() {			            			
		            					@Override
		            					public void onProcessFinish(String p_Response) {
		            						_Util.cargandoFin();
		            					}
		            				});
			                    	sMsgDialog 		= "Servicio fue rechazado";
			                    	sMsgBtnNeu 		= "Enterado";
	        						notificacion 	= Sonidos.ALERTA;        						
	    		    				alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
	    		    				alertDialog.setListenerResult(new IListenerDialogResult(){
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult){
												case Aceptar:
													_MapaController.clear();
													_MapaController.setNullLayers();
													setViewServicio(StatusServicio.EN_SOLICITAR, false);
													break;
											}
										}
						    		});
			                        break;
								default:
									break;
    						}
    					}      	    						
    					break;
    				case EN_ESPERA:
    					if (_TipoUsuario == TipoUsuario.Taxista){
    						switch (tipoMsg){
	        					case 1000://Mensaje
	        						sMsgDialog 		= data.getString("message");
	        						sMsgBtnNeu 		= "Enterado";
	        						notificacion 	= Sonidos.CUSTOM;        						
	    		    				alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
	    		    				
	        						if (!data.getString("subject").isEmpty())
	        							alertDialog.setTitulo(data.getString("subject"));
	        						break;    						
	    		    				
	    						// Resetting with validation re-checks the driver's balance after
	    						// the cancellation.
	    						case 1031://Servicio cancelado por el pasajero
			                    	
	    							sMsgDialog 		= "Servicio fue cancelado por el pasajero";
			                    	sMsgBtnNeu 		= "Enterado";
	        						notificacion 	= Sonidos.ALERTA;        						
	    		    				alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
	    		    				alertDialog.setListenerResult(new IListenerDialogResult(){
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult){
												case Aceptar:
													_MapaController.clear();
													_MapaController.setNullLayers();
													setViewServicio(StatusServicio.EN_SOLICITAR, true);
													break;
											}
										}
						    		});
	    							break;
	    							
	    						// Moves the driver to in service. The service id is read again
	    						// here, so this code uses the id sent with the message.
	    						case 1032://Servicio en curso
	    							_nIdServicio 	= data.getInt("_IdServicio");
	    							_MapaController.clear();
									_MapaController.setNullLayers();
									setViewServicio(StatusServicio.EN_SERVICIO, false);
									break;
								
	    						case 2000://SOS
			                    	final int idSOS = data.getInt("sos");
			                    	sMsgDialog = "";
                    				notificacion = Sonidos.SOS;            								    						    	    							                        
			    			        
			    			        final FragmentTransaction manager = getFragmentManager().beginTransaction();
	            					final DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
	            					
	            					infoSOS.setIListenerDialogResult(new IListenerDialogResult(){
	        							@Override
	        							public void onDialogResult(DialogResult p_DialogResult) {
	        								switch (p_DialogResult){
	        									case Aceptar:            										
	        										_nIdSOS = idSOS;
	        										_bEnSOS = true;											
	        										_MapaController.dibujaPosicionSOS(_nIdSOS, true);
	        										break;
	        								}
	        							}
	        		    			});
	            					infoSOS.show(manager, "dialogInfoSOS");              								                    	
			                    	break;		
	    					}
    					}else{
    						// Passenger side while waiting: cancellation, start of the ride, and
    						// the near and on-site notices.
    						switch (tipoMsg){
    	    					case 1033://Servicio cancelado por el conductor
			                    	
    	    						sMsgDialog 		= "Servicio fue cancelado por el conductor";
			                    	sMsgBtnNeu 		= "Enterado";
	        						notificacion 	= Sonidos.ALERTA;        						
	    		    				alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
	    		    				alertDialog.setListenerResult(new IListenerDialogResult(){
										@Override
										public void onDialogResult(DialogResult p_DialogResult) {
											switch (p_DialogResult){
												case Aceptar:
													_MapaController.clear();
													_MapaController.setNullLayers();
													setViewServicio(StatusServicio.EN_SOLICITAR, true);
													break;
											}
										}
						    		});
    	    						break;
			                    case 1034://Servicio en curso
    	    						
			                    	_nIdServicio 	= data.getInt("_IdServicio");
			                    	_MapaController.clear();
			                    	_MapaController.setNullLayers();
			                    	setViewServicio(StatusServicio.EN_SERVICIO, false);
			                    	break;
			                    	
			                    // The on-site notice is shown once. Its flag is set only when the
			                    // user confirms, while the near flag is set at once so that a
			                    // later 1042 stays silent.
			                    case 1041://Unidad en la ubicacion
			                    	if (!_bUnidadEnUbica){
			                    		sMsgDialog = "La unidad a llegado a su ubicaçion";
			                    		sMsgBtnNeu = "Enterado";
			                    		notificacion = Sonidos.COSMIC;
			                    		alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
				                    	alertDialog.setListenerResult(new IListenerDialogResult(){
											@Override
											public void onDialogResult(DialogResult p_DialogResult) {
												switch (p_DialogResult){
													case Aceptar:          		
														_bUnidadEnUbica = true;
														break;
												}
											}
							    		});		                        
			                        	_bUnidadCerca = true;
			                    	}
			                    	break;
			                    	
			                    // Shown at most once per service, since resets are the only place
			                    // that clears _bUnidadCerca.
			                    case 1042://Unidad cerca
			                    	if (!_bUnidadCerca){
			                    		sMsgDialog = "La unidad se encuentra cerca de usted";
			                    		sMsgBtnNeu = "Enterado";
			                    		notificacion = Sonidos.COSMIC;
			                    		alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);			                    		
			                        	_bUnidadCerca = true;
			                    	}
			                    	break;			                    	
								default:
									break;
    	    					}	
    					}						
    					break;
    				case EN_SERVICIO:
    					if (_TipoUsuario == TipoUsuario.Taxista){
    						switch (tipoMsg){
	        					case 1000://Mensaje
	        						sMsgDialog 		= data.getString("message");
	        						sMsgBtnNeu 		= "Enterado";
	        						notificacion 	= Sonidos.CUSTOM;        						
	    		    				alertDialog.setTipoAlertCustoms(TipoAlertCustoms.Enterado);
	        						
	        						if (!data.getString("subject").isEmpty())
	        							alertDialog.setTitulo(data.getString("subject"));
	        						
	        						break;
			                    // Both user types end the service through calificarTaxista.
			                    case 1060://Servicio terminado
			                    	calificarTaxista();			                    	
			                    	break;
			                    	
	    						case 2000://SOS
			                    	final int idSOS = data.getInt("sos");
			                    	sMsgDialog = "";
                    				notificacion = Sonidos.SOS;            								    						    	    							                        
			    			        
			    			        final FragmentTransaction manager = getFragmentManager().beginTransaction();
	            					final DialogInfoSOS infoSOS = DialogInfoSOS.getInstance(data.getJSONObject("sender").toString());
	            					
	            					infoSOS.setIListenerDialogResult(new IListenerDialogResult(){
	        							@Override
	        							public void onDialogResult(DialogResult p_DialogResult) {
	        								switch (p_DialogResult){
	        									case Aceptar:            										
	        										_nIdSOS = idSOS;
	        										_bEnSOS = true;											
	        										_MapaController.dibujaPosicionSOS(_nIdSOS, true);
	        										break;
	        								}
	        							}
	        		    			});
	            					infoSOS.show(manager, "dialogInfoSOS");              								                    	
			                    	break;			
								default:
									break;
    						}
    					}else{	    							    						
    						switch (tipoMsg){
	    						case 1060://Servicio terminado
	    							calificarTaxista();
									break;
									
								// A driver cancellation during the ride returns the passenger
								// silently, with validation.
								case 1033://Servicio cancelado por el conductor
									_MapaController.clear();
									_MapaController.setNullLayers();
									setViewServicio(StatusServicio.EN_SOLICITAR, true);
									break;
								default:
									break;
    						}				
    					}	    					
    					break;
    			}
    		}catch(NumberFormatException nfe){
                nfe.printStackTrace();
            }catch (JSONException e1) {
				e1.printStackTrace();
			}
    		
    		// Sound plays only when this notification chose one and p_Sonido allows it; replayed
    		// stored notifications stay silent.
    		if (notificacion != Sonidos.NONE && p_Sonido){
				if (notificacion == Sonidos.SOS){
					_Util.playSound(notificacion);
				}else{
					_Util.playSound(notificacion);
				}					
			}
			
			// Only messages that set text get the shared dialog. SOS and the state-changing codes
			// leave it empty and handle their own UI.
			if (sMsgDialog != ""){
				alertDialog.setMensaje(sMsgDialog);
				
				if (sMsgBtnPos != "")
					alertDialog.setTextPositivo(sMsgBtnPos);
				
				if (sMsgBtnNeg != "")
					alertDialog.setTextNegativo(sMsgBtnNeg);
				
				// A neutral label replaces the positive text and clears the negative one, so the
				// dialog shows a single button.
				if (sMsgBtnNeu != ""){
					alertDialog.setTextPositivo(sMsgBtnNeu);
					alertDialog.setTextNegativo("");
				}			
				
				alertDialog.show();				
			}
			
			//Cerrar automaticamente la solicitud a los 15 segundos
			if (_TipoUsuario == TipoUsuario.Taxista &&
				Integer.parseInt(data.getString("msg")) == 1010 &&
				_StatusTaxista == StatusTaxista.LIBRE){				
				
				// Auto-reject after 15 seconds for a request a LIBRE driver did not answer. The
				// dialog is dismissed, 1012 is sent and the balance is charged with a status
				// change; Accept or Reject cancel it first.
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
		        // The delay is 15000 ms on the timer created for this notification, which the
		        // dialog's buttons also cancel.
		        timer.schedule(task, 15000);
			}
    	}catch (JSONException e){
			e.printStackTrace();
		}
	}	
	
	
}
