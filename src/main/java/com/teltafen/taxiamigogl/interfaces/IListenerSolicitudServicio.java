package com.teltafen.taxiamigogl.interfaces;

/**
 * Origin and destination arrive as plain strings, plus a numeric type id.
 */
public interface IListenerSolicitudServicio {
    void onConfirmar(String origen, String destino, int idTipo);
}
