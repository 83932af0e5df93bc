/*
 * Callback that delivers one Mensaje object to the listener when the caller invokes
 * onSelectedMensaje.
 */
package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.model.Mensaje;

public interface IListenerItemMensajeSelected {
    void onSelectedMensaje(Mensaje mensaje);
}
