/*
 * Four map callbacks. onSelectTaxi carries an id, a distance and a StatusInfoTaxista,
 * onSelectPasajero and onPasajeroLoaded pass properties as one unparsed string, and onCancelarSOS
 * takes nothing.
 */
package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.enumeradores.StatusInfoTaxista;
import com.teltafen.taxiamigogl.enumeradores.TipoDestino;

/**
 * Map events; onSelectTaxi passes the taxi's distance as int.
 */
public interface IListenerMapa {
    void onSelectTaxi(int idTaxi, int distancia, StatusInfoTaxista statusInfoTaxista);
    void onSelectPasajero(String properties, TipoDestino tipoDestino);
    void onCancelarSOS();
    void onPasajeroLoaded(String properties);
}
