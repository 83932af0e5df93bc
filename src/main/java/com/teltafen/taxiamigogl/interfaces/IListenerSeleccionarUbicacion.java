/*
 * Callback that passes the confirmed TarifaUbicacion object to the listener through onConfirmar.
 */
package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.model.TarifaUbicacion;

public interface IListenerSeleccionarUbicacion {
    void onConfirmar(TarifaUbicacion tarifaUbicacion);
}
