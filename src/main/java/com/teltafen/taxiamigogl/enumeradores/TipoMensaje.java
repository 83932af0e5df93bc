package com.teltafen.taxiamigogl.enumeradores;

/**
 * Entrada o salida del mensaje
 */

public enum TipoMensaje {
    /**
     * NONE covers messages that are neither incoming nor outgoing.
     */
    NONE,
    ENTRADA,
    SALIDA
}
