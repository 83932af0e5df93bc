/*
 * A frameless dialog fragment that collects an address and a reference text and passes them to a
 * listener, together with the IdTaxista number fixed when the fragment was created. getInstance
 * stores that number in the argument bundle, onCreate reads it back, and onCreateView inflates the
 * layout and wires the confirm button. The listener has to be set through
 * setIListenerSolicitudServicio before the button is pressed. It lives only in a field, so a
 * fragment recreated by the system has none, and confirming then just closes the dialog.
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

import com.teltafen.taxiamigogl.interfaces.IListenerSolicitudServicio;

public class DialogConfirmarServicio extends DialogFragment {

    //region - Miembros -
    private IListenerSolicitudServicio _IListenerSolicitudServicio;

    // dialog_confirmar_servicio componentes
    private EditText txtDireccion;
    private EditText txtReferencia;
    private Button btnConfirmar;

    /**
     * Restored from the arguments in every onCreate, so unlike the listener field it survives
     * recreation of the fragment.
     */
    private int _IdTaxista;

    //endregion

    //region - Constructors -
    public DialogConfirmarServicio(){
    }
    //endregion

    //region - DialogFragment -
    public static DialogConfirmarServicio getInstance(int p_IdTaxista){
        // The id goes into the argument bundle because the framework recreates fragments through
        // the no-argument constructor and hands the saved arguments back.
        DialogConfirmarServicio f = new DialogConfirmarServicio();
        Bundle args = new Bundle();
        args.putInt("IdTaxista",p_IdTaxista);
        f.setArguments(args);
        return f;
    }

    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is built, which is why it is called here
        // and not in onCreateView; a theme of 0 keeps the default theme.
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        _IdTaxista = getArguments().getInt("IdTaxista");
    }

    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.dialog_confirmar_servicio, container, false);

        // Runs before the fragment installs the returned view as the dialog's content, which
        // requestWindowFeature requires.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        // Assign Controls
        txtDireccion = (EditText)v.findViewById(R.id.txtConfirmarDireccion);
        txtReferencia = (EditText)v.findViewById(R.id.txtConfirmarReferencia);
        btnConfirmar = (Button)v.findViewById(R.id.btnConfirmarServicio);

        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the listener is told, but the EditText objects stay
                // readable below because the view still exists in memory.
                getDialog().dismiss();

                if(_IListenerSolicitudServicio!=null){
                    // The text is read at click time, so blank fields arrive as empty strings
                    // rather than null.
                    String direccion = txtDireccion.getText().toString();
                    String referencia = txtReferencia.getText().toString();

                    _IListenerSolicitudServicio.onConfirmar(direccion,referencia,_IdTaxista);
                }
            }
        });

        return v;
    }
    //endregion

    //region - IListenerSolicitudServicio -
    public void setIListenerSolicitudServicio(IListenerSolicitudServicio p_IListenerSolicitudServicio){
        _IListenerSolicitudServicio = p_IListenerSolicitudServicio;
    }
    //endregion
}
