package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigogl.enumeradores.TipoDestino;

/**
 * Map events; onSelectTaxi passes the rating as int, unlike the doubles elsewhere.
 */
public interface IListenerMapa {
    void onSelectTaxi(int idTaxi, int calificacion, StatusInfoTaxista statusServicio);
    void onSelectPasajero(String nombreCompleto, TipoDestino tipoDestino);
    void onCancelarSOS();
    void onPasajeroLoaded(String nombreCompleto);
}
