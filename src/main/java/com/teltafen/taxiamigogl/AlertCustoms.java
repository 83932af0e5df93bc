/*
 * Borderless custom dialog that shows a title and message with either one acknowledge button or
 * accept and cancel buttons. Callers set texts, type, cancelability, listener and an optional
 * notification id before show(), because onCreate reads them once to choose the layout and fill
 * the views. A button click dismisses the dialog and reports Aceptar or Cancelar to the listener.
 * When a positive notification id was set, it also broadcasts locally that the notification is now
 * reviewed.
 */
package com.teltafen.taxiamigogl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.teltafen.taxiamigogl.enumeradores.DialogResult;
import com.teltafen.taxiamigogl.enumeradores.StatusNotificacion;
import com.teltafen.taxiamigogl.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigogl.interfaces.IListenerDialogResult;
import com.teltafen.taxiamigogl.utilerias.Constantes;

public class AlertCustoms extends Dialog implements View.OnClickListener {

    private TextView txtMensaje, lblTitulo;
    private Button btnAceptar, btnCancelar;
    private String _TextNegativo, _TextPositivo, _Mensaje, _Titulo;
    /**
     * Chooses the layout; defaults to the single-button Enterado variant.
     */
    private TipoAlertCustoms _TipoAlertCustoms = TipoAlertCustoms.Enterado;
    private boolean _Cancelable;
    public IListenerDialogResult _IListenerDialogResult;
    /**
     * Stays zero unless set, which turns off the status broadcast in onClick.
     */
    private int _IdNotificacion;

    public AlertCustoms(Activity context) {
        super(context, R.style.Dialog_No_Border);
        _TextNegativo = "Cancelar";
        _TextPositivo = "Aceptar";
        _Mensaje = Constantes.AppSistema.toString();
        _Cancelable = false;
    }

    public void setMensaje(String p_Mensaje){
        _Mensaje = p_Mensaje;
    }

    public void isCancelable(Boolean p_Cancelable){
        _Cancelable = p_Cancelable;
    }

    public void setTitulo(String p_Titulo){
        _Titulo = p_Titulo;
    }

    public void setTextNegativo(String p_TextNegativo){
        _TextNegativo = p_TextNegativo;
    }

    public void setTextPositivo(String p_TextPositivo){
        _TextPositivo = p_TextPositivo;
    }

    public void setTipoAlertCustoms(TipoAlertCustoms p_TipoAlertCustoms){
        _TipoAlertCustoms = p_TipoAlertCustoms;
    }

    public void setIdNotificacion(int p_IdNotificacion){
        _IdNotificacion = p_IdNotificacion;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any type other than AceptarCancelar gets the single-button layout.
        switch (_TipoAlertCustoms){
            case Enterado:
                setContentView(R.layout.alert_dialog_custom);
                break;
            case AceptarCancelar:
                setContentView(R.layout.alert_dialog_custom_ok_cancel);
                break;
            default:
                setContentView(R.layout.alert_dialog_custom);
                break;
        }

        btnAceptar = (Button) findViewById(R.id.btnAceptarDialog);
        btnCancelar = (Button) findViewById(R.id.btnCancelarDialog);
        txtMensaje = (TextView) findViewById(R.id.lblMensaje);
        lblTitulo = (TextView) findViewById(R.id.lblTitulo);
        btnAceptar.setText(_TextPositivo);
        btnAceptar.setOnClickListener(this);
        // The single-button layout can lack the cancel button, in which case findViewById returns
        // null and the cancel setup is skipped.
        if(btnCancelar != null) {
            btnCancelar.setOnClickListener(this);
            btnCancelar.setText(_TextNegativo);
        }

        // setMensaje(null) is accepted; the default app text is restored here instead.
        if(_Mensaje == null) {
            _Mensaje = Constantes.AppSistema.toString();
        }

        if(_Titulo == null) {
            _Titulo = "¡Alerta!";
        }

        txtMensaje.setText(_Mensaje);
        lblTitulo.setText(_Titulo);
        // Not cancelable by default, so the back key does not close it unless isCancelable(true)
        // was called.
        setCancelable(_Cancelable);
    }

    @Override
    public void onClick(View v) {
        // Dismissed before notifying, so the dialog closes whatever the listener then does.
        dismiss();
        if(v.getId() == R.id.btnAceptarDialog){
            if(_IListenerDialogResult != null){
                _IListenerDialogResult.onDialogResult(DialogResult.Aceptar);
            }
        }else if (v.getId() == R.id.btnCancelarDialog){
            if(_IListenerDialogResult != null){
                _IListenerDialogResult.onDialogResult(DialogResult.Cancelar);
            }
        }

        // Runs for either button, after the listener.
        if(_IdNotificacion > 0){
            cambiaStatusNoti(_IdNotificacion);
        }

    }

    public void setListenerResult(IListenerDialogResult p_ListenerDialogResult){
        _IListenerDialogResult = p_ListenerDialogResult;
    }

    private void cambiaStatusNoti(int p_IdNotificacion) {
        // Receivers registered locally for this action get the notification id and the new status.
        // The status is the ordinal of REVISADO in StatusNotificacion, so reordering that enum
        // changes the number sent.
        Intent intent = new Intent("SocketIOService-cambiaStatusNotificaciones");
        intent.putExtra("nNotificacion", p_IdNotificacion);
        intent.putExtra("nStatus", StatusNotificacion.REVISADO.ordinal());
        LocalBroadcastManager.getInstance(this.getContext()).sendBroadcast(intent);
    }
}
