/*
 * Fragment-hosted version of the custom alert. It inflates the one- or two-button layout by type,
 * fills title and message, and reports the pressed button to an optional listener. Setters must be
 * called before the fragment is shown, because onCreateView reads the fields once. Unlike
 * AlertCustoms it has no notification id and keeps the layouts' own button texts.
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

import com.teltafen.taxiamigogl.enumeradores.DialogResult;
import com.teltafen.taxiamigogl.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigogl.interfaces.IListenerDialogResult;
import com.teltafen.taxiamigogl.utilerias.Constantes;

public class AlertCustomsFragment extends DialogFragment implements View.OnClickListener {

    private TextView lblMensaje, lblTitulo;
    private Button btnAceptar, btnCancelar;
    private String _Mensaje, _Titulo;
    private TipoAlertCustoms _TipoAlertCustoms = TipoAlertCustoms.Enterado;
    public IListenerDialogResult _IListenerDialogResult;

    /**
     * Plain factory. State goes through setters rather than arguments, so a fragment the framework
     * recreates starts from the defaults.
     */
    public static AlertCustomsFragment getInstance() {
        return new AlertCustomsFragment();
    }

    public void setMensaje(String p_Mensaje){
        _Mensaje = p_Mensaje;
    }

    public void setTitulo(String p_Titulo){
        _Titulo = p_Titulo;
    }

    public void setTipoAlertCustoms(TipoAlertCustoms p_TipoAlertCustoms){
        _TipoAlertCustoms = p_TipoAlertCustoms;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the borderless theme in onCreate, before the dialog is built.
        setStyle(STYLE_NORMAL, R.style.Dialog_No_Border);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        switch (_TipoAlertCustoms){
            case Enterado:
                view = inflater.inflate(R.layout.alert_dialog_custom, container, false);
                break;
            case AceptarCancelar:
                view = inflater.inflate(R.layout.alert_dialog_custom_ok_cancel, container, false);
                break;
            default:
                view = inflater.inflate(R.layout.alert_dialog_custom, container, false);
                break;
        }


        // Assumes the fragment is shown as a dialog, since getDialog() supplies the window; the
        // title must be removed before the content is displayed.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside are ignored, but the back key still cancels, and cancelling does not
        // call the listener.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(true);

        btnAceptar = (Button) view.findViewById(R.id.btnAceptarDialog);
        btnCancelar = (Button) view.findViewById(R.id.btnCancelarDialog);
        lblMensaje = (TextView) view.findViewById(R.id.lblMensaje);
        lblTitulo = (TextView) view.findViewById(R.id.lblTitulo);
        btnAceptar.setOnClickListener(this);

        // Null when the single-button layout was inflated.
        if(btnCancelar != null) {
            btnCancelar.setOnClickListener(this);
        }

        if(_Mensaje == null) {
            _Mensaje = Constantes.AppSistema.toString();
        }

        // Without a title, the same app text as the default message is used.
        if(_Titulo == null) {
            _Titulo = Constantes.AppSistema.toString();
        }

        lblMensaje.setText(_Mensaje);
        lblTitulo.setText(_Titulo);

        return view;
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the listener is told which button was pressed.
        getDialog().dismiss();
        if(v.getId() == R.id.btnAceptarDialog){
            if(_IListenerDialogResult != null){
                _IListenerDialogResult.onDialogResult(DialogResult.Aceptar);
            }
        }else if (v.getId() == R.id.btnCancelarDialog){
            if(_IListenerDialogResult != null){
                _IListenerDialogResult.onDialogResult(DialogResult.Cancelar);
            }
        }
    }

    public void setListenerResult(IListenerDialogResult p_ListenerDialogResult){
        _IListenerDialogResult = p_ListenerDialogResult;
    }
}
