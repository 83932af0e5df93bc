/*
 * Callback that hands an error message string to the listener through onError.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerResultMensajeError {
    void onError(String mensaje);
}
