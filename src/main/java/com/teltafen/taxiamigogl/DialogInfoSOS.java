/*
 * A frameless dialog fragment that shows a photo, a name and a taxi number read from a JSON string
 * and asks a yes/no question, reporting Aceptar or Cancelar to a listener. As in the other dialog
 * fragments, the JSON travels in the arguments and is parsed in onCreateView. The photo is fetched
 * by Volley's NetworkImageView using the shared ImageLoader from AppController. Only the two
 * buttons call the listener.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.teltafen.taxiamigogl.app.AppController;
import com.teltafen.taxiamigogl.enumeradores.DialogResult;
import com.teltafen.taxiamigogl.interfaces.IListenerDialogResult;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogInfoSOS extends DialogFragment {

    //region - Miembros -
    private IListenerDialogResult _IListenerDialogResult;

    /**
     * Raw JSON text from the arguments, parsed once per onCreateView.
     */
    private String _Properties;

    // dialog_info_alerta_sos componentes
    private NetworkImageView imgFoto;
    private TextView txtNombre;
    private TextView txtTaxi;
    private Button btnSi,btnNo;
    //endregion

    //region - Constructors -
    public DialogInfoSOS(){
    }
    //endregion

    //region - DialogFragment -
    public static DialogInfoSOS getInstance(String p_Properties){
        DialogInfoSOS f = new DialogInfoSOS();
        Bundle args = new Bundle();
        args.putString("Properties",p_Properties);
        f.setArguments(args);
        return f;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        _Properties = getArguments().getString("Properties");
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.dialog_info_alerta_sos, container, false);

        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        // Touches outside are ignored, but the back key still closes the dialog, and since only
        // the buttons notify the listener, that close reports no result.
        getDialog().setCancelable(true);

        // Assign Controls
        imgFoto = (NetworkImageView)v.findViewById(R.id.FotoDialogSOSTaxista);
        txtNombre = (TextView)v.findViewById(R.id.txtDialogInfoSOSNombre);
        txtTaxi = (TextView)v.findViewById(R.id.txtDialogInfoSOSTaxi);
        btnSi = (Button)v.findViewById(R.id.btnDialogInfoSOSSi);
        btnNo = (Button)v.findViewById(R.id.btnDialogInfoSOSNo);

        JSONObject properties;
        try{
            properties = new JSONObject(_Properties);
        } catch (JSONException e) {
            properties = null;
            e.printStackTrace();
        }

        String foto = "";
        String nombre = "";
        String taxi = "";
        if(properties!=null){
            try {
                // Both Nombre and Apellidos must be present; if either is missing the whole name
                // shows empty.
                nombre = properties.getString("Nombre") + " " + properties.getString("Apellidos");
            } catch (JSONException e) {
                nombre = "";
                e.printStackTrace();
            }

            try {
                // Only the first entry of "Taxis" is used. A missing array, an empty array or a
                // missing NumeroEconomico all throw here and leave the text fully empty, without
                // the "Taxi: " prefix; a value of 15 shows "Taxi: 15".
                taxi = "Taxi: " + properties.getJSONArray("Taxis").getJSONObject(0).getString("NumeroEconomico");
            } catch (JSONException e) {
                taxi = "";
                e.printStackTrace();
            }

            try {
                foto = properties.getString("Foto");
            } catch (JSONException e) {
                foto = "";
                e.printStackTrace();
            }
        }

        // Mostrar foto con el ImageLoader de AppController
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        // The default image shows while loading and when the URL is empty; the error image
        // replaces it if the fetch fails, so an empty foto still shows a picture.
        imgFoto.setDefaultImageResId(R.drawable.menu_pedir_taxi_opt);
        imgFoto.setErrorImageResId(R.drawable.menu_pedir_taxi_opt);
        imgFoto.setImageUrl(foto,imageLoader);

        txtNombre.setText(nombre);
        txtTaxi.setText(taxi);

        btnSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons dismiss first and then report, so the listener runs after the
                // dialog has started closing.
                getDialog().dismiss();
                if(_IListenerDialogResult!=null){
                    _IListenerDialogResult.onDialogResult(DialogResult.Aceptar);
                }
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
                if(_IListenerDialogResult!=null){
                    _IListenerDialogResult.onDialogResult(DialogResult.Cancelar);
                }
            }
        });

        return v;
    }
    //endregion

    //region - IListenerDialogResult -
    public void setIListenerDialogResult(IListenerDialogResult p_IListenerDialogResult){
        // Kept only in a field, so a fragment recreated by the system has no listener, and the
        // buttons then just close it.
        _IListenerDialogResult = p_IListenerDialogResult;
    }
    //endregion

}
