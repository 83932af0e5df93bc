/*
 * Callback whose one method, onLLamar, receives a telephone number as a plain string.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerInfoPasajeroResult {
    void onLLamar(String telefono);
}
