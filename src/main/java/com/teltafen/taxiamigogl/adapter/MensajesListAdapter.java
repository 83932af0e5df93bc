/*
 * Renders Mensaje items in list_mensajes_item rows, and what each row shows depends on the
 * TipoUsuario given at construction. Every row shows the formatted date and the trimmed body. For
 * a Taxista, the sender and subject come from the message, and a status is shown only for incoming
 * messages. Any other user type sees incoming messages as sent by Constantes.AppSistema with a
 * fixed subject, and never sees a status. Rows are reused through a holder kept in the view tag.
 */
package com.teltafen.taxiamigogl.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltafen.taxiamigogl.R;
import com.teltafen.taxiamigogl.enumeradores.TipoMensaje;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.model.Mensaje;
import com.teltafen.taxiamigogl.utilerias.Constantes;

import java.util.List;

public class MensajesListAdapter extends ArrayAdapter<Mensaje>{

  private LayoutInflater inflater;
  
  /**
   * Fixed for the adapter's life; it picks which of the two display modes getView uses.
   */
  private TipoUsuario _TipoUsuario;

  public MensajesListAdapter(Context p_Contexto, List<Mensaje> p_ListaMensajes, TipoUsuario p_TipoUsuario) {
    super(p_Contexto, R.layout.list_mensajes_item, p_ListaMensajes);
    inflater = LayoutInflater.from(p_Contexto);
    _TipoUsuario = p_TipoUsuario;
  }
  
  @SuppressLint("DefaultLocale")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    Mensaje item = getItem(position);
    MensajesListHolder holder;

    if (convertView == null) {

      holder = new MensajesListHolder();
      convertView = inflater.inflate(R.layout.list_mensajes_item, parent, false);
      holder.txtRemitente = (TextView) convertView.findViewById(R.id.txtNombreDeUsuario);
      holder.txtAsunto = (TextView) convertView.findViewById(R.id.txtAsuntoMensaje);
      holder.txtFecha = (TextView) convertView.findViewById(R.id.txtFechaMensaje);
      holder.txtMensaje = (TextView) convertView.findViewById(R.id.txtCuerpoMensaje);
      holder.txtEnterado = (TextView) convertView.findViewById(R.id.txtEnterado);

      convertView.setTag(holder);

    } else {

      holder = (MensajesListHolder) convertView.getTag();
    }

    // The pattern gives two-digit day and month, a four-digit year, and a 24-hour time with
    // seconds.
    holder.txtFecha.setText(DateFormat.format("dd-MM-yyyy HH:mm:ss", item.getFecha()));
    holder.txtMensaje.setText(item.getMensaje().trim());
    
    // Each branch below writes sender, subject and status text, and clears the status with an
    // empty string where none applies. This keeps a recycled row from showing text left from an
    // earlier message.
    if (_TipoUsuario == TipoUsuario.Taxista){
      
      // Inicializa NombreDeUsuario, Asunto
      holder.txtRemitente.setText(item.getNombreDeUsuario().trim());

      if (item.getTipo() == TipoMensaje.ENTRADA) {

        // Si el mensaje es de entrada se muestra su status
        holder.txtEnterado.setText(item.getStatus().toString());

      } else {
        // Si el mensaje es de salida no muestra nada.
        holder.txtEnterado.setText("");
      }
      
      holder.txtAsunto.setText(item.getAsunto().trim());
      
    } else {
      // Modo usuario: administrador. No se muestra nada en status del mensaje.

      // Muestra remitente
      if (item.getTipo() == TipoMensaje.ENTRADA) {
        // Si es entrada muestra AppSistema
        holder.txtRemitente.setText(Constantes.AppSistema.toString());
        // The subject here is a literal, not taken from the message.
        holder.txtAsunto.setText("RE: Sugerencia");

      } else {
        // Si no es entrada signffica que es salida y muestro el nombre del destinatario
        holder.txtRemitente.setText(item.getNombreDeUsuario().trim());
        holder.txtAsunto.setText(item.getAsunto().trim());
      }

      holder.txtEnterado.setText("");
    }

    return convertView;
  }

  private static class MensajesListHolder {

    TextView txtRemitente, txtAsunto, txtFecha, txtMensaje, txtEnterado;
  }
}
