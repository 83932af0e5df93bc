/*
 * A borderless dialog that turns a JSON array of messages into Mensaje objects, shows them through
 * MensajesListAdapter and reports a tapped message to a listener. The constructor stores the array
 * and defaults to ENTRADA and Pasajero. setTipoMensaje and setTipoUsuario only matter if they are
 * called before the dialog is first shown, because onCreate reads them once to choose the title
 * and build the adapter. onCreate wires the list and calls loadMensajes, and onItemClick then
 * finds the tapped message in that same list by position.
 */
package com.teltafen.taxiamigogl;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltafen.taxiamigogl.adapter.MensajesListAdapter;
import com.teltafen.taxiamigogl.enumeradores.StatusNotificacion;
import com.teltafen.taxiamigogl.enumeradores.TipoMensaje;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.interfaces.IListenerItemMensajeSelected;
import com.teltafen.taxiamigogl.model.Mensaje;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogInfoMensajes extends Dialog implements android.widget.AdapterView.OnItemClickListener {

    //region - Miembros -
    // Listeners
    private IListenerItemMensajeSelected _IListenerItemMensajeSelected;

    // Controls
    private TextView lblTitulo;
    private ListView listViewItems;

    // Mensajes
    private JSONArray _JSONMensajes;
    /**
     * Filled by loadMensajes in array order, so a row position equals the index used in
     * onItemClick.
     */
    private List<Mensaje> _Mensajes;
    private MensajesListAdapter _MensajesAdapter;

    private TipoMensaje _TipoMensaje;
    private TipoUsuario _TipoUsuario;

    //endregion

    //region - Constructors -
    public DialogInfoMensajes(Activity context,JSONArray p_JSONMensajes){
        super(context,R.style.Dialog_No_Border);
        // Touches outside do not close the dialog, but it stays cancelable by the back key.
        super.setCanceledOnTouchOutside(false);

        _JSONMensajes = p_JSONMensajes;
        _TipoMensaje = TipoMensaje.ENTRADA;
        _TipoUsuario = TipoUsuario.Pasajero;
    }
    //endregion

    //region - Dialog -
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_info_mensajes);

        // Assign Controls
        lblTitulo = (TextView)findViewById(R.id.lblTitulo);
        listViewItems = (ListView)findViewById(R.id.listViewMensajes);

        // The title is fixed here at creation; calling setTipoMensaje later does not change it.
        if(_TipoMensaje == TipoMensaje.ENTRADA){
            lblTitulo.setText("Bandeja de Entrada");
        }
        else{
            lblTitulo.setText("Bandeja de Salida");
        }

        listViewItems.setOnItemClickListener(this);

        // Cargar lista de Mensajes
        this.loadMensajes();
    }

    private void loadMensajes(){
        try{
            _Mensajes = new ArrayList<Mensaje>();
            Mensaje mensaje;
            for (int i = 0; i < _JSONMensajes.length(); i++) {
                JSONObject jsonMensaje = _JSONMensajes.getJSONObject(i);
                // The integer is used as an ordinal of StatusNotificacion, so 0 selects the first
                // declared constant.
                StatusNotificacion status = StatusNotificacion.values()[jsonMensaje.getInt("Status")];

                String NombreDeUsuario;
                try{
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // shows "Call Center".
                    if(!jsonMensaje.isNull("NombreDeUsuario")){
                        NombreDeUsuario = jsonMensaje.getString("NombreDeUsuario");
                    }
                    else{
                        NombreDeUsuario = "Call Center";
                    }
                }
                catch(JSONException e){
                    NombreDeUsuario = "";
                    e.printStackTrace();
                }

                // Tipo stays ENTRADA when the key is missing or null; otherwise the integer is
                // read as an ordinal, like Status.
                TipoMensaje tipo = TipoMensaje.ENTRADA;
                try{
                    if(!jsonMensaje.isNull("Tipo")){
                        tipo = TipoMensaje.values()[jsonMensaje.getInt("Tipo")];
                    }
                }
                catch(JSONException e){
                    tipo = TipoMensaje.ENTRADA;
                    e.printStackTrace();
                }

                // These keys are required. A missing one throws to the outer catch, which stops
                // the loop before the adapter is set, so none of the messages is shown, including
                // those already parsed.
                mensaje = new Mensaje(jsonMensaje.getInt("_id"),
                        jsonMensaje.getInt("idTaxista"),
                        jsonMensaje.getInt("idUsuarioAdmin"),
                        NombreDeUsuario,
                        jsonMensaje.getString("Asunto"),
                        jsonMensaje.getString("Mensaje"),
                        status,
                        new Date(jsonMensaje.getJSONObject("Fecha").getLong("sec") * 1000),
                        tipo);

                _Mensajes.add(mensaje);
            }

            _MensajesAdapter = new MensajesListAdapter(getContext(),_Mensajes,_TipoUsuario);
            // The adapter wraps the same _Mensajes list, which keeps onItemClick's position lookup
            // valid.
            listViewItems.setAdapter(_MensajesAdapter);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region - Interfaces -
    public void setIListenerItemMensajeSelected(IListenerItemMensajeSelected p_IListenerItemMensajeSelected){
        _IListenerItemMensajeSelected = p_IListenerItemMensajeSelected;
    }
    //endregion

    //region - Setter -
    public void setTipoMensaje(TipoMensaje p_TipoMensaje){
        _TipoMensaje = p_TipoMensaje;
    }

    public void setTipoUsuario(TipoUsuario p_TipoUsuario){
        _TipoUsuario = p_TipoUsuario;
    }
    //endregion

    //region - ListView.OnItemClickListener -
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try{
            // If parsing failed or the array was empty there is nothing to look up, and the tap is
            // ignored.
            if(_Mensajes!=null && _Mensajes.size()>0){
                Mensaje mensaje = _Mensajes.get(position);
                // Si no existe el listener no procesar nada
                if(_IListenerItemMensajeSelected!=null){
                    // Si es mensaje recibido
                    if(mensaje.getTipo()==TipoMensaje.ENTRADA){
                        // Si el mensaje aun no es leido cambiar el estado del mensaje
                        if(mensaje.getStatus()!=StatusNotificacion.REVISADO){
                            ((TextView)((RelativeLayout)view).getChildAt(3)).setText(StatusNotificacion.REVISADO.toString());
                        }
                        else{
                            // Si el mensaje ya fue leido igualar el id a 0
                            mensaje.setId(0);
                        }
                    }
                    else{
                        // Si el mensaje fue enviado  igualar el id a 0
                        mensaje.setId(0);
                    }

                    // Before this call, an unread inbox message gets its row's fourth child text
                    // set to REVISADO and keeps its id. An already read inbox message, or any
                    // outgoing one, gets id 0. So the listener sees a non-zero id only for an
                    // inbox message that was unread at tap time. The Mensaje status itself is not
                    // changed, so tapping the same row again repeats this.
                    _IListenerItemMensajeSelected.onSelectedMensaje(mensaje);
                }
            }
        }
        catch(Exception e){
            // Any failure, including a row view that is not a RelativeLayout, is printed and the
            // tap is dropped.
            e.printStackTrace();
        }
    }
    //endregion
}
