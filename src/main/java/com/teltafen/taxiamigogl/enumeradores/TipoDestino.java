/*
 * Destination kinds, plain constants with no labels; NONE has ordinal zero.
 */
package com.teltafen.taxiamigogl.enumeradores;

public enum TipoDestino {
    NONE,
    MOVIL,
    CALL_CENTER,
    QR_WEB,
    CONMUTADOR
}
