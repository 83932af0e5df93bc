/*
 * Lets the user choose an origin and a destination from two spinners and confirm the fare set for
 * that pair. onCreate parses the argument strings into TarifaUbicacion objects and builds sorted
 * lists of distinct origins and destinations for the spinners. Every selection change, and
 * onResume, calls setTarifaSeleccionada. That method searches the fares for the exact pair, stores
 * the match in _TarifaUbicaSeleccionada, and shows its cost or a no-route message. Confirm passes
 * only a non-null match to the listener and then dismisses.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.teltafen.taxiamigogl.interfaces.IListenerSeleccionarUbicacion;
import com.teltafen.taxiamigogl.model.TarifaUbicacion;

import java.util.ArrayList;
import java.util.Collections;

public class DialogSeleccionUbicacion extends DialogFragment{
	
	private Button btnConfirmar;
	private TextView txtCosto;
	private ArrayAdapter<String> comboOriAdapter;
	private ArrayAdapter<String> comboDesAdapter;
	private Spinner spOrigenes;
	private Spinner spDestinos;
	/**
	 * Every parsed fare, in argument order; this is the list searched when matching a pair.
	 */
	private ArrayList<TarifaUbicacion> _TarifaUbicaList;
	/**
	 * Null whenever the current pair has no fare; the confirm button tests this field.
	 */
	private TarifaUbicacion _TarifaUbicaSeleccionada;
	/**
	 * Distinct origins in sorted order; origin spinner positions index into this list, as
	 * destination positions do into _DestinosListString.
	 */
	private ArrayList<String> _OrigenesListString;
	private ArrayList<String> _DestinosListString;
	private ArrayList<String> _UbicacionesListString;
	private IListenerSeleccionarUbicacion _IListenerSeleccionarUbicacion;
	
	
	public static DialogSeleccionUbicacion getInstance(ArrayList<String> p_UbicacionesList) {
		DialogSeleccionUbicacion f = new DialogSeleccionUbicacion();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putStringArrayList("p_UbicacionList", p_UbicacionesList);
        f.setArguments(args);

        return f;
    }	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		_UbicacionesListString = new ArrayList<String>();
		_UbicacionesListString = getArguments().getStringArrayList("p_UbicacionList");
		_TarifaUbicaList = fillTarifasUbicacion(_UbicacionesListString);
		getListsString(_TarifaUbicaList);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_seleccion_ubica, container, false);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);

		
		spOrigenes = (Spinner) v.findViewById(R.id.spOrigenes);
		spDestinos = (Spinner) v.findViewById(R.id.spDestinos);
		comboOriAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, _OrigenesListString);
		comboDesAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, _DestinosListString);

		spOrigenes.setAdapter(comboOriAdapter);
		spDestinos.setAdapter(comboDesAdapter);
		
		txtCosto = (TextView) v.findViewById(R.id.txtCosto);
		
		btnConfirmar = (Button) v.findViewById(R.id.btnConfirmarServicio);
		btnConfirmar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// With no listener set, the click does nothing and the dialog stays open. With a
				// listener but no match, a toast asks for a route that has a cost.
				if(_IListenerSeleccionarUbicacion != null){
					if(_TarifaUbicaSeleccionada != null) {
						_IListenerSeleccionarUbicacion.onConfirmar(_TarifaUbicaSeleccionada);
						getDialog().dismiss();
					}
					else
						Toast.makeText(getContext(), "Debe seleccionar una Ruta con Costo.", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	    // Both spinners share one handler because a fare depends on the pair. Since the spinners
	    // are independent, any origin can be paired with any destination, even one with no fare.
	    spOrigenes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	    		setTarifaSeleccionada();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> adapterView) {
	        }

	    });

	    spDestinos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        @Override
	        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
	    		setTarifaSeleccionada();
	        }

	        @Override
	        public void onNothingSelected(AdapterView<?> adapterView) {
	        }

	    });		
		
	    
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// "$00.00" is shown first; setTarifaSeleccionada then shows the selected fare's cost, or
		// that the route has none.
		String costoTotal = "$" + "00.00";
		txtCosto.setText(costoTotal);
		setTarifaSeleccionada();
	}
	
    // Each entry has the form "origen|destino|costo"
    private ArrayList<TarifaUbicacion> fillTarifasUbicacion(ArrayList<String> _TarifasUbList){
    	
    	ArrayList<TarifaUbicacion> _TarifaUbArray = new ArrayList<TarifaUbicacion>();
    	
    	if(_TarifasUbList == null || _TarifasUbList.size() <= 0)
    		return _TarifaUbArray;
    		
		for (int i=0; i < _TarifasUbList.size(); i++)
		{
			// For example, "Centro|Aeropuerto|150" gives origin "Centro", destination "Aeropuerto"
			// and cost 150.0. Only the whole entry is trimmed. Entries with fewer than three
			// fields are skipped and fields after the third are ignored. A non-numeric cost throws
			// NumberFormatException out of onCreate.
			String[] valuesTarifa = _TarifasUbList.get(i).trim().split("\\|"); 
			if(valuesTarifa.length > 2){
	    		String _origen = valuesTarifa[0]; 
	    		String _destino = valuesTarifa[1]; 
	    		String _costo = valuesTarifa[2]; 
	    		double _valcosto = Double.parseDouble(_costo);
	    		TarifaUbicacion _TarifaU = new TarifaUbicacion(_origen, _destino, _valcosto);
	    		_TarifaUbArray.add(_TarifaU);
			}
		}
		
		return _TarifaUbArray;
    }
    
    private void getListsString(ArrayList<TarifaUbicacion> _TarifasUbList){
    	_OrigenesListString = new ArrayList<String>();
    	_DestinosListString = new ArrayList<String>();
    	if(_TarifasUbList != null && _TarifasUbList.size() > 0){
			for (int i=0; i < _TarifasUbList.size(); i++)
			{
				TarifaUbicacion _TarUb = _TarifasUbList.get(i);
				// contains keeps each name once even when it appears in many fares. The sort uses
				// String's case-sensitive order, so spinner order can differ from fare order.
				if(!_OrigenesListString.contains(_TarUb.getOrigen()))
					_OrigenesListString.add(_TarUb.getOrigen());
				if(!_DestinosListString.contains(_TarUb.getDestino()))
					_DestinosListString.add(_TarUb.getDestino());
			}
	    	Collections.sort(_OrigenesListString);
	    	Collections.sort(_DestinosListString);
    	}
    }
	
    
    private void setTarifaSeleccionada(){
    	
    	_TarifaUbicaSeleccionada = null;
    	
    	boolean _bEncontrado = false;
    	// Positions index the sorted name lists, not _TarifaUbicaList, so the names are looked up
    	// first and then matched by value.
    	int iorigen = spOrigenes.getSelectedItemPosition();
    	int idestino = spDestinos.getSelectedItemPosition();
    	
    	// No selection when there are no routes
    	if(iorigen < 0 || idestino < 0){
			txtCosto.setText("No se encuentra configurada la Ruta.");
			return;
    	}
    	
    	String valorigen = _OrigenesListString.get(iorigen).trim();
    	String valdestino = _DestinosListString.get(idestino).trim();
    	for (int i=0; i < _TarifaUbicaList.size(); i++){
    		TarifaUbicacion _TarUb = _TarifaUbicaList.get(i);
    		if(_TarUb.getOrigen().equals(valorigen) && _TarUb.getDestino().equals(valdestino)){
    			_TarifaUbicaSeleccionada = _TarUb;
    			// "%-12.2f" gives two decimals, left-aligned and padded to 12 characters, so 150
    			// shows as " $150.00" followed by spaces. The decimal separator follows the
    			// default locale.
    			String costoTotal = " $" + String.format("%-12.2f", _TarUb.getCosto());
    			txtCosto.setText(costoTotal);
    			_bEncontrado = true;
    			break;
    		}
    	}
    	
    	if(!_bEncontrado)
			txtCosto.setText("No se encuentra configurada la Ruta.");
    }
    
	public void setIListenerSeleccionarUbicacion(IListenerSeleccionarUbicacion p_IListenerSeleccionarUbica){ 
        this._IListenerSeleccionarUbicacion = p_IListenerSeleccionarUbica;
    }
	
}
