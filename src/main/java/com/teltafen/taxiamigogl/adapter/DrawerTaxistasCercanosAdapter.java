/*
 * Fills the nearby-taxi-driver drawer list from TaxistaGeoJSON items, one
 * drawer_list_item_taxista_cercanos row per driver. getView reuses rows through a holder kept in
 * the view tag. It then writes the name, the labelled taxi number, model and plates, a star
 * rating, and Wi-Fi and air-conditioning text. Last, it sets a photo fetched through the shared
 * Volley ImageLoader from AppController.
 */
package com.teltafen.taxiamigogl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.teltafen.taxiamigogl.R;
import com.teltafen.taxiamigogl.app.AppController;
import com.teltafen.taxiamigogl.model.TaxistaGeoJSON;

import java.util.List;

public class DrawerTaxistasCercanosAdapter extends ArrayAdapter<TaxistaGeoJSON> {

  private LayoutInflater inflater;
  /**
   * Kept so getView can load the label strings that prefix each field.
   */
  private Context context;

  public DrawerTaxistasCercanosAdapter(Context p_Contexto, List<TaxistaGeoJSON> p_ListaDrawerItem) {
    // No layout id is given to the base class, because getView below inflates
    // drawer_list_item_taxista_cercanos itself.
    super(p_Contexto, 0, p_ListaDrawerItem);
    inflater = LayoutInflater.from(p_Contexto);
    context = p_Contexto;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TaxistaGeoJSON item = getItem(position);
    DrawerTaxistasCercanosItemHolder holder;

    if (convertView == null) {
      holder = new DrawerTaxistasCercanosItemHolder();
      convertView = inflater.inflate(R.layout.drawer_list_item_taxista_cercanos, parent, false);
      holder.imgFoto = (NetworkImageView) convertView.findViewById(R.id.imgFotoTaxista);
      holder.txtNombre = (TextView) convertView.findViewById(R.id.txtNombre);
      holder.txtTaxi = (TextView) convertView.findViewById(R.id.txtTaxi);
      holder.txtModelo = (TextView) convertView.findViewById(R.id.txtModelo);
      holder.txtPlacas = (TextView) convertView.findViewById(R.id.txtPlacas);
      holder.txtWifi = (TextView) convertView.findViewById(R.id.txtWifi);
      holder.txtClima = (TextView) convertView.findViewById(R.id.txtClima);
      holder.rbRating = (RatingBar) convertView.findViewById(R.id.rtbTaxistaRating);
      convertView.setTag(holder);
    } else {
      holder = (DrawerTaxistasCercanosItemHolder) convertView.getTag();
    }
    holder.txtNombre.setText(item.getNombreApellidos());
    // Each label is a string resource joined directly to the raw value, with no separator added
    // here.
    holder.txtTaxi.setText(context.getString(R.string.tag_datos_taxi) + item.getNumeroEconomico());
    holder.txtModelo.setText(context.getString(R.string.tag_datos_modelo) + item.getModelo());
    holder.txtPlacas.setText(context.getString(R.string.tag_datos_placas) + item.getPlacas());

    // The stored value is divided by 10 to fit the bar's scale, so a raiting of 45 is shown as
    // 4.5.
    double rating = item.getRaiting() / 10.0;

    holder.rbRating.setRating((float) rating);

    // Both flags set their text in either branch, so a recycled row never shows the previous
    // driver's value.
    if (item.getConWiFi()) {
      holder.txtWifi.setText(context.getString(R.string.tag_datos_wifi));
    } else {
      holder.txtWifi.setText(context.getString(R.string.tag_datos_wifi_no));
    }

    if (item.getConClima()) {
      holder.txtClima.setText(context.getString(R.string.tag_datos_clima_si));
    } else {
      holder.txtClima.setText(context.getString(R.string.tag_datos_clima_no));
    }

    // The default and error images are set before setImageUrl starts the request. The placeholder
    // then shows while loading, and the same image replaces a failed download.
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    // Utilizamos la clase ImageLoader para descargar la imagen del servidor
    holder.imgFoto.setDefaultImageResId(R.drawable.usuario_default);
    holder.imgFoto.setErrorImageResId(R.drawable.usuario_default);
    holder.imgFoto.setImageUrl(item.getUrlFoto(), imageLoader);

    return convertView;
  }

  private static class DrawerTaxistasCercanosItemHolder {

    NetworkImageView imgFoto;
    TextView txtNombre, txtTaxi, txtModelo, txtPlacas, txtWifi, txtClima;
    RatingBar rbRating;
  }
}
