/*
 * Shows one driver's details, taken from a JSON string, in a borderless dialog and reports the
 * user's choice through an IListenerInfoTaxistaResult. getInstance packs the JSON, the status and
 * the request flag into the fragment arguments, and onCreate reads them back. onCreateView
 * inflates the layout and parses the JSON; only if it parses does it pick the status text and call
 * loadDatosTaxista. loadDatosTaxista fills the views and wires the buttons by status: LIBRE and
 * OCUPADO continue to a request, and ABORDADO turns the rating bar into an input. The listener
 * must be set with setIListenerServicio before a button is pressed, or the press only closes the
 * dialog.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.teltafen.taxiamigogl.app.AppController;
import com.teltafen.taxiamigogl.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigogl.interfaces.IListenerInfoTaxistaResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogInfoTaxista extends DialogFragment{

	private NetworkImageView imgFoto;
	private TextView txtNombre;
	private TextView txtTaxi;
	private TextView txtModelo;
	private TextView txtPlacas;
	private TextView txtWifi;
	private TextView txtDistancia;
	private TextView txtEstatus;
	private EditText txtObservaciones;
	private TextView txtTitulo;
	private RatingBar rbtRating;
	
	private Button btnContinuar;
	private Button btnLlamar;
	
	private LinearLayout llyInfoTaxista;
	private RelativeLayout rlyInfoTaxista;
	
    /**
     * Receiver of onContinuar, onCalificar and onLLamar; it stays null until setIListenerServicio
     * is called, and each click handler checks it for null.
     */
    private IListenerInfoTaxistaResult _IListenerInfoTaxistaResult; 
	
	/**
	 * Raw driver JSON as given to getInstance; it is parsed again on every onCreateView.
	 */
	private String _Properties;
	/**
	 * Taken from the JSON "_id" field, or 0 when that key is absent or not an int; it is passed to
	 * both onContinuar and onCalificar.
	 */
	private int _IdTaxista;
	private String _Telefono;
	private String _Estatus;
	private StatusInfoTaxista _StatusInfoTaxista;
	/**
	 * When false, the continue button is relabelled and its click only dismisses.
	 */
	private boolean _PuedeSolicitar;
	
	
    /**
     * Arguments go into the Bundle so that they survive when the framework recreates the fragment.
     * The status is stored as a string and read back with valueOf, which needs toString to return
     * the constant's name, and p_StatusInfoTaxista must not be null.
     */
    public static DialogInfoTaxista getInstance(String p_Properties, StatusInfoTaxista p_StatusInfoTaxista, boolean p_PuedeSolicitar) {
    	DialogInfoTaxista f = new DialogInfoTaxista();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putString("Properties", p_Properties);
        args.putString("StatusInfoTaxista", p_StatusInfoTaxista.toString());
        args.putBoolean("PuedeSolicitar", p_PuedeSolicitar);
        f.setArguments(args);

        return f;
    }	
	
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStyle has to run before the dialog is created, which is why it is in onCreate.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
	    _Properties = getArguments().getString("Properties");
	    _StatusInfoTaxista = StatusInfoTaxista.valueOf(getArguments().getString("StatusInfoTaxista"));
	    _PuedeSolicitar = getArguments().getBoolean("PuedeSolicitar");
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_info_taxista, container, false);

		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
		
		rlyInfoTaxista = (RelativeLayout) v.findViewById(R.id.rlyInfoTaxista);
		llyInfoTaxista = (LinearLayout) v.findViewById(R.id.llyInfoTaxista);

		txtTitulo = (TextView) v.findViewById(R.id.lblTitulo);
		imgFoto = (NetworkImageView) v.findViewById(R.id.FotoDialogInfoTraxista);
		txtNombre = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaNombre);
		txtTaxi = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaTaxi);
		txtModelo = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaModelo);
		txtPlacas = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaPlacas);
		txtWifi = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaWifi);
		txtDistancia = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaDistancia);
		txtEstatus = (TextView) v.findViewById(R.id.txtDialogInfoTaxistaEstatus);
		rbtRating = (RatingBar) v.findViewById(R.id.rtbDialogInfoTaxistaRating);
		txtObservaciones = (EditText) v.findViewById(R.id.txtObservaciones);
		btnContinuar = (Button) v.findViewById(R.id.btnDialogInfoTaxistaOK);
		btnLlamar = (Button) v.findViewById(R.id.btnDialogInfoTaxistaLLamar);

		String sTitulo = "Información del Conductor";
		txtTitulo.setText(sTitulo);
		
		
		// If the JSON fails to parse, properties stays null, so the status text and
		// loadDatosTaxista are skipped. The views then keep their layout defaults, apart from the
		// title, and no button gets a click handler.
		JSONObject properties = null;
		try {
			properties = new JSONObject(_Properties);
		} catch (JSONException e) {
			properties = null;
			e.printStackTrace();
		}
		if(properties != null){			
			
			try {
				_IdTaxista = properties.getInt("_id");
			} catch (JSONException e) {
				_IdTaxista = 0;
			}
			
			// This text is shown only for LIBRE, OCUPADO and POR_ABORDAR, because the ABORDADO
			// branch removes the status view.
			switch(_StatusInfoTaxista){
			case LIBRE:
				_Estatus = "Estatus: Libre";
				break;
			case POR_ABORDAR:
				_Estatus = "Estatus: Por Abordar";
				break;
			case ABORDADO:
				_Estatus = "Estatus: Abordado";
				break;
			case OCUPADO:
				_Estatus = "Estatus: Ocupado";
				break;
			default:
				_Estatus = "Estatus: Sin dato";
				break;
			}
			
			loadDatosTaxista(properties);
			
		}		
		
		return v;
	}

	public void setIListenerServicio(IListenerInfoTaxistaResult p_IListenerInfoTaxistaResult){
        this._IListenerInfoTaxistaResult = p_IListenerInfoTaxistaResult;
    }
	
	/**
	 * Each field is read in its own try block, so a missing key blanks or defaults only that line.
	 * All taxi fields come from the first element of the "Taxis" array.
	 */
	private void loadDatosTaxista(JSONObject p_properties){
		
		String nombre;
		try {
			// A name longer than 23 characters is cut to 23 and ends with ".", so a 30-character
			// name shows as 24 characters.
			nombre = p_properties.getString("Nombre").trim() + " " + p_properties.getString("Apellidos").trim();
			if(nombre.length() > 23) nombre = nombre.substring(0, 23) + ".";
		} catch (JSONException e) {
			nombre = "";
			e.printStackTrace();
		}

		String taxi;
		try {
			taxi = "Unidad: " + p_properties.getJSONArray("Taxis").getJSONObject(0).getString("NumeroEconomico");
		} catch (JSONException e) {
			taxi = "";
			e.printStackTrace();
		}
		
		String modelo;
		try {
			modelo = "Mod: " + p_properties.getJSONArray("Taxis").getJSONObject(0).getString("Modelo");
		} catch (JSONException e) {
			modelo = "Mod: Sin dato";
			e.printStackTrace();
		}
		
		String placas;
		try {
			placas = "Placas: " + p_properties.getJSONArray("Taxis").getJSONObject(0).getString("Placas");
		} catch (JSONException e) {
			placas = "";
			e.printStackTrace();
		}

		String wifi;
		try {
			wifi = "WiFi: " + (p_properties.getJSONArray("Taxis").getJSONObject(0).getBoolean("ConWifi") ? "Si" : "No");
		} catch (JSONException e) {
			wifi = "WiFi: No";
			e.printStackTrace();
		}
	
		String clima;
		try {
			clima = ", Clima: " + (p_properties.getJSONArray("Taxis").getJSONObject(0).getBoolean("ConClima") ? "Si" : "No");
		} catch (JSONException e) {
			clima = ", Clima: No";
			e.printStackTrace();
		}
		
		wifi = wifi + clima;
		
		String distancia;
		try {
			// For example, 500 m gives 500 / 4.166 = 120.02, which truncates to 120 seconds. Since
			// that exceeds 60, it becomes 2 and is shown as "500 mts, 2  min.". Exactly 60 seconds
			// stays in seconds.
			int nDistancia = p_properties.getInt("Distancia");
			// Estimated time at 4.166 m/s (about 15 km/h)
			int nTiempo = (int) (nDistancia / 4.166);
			String sTiempo = " seg.";
			if(nTiempo > 60) {
				nTiempo = nTiempo / 60;
				sTiempo = " min.";
			}
			distancia = nDistancia + " mts, " + nTiempo + " " + sTiempo;
		} catch (JSONException e) {
			distancia = "0 mts, 0 seg.";
			e.printStackTrace();
		}
		
		// A "Raiting" of 45 shows as 4.5 on the bar. A missing or non-numeric key leaves the
		// default 10.0 undivided.
		double rating = 10.0;
		try {
			rating = p_properties.getDouble("Raiting");
			rating = rating / 10;
		} catch (JSONException e) {
		}
		
		String foto;
		try {
			foto = p_properties.getString("Foto");
		} catch (JSONException e) {
			foto = "";
			e.printStackTrace();
		}
		
		try {
			_Telefono = p_properties.getString("Telefono");
		} catch (JSONException e) {
			_Telefono = "";
			e.printStackTrace();
		}
		
		ImageLoader imageLoader = AppController.getInstance().getImageLoader();

		imgFoto.setDefaultImageResId(R.drawable.usuario_default);
		imgFoto.setErrorImageResId(R.drawable.usuario_default); 
		imgFoto.setImageUrl(foto, imageLoader);
		txtNombre.setText(nombre);
		txtTaxi.setText(taxi);
		txtModelo.setText(modelo);
		txtPlacas.setText(placas);
		txtWifi.setText(wifi);
		txtDistancia.setText(distancia);
		
		// LIBRE and OCUPADO share one branch. Each of LIBRE, OCUPADO and POR_ABORDAR drops the
		// observations field, which only ABORDADO keeps for its comment text.
		switch(_StatusInfoTaxista){
		case LIBRE:
		case OCUPADO:
			txtEstatus.setText(_Estatus);
			rbtRating.setRating((float)rating);
			llyInfoTaxista.removeView(txtObservaciones);
			if(_PuedeSolicitar) btnContinuar.setText("Continuar");
			else btnContinuar.setText("Cuenta Bloqueda");
			btnContinuar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the checks, so a blocked request or a missing
					// listener still closes it.
					getDialog().dismiss();
					if(_PuedeSolicitar && _IListenerInfoTaxistaResult != null)
						_IListenerInfoTaxistaResult.onContinuar(_IdTaxista);
				}
			});
			break;
		case POR_ABORDAR:
			txtEstatus.setText(_Estatus);
			rbtRating.setRating((float)rating);
			llyInfoTaxista.removeView(txtObservaciones);
			break;
		case ABORDADO:
			txtTitulo.setText("Calificar al Conductor");
			// setIsIndicator(false) lets the user change the bar, which starts at 10. On submit
			// the stars are multiplied by 10, so 4.5 stars sends 45.0 together with the
			// observations text.
			rbtRating.setIsIndicator(false);
			rbtRating.setRating((float) 10);
			rlyInfoTaxista.removeView(txtEstatus);
			btnContinuar.setText("Calificar");
			btnContinuar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDialog().dismiss();
					if(_IListenerInfoTaxistaResult != null){
						double calificacion = rbtRating.getRating() * 10;
						_IListenerInfoTaxistaResult.onCalificar(calificacion, _IdTaxista, txtObservaciones.getText().toString());
					}
				}
			});
			break;
		default:
			break;
		}

		// Wired for every status once the JSON parses; it passes the "Telefono" value, or an empty
		// string when that key was missing.
		btnLlamar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
				if(_IListenerInfoTaxistaResult != null){
					_IListenerInfoTaxistaResult.onLLamar(_Telefono);
				}				
			}
		});
		
	}
	
}
