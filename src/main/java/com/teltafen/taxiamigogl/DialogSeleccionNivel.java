/*
 * Lets the user pick one level name from a spinner in a borderless dialog and reports the chosen
 * index to an IListenerSeleccionarNivel. getInstance stores the names in the fragment arguments,
 * onCreate reads them back, and onCreateView binds them to the spinner and wires the confirm
 * button. The listener must be set with setIListenerSeleccionarNivel before the user confirms.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.teltafen.taxiamigogl.interfaces.IListenerSeleccionarNivel;

import java.util.ArrayList;

public class DialogSeleccionNivel extends DialogFragment{
	
	private Button btnConfirmar;
	private ArrayAdapter<String> comboAdapter;
	private Spinner spNiveles;
	private ArrayList<String> _NivelesListString;
	private IListenerSeleccionarNivel _IListenerSeleccionarNivel;
	
	
	public static DialogSeleccionNivel getInstance(ArrayList<String> p_NivelesList) {
		DialogSeleccionNivel f = new DialogSeleccionNivel();

        // Supply parameters as an argument.
        Bundle args = new Bundle();
        args.putStringArrayList("p_NivelesList", p_NivelesList);
        f.setArguments(args);

        return f;
    }	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		_NivelesListString = new ArrayList<String>();
		_NivelesListString = getArguments().getStringArrayList("p_NivelesList");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_seleccion_nivel, container, false);

		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);

		
		spNiveles = (Spinner) v.findViewById(R.id.spNiveles);
		// The adapter is built on the argument list itself, so spinner positions are indexes into
		// the list passed to getInstance.
		comboAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, _NivelesListString);
		spNiveles.setAdapter(comboAdapter);
		
		
		btnConfirmar = (Button) v.findViewById(R.id.btnConfirmarServicio);
		btnConfirmar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes even when no listener is set. With an empty list the selected
				// position is -1, Spinner's INVALID_POSITION, and that value is passed on to
				// onConfirmar.
				getDialog().dismiss();
				if(_IListenerSeleccionarNivel != null){
					int posicionNivel = spNiveles.getSelectedItemPosition();
					_IListenerSeleccionarNivel.onConfirmar(posicionNivel);
				}
			}
		});

		return v;
	}	
	
	public void setIListenerSeleccionarNivel(IListenerSeleccionarNivel p_IListenerSeleccionarNivel){ 
        this._IListenerSeleccionarNivel = p_IListenerSeleccionarNivel;
    }
	
}
