/*
 * Turns a list of DrawerItem values into drawer_list_item rows, one per item, each showing its
 * icon, name and description. getView inflates a row only when the ListView offers none to
 * recycle. It then stores the row's three views in a DrawerListHolder tag, and later calls read
 * them back from the tag instead of searching the layout again.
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
import com.teltafen.taxiamigogl.model.DrawerItem;

import java.util.ArrayList;

/**
 * Binds the left drawer's options, each an icon, a name and a description, to drawer_list_item
 * rows, reusing recycled rows through a cached holder.
 */
public class DrawerListAdapter
    extends ArrayAdapter<DrawerItem> {

  /**
   * Built once from the constructor's context and reused for every row that getView inflates.
   */
  private LayoutInflater inflater;

  public DrawerListAdapter(Context p_Contexto, ArrayList<DrawerItem> p_ListaDrawerItem) {
    super(p_Contexto, R.layout.drawer_list_item, p_ListaDrawerItem);
    inflater = LayoutInflater.from(p_Contexto);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    DrawerItem item = getItem(position);
    DrawerListHolder holder;

    if (convertView == null) {

      holder = new DrawerListHolder();
      // Passing parent with false gives the row the parent's layout params without attaching it;
      // the ListView attaches whatever getView returns.
      convertView = inflater.inflate(R.layout.drawer_list_item, parent, false);
      holder.imgIcono = (ImageView) convertView.findViewById(R.id.imgIcono);
      holder.txtNombre = (TextView) convertView.findViewById(R.id.txtNombre);
      holder.txtDescripcion = (TextView) convertView.findViewById(R.id.txtDescripcion);
      convertView.setTag(holder);

    } else {

      holder = (DrawerListHolder) convertView.getTag();
    }

    holder.imgIcono.setImageResource(item.getIconId());
    holder.txtNombre.setText(item.getName());
    holder.txtDescripcion.setText(item.getDescripcion());

    return convertView;
  }

  private static class DrawerListHolder {

    ImageView imgIcono;
    TextView txtNombre, txtDescripcion;
  }
}
