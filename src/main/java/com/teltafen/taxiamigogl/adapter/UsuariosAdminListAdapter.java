/*
 * Lists UsuarioAdmin entries in list_usuariosadmin_item rows, each with a name and a photo.
 * getView reuses rows through a holder stored in the view tag and sets the name from the item's
 * toString. It asks the app-wide Volley ImageLoader from AppController to fetch the photo from the
 * item's URL into a NetworkImageView.
 */
package com.teltafen.taxiamigogl.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.teltafen.taxiamigogl.R;
import com.teltafen.taxiamigogl.app.AppController;
import com.teltafen.taxiamigogl.model.UsuarioAdmin;

import java.util.List;

public class UsuariosAdminListAdapter
    extends ArrayAdapter<UsuarioAdmin> {

  private LayoutInflater inflater;

  public UsuariosAdminListAdapter(Context p_Contexto, List<UsuarioAdmin> p_ListaUsuariosAdministrador) {
    super(p_Contexto, R.layout.list_usuariosadmin_item, p_ListaUsuariosAdministrador);
    inflater = LayoutInflater.from(p_Contexto);
  }

  @SuppressLint("DefaultLocale")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    UsuarioAdmin item = getItem(position);
    UsuarioAdminListHolder holder;

    if (convertView == null) {

      holder = new UsuarioAdminListHolder();
      convertView = inflater.inflate(R.layout.list_usuariosadmin_item, parent, false);
      holder.imgFoto = (NetworkImageView) convertView.findViewById(R.id.imgFotoUsuarioAdmin);
      holder.txtNombre = (TextView) convertView.findViewById(R.id.txtNombre);

      convertView.setTag(holder);

    } else {

      holder = (UsuarioAdminListHolder) convertView.getTag();
    }

    // The label comes from toString, so changing that method on UsuarioAdmin changes what this
    // list shows.
    holder.txtNombre.setText(item.toString());

    // The default and error images are set before setImageUrl starts the request. The placeholder
    // then shows while the photo loads, and the same image stands in when the download fails.
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    // Utilizamos la clase ImageLoader para descargar la imagen del servidor
    holder.imgFoto.setDefaultImageResId(R.drawable.usuario_default);
    holder.imgFoto.setErrorImageResId(R.drawable.usuario_default);
    holder.imgFoto.setImageUrl(item.getFoto(), imageLoader);
    
    return convertView;
  }

  private static class UsuarioAdminListHolder {

    NetworkImageView imgFoto;
    TextView txtNombre;
  }
}
