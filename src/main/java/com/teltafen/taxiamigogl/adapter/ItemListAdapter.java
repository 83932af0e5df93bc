/*
 * Adapts ItemList menu options to list_menu_item rows that show an icon and a name. Row views
 * handed back by the ListView are reused, with the ImageView and TextView cached in a holder
 * stored as the view tag, so inflation and lookup happen only for newly created rows.
 */
package com.teltafen.taxiamigogl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltafen.taxiamigogl.R;
import com.teltafen.taxiamigogl.model.ItemList;

import java.util.List;

public class ItemListAdapter
    extends ArrayAdapter<ItemList> {

  private LayoutInflater inflater;

  public ItemListAdapter(Context p_Contexto, List<ItemList> p_ListaOpciones) {
    super(p_Contexto, R.layout.list_menu_item, p_ListaOpciones);
    inflater = LayoutInflater.from(p_Contexto);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ItemList item = getItem(position);
    ItemListHolder holder;

    if (convertView == null) {

      holder = new ItemListHolder();
      convertView = inflater.inflate(R.layout.list_menu_item, parent, false);
      holder.imgOpcion = (ImageView) convertView.findViewById(R.id.imgOpcion);
      holder.txtNombre = (TextView) convertView.findViewById(R.id.txtNombre);
      convertView.setTag(holder);

    } else {

      holder = (ItemListHolder) convertView.getTag();
    }

    // The value from getIdImagenOpcion is used as a drawable resource id. Both views are
    // overwritten on every call, so recycled rows carry nothing over.
    holder.imgOpcion.setImageResource(item.getIdImagenOpcion());
    holder.txtNombre.setText(item.getNombre());

    return convertView;
  }

  private static class ItemListHolder {

    ImageView imgOpcion;
    TextView txtNombre;
  }
}
