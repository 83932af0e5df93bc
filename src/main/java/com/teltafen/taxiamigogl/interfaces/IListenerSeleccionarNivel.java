/*
 * Callback that passes a confirmed integer nivel to the listener through onConfirmar.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerSeleccionarNivel {
    void onConfirmar(int nivel);
}
