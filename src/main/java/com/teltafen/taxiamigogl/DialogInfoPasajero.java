/*
 * A frameless dialog fragment that shows a name, address and reference parsed from a JSON string.
 * For some destination types it also offers a call button that hands a phone number to a listener.
 * getInstance packs the JSON text and the TipoDestino name into the arguments, onCreate restores
 * them, and onCreateView parses the JSON, fills the text views and decides whether the button
 * stays. Each key is read in its own try block, so a missing key blanks only that value.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltafen.taxiamigogl.enumeradores.TipoDestino;
import com.teltafen.taxiamigogl.interfaces.IListenerInfoPasajeroResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogInfoPasajero extends DialogFragment {

    //region - Miembros -
    private IListenerInfoPasajeroResult _IListenerInfoPasajeroResult;

    /**
     * Raw JSON text, parsed again each time onCreateView builds the view.
     */
    private String _Properties;
    private TipoDestino _TipoDestino;
    /**
     * Set only while the view is built. It stays null if the JSON text cannot be parsed, and that
     * null is then what the call listener receives.
     */
    private String _Telefono;

    // dialog_info_pasajero componentes
    private LinearLayout llyInfoPasajero;
    private TextView txtNombre;
    private TextView txtDireccion;
    private TextView txtReferencia;
    private Button btnLlamar;
    //endregion

    //region - Constructors -
    public DialogInfoPasajero(){
    }
    //endregion

    //region - DialogFragment -
    public static DialogInfoPasajero getInstance(String p_Properties,TipoDestino p_TipoDestino){
        DialogInfoPasajero f = new DialogInfoPasajero();
        Bundle args = new Bundle();
        args.putString("Properties",p_Properties);
        // The enum is stored by name and rebuilt with valueOf in onCreate, because the Bundle
        // holds it as a plain string.
        args.putString("TipoDestino",p_TipoDestino.toString());
        f.setArguments(args);
        return f;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        _Properties = getArguments().getString("Properties");
        _TipoDestino = TipoDestino.valueOf(getArguments().getString("TipoDestino"));
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.dialog_info_pasajero, container, false);

        // Sizes the dialog window to its content instead of the default width.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // Assign Controls
        llyInfoPasajero = (LinearLayout)v.findViewById(R.id.llyInfoPasajero);
        txtNombre = (TextView)v.findViewById(R.id.txtDialogInfoPasajeroNombre);
        txtDireccion = (TextView)v.findViewById(R.id.txtDialogInfoPasajeroDireccionDescripcion);
        txtReferencia = (TextView)v.findViewById(R.id.txtDialogInfoPasajeroReferenciaDescripcion);
        btnLlamar = (Button)v.findViewById(R.id.btnDialogInfoPasajeroLLamar);

        JSONObject properties;
        try{
            properties = new JSONObject(_Properties);
        } catch (JSONException e) {
            // A null result skips every read below, so the name stays blank and address and
            // reference fall to their placeholders.
            properties = null;
            e.printStackTrace();
        }

        String nombre = "";
        String direccion = "";
        String referencia = "";
        if(properties!=null){
            try {
                // Both keys are needed: Nombre "X" with Apellidos "Y" gives "X Y", and if either
                // key is missing the whole name is empty.
                nombre = properties.getString("Nombre") + " " + properties.getString("Apellidos");
            } catch (JSONException e) {
                nombre = "";
                e.printStackTrace();
            }

            try {
                direccion = properties.getString("Direccion");
            } catch (JSONException e) {
                direccion = "";
                e.printStackTrace();
            }

            try {
                referencia = properties.getString("Referencia");
            } catch (JSONException e) {
                referencia = "";
                e.printStackTrace();
            }

            try {
                _Telefono = properties.getString("Telefono");
            } catch (JSONException e) {
                _Telefono = "";
                e.printStackTrace();
            }
        }

        txtNombre.setText(nombre);

        // A missing key and a present but empty value both end up as the placeholder; the name
        // gets no placeholder.
        if("".equals(direccion)) direccion = "<Sin Dirección>";
        if("".equals(referencia)) referencia = "<Sin Referencia>";

        txtDireccion.setText(direccion);
        txtReferencia.setText(referencia);

        // For CALL_CENTER and QR_WEB the button is taken out of the layout, so it takes no space,
        // instead of being left without a click handler.
        if(_TipoDestino!=TipoDestino.CALL_CENTER && _TipoDestino!= TipoDestino.QR_WEB){
            btnLlamar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog closes first, then the stored number goes to the listener, which
                    // decides how to place the call.
                    getDialog().dismiss();
                    if(_IListenerInfoPasajeroResult!=null){
                        _IListenerInfoPasajeroResult.onLLamar(_Telefono);
                    }
                }
            });
        }
        else{
            llyInfoPasajero.removeView(btnLlamar);
        }

        return v;
    }
    //endregion

    //region - IListenerServicio -
    public void setIListenerServicio(IListenerInfoPasajeroResult p_IListenerInfoPasajeroResult){
        // Must be set before the button is tapped; being only a field, it is not restored when the
        // fragment is recreated.
        _IListenerInfoPasajeroResult = p_IListenerInfoPasajeroResult;
    }
    //endregion
}
