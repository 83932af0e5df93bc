/*
 * Binds a list of Contacto objects to rows of the list_contactos layout, each row showing the full
 * name and the alias. getView reuses the row views the ListView hands back, keeping the looked-up
 * TextViews in a holder stored as the row's tag, so inflation and findViewById run only when a new
 * row is created.
 */
package com.teltafen.taxiamigogl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltafen.taxiamigogl.R;
import com.teltafen.taxiamigogl.model.Contacto;

import java.util.List;

public class ContactosListAdapter
    extends ArrayAdapter<Contacto> {

  private LayoutInflater inflater;

  public ContactosListAdapter(Context p_Contexto, List<Contacto> p_ListaContactos) {
    super(p_Contexto, R.layout.list_contactos, p_ListaContactos);
    inflater = LayoutInflater.from(p_Contexto);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    Contacto item = getItem(position);
    ContactosListHolder holder;

    if (convertView == null) {

      holder = new ContactosListHolder();
      convertView = inflater.inflate(R.layout.list_contactos, parent, false);
      holder.txtNombreCompleto = (TextView) convertView.findViewById(R.id.txtNombreCompleto);
      holder.txtAlias = (TextView) convertView.findViewById(R.id.txtAlias);
      convertView.setTag(holder);

    } else {

      // A recycled row was built by the branch above, so its tag holds a ContactosListHolder with
      // both views already found.
      holder = (ContactosListHolder) convertView.getTag();
    }

    // Both texts are written on every call so a recycled row never keeps the previous contact's
    // values.
    holder.txtNombreCompleto.setText(item.getNombreCompleto());
    holder.txtAlias.setText(item.getAlias());

    return convertView;
  }

  private static class ContactosListHolder {

    TextView txtNombreCompleto, txtAlias;
  }
}
