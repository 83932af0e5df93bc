package com.teltafen.taxiamigogl.interfaces;

/**
 * The address and the reference arrive as plain strings, plus the driver's id.
 */
public interface IListenerSolicitudServicio {
    void onConfirmar(String direccion, String referencia, int idTaxista);
}
