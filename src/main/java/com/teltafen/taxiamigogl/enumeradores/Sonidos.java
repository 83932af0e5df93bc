package com.teltafen.taxiamigogl.enumeradores;

/**
 * Indica el sonido a usar
 */

public enum Sonidos {
    /**
     * Adds LIBRE, OCUPADO, PASAJERO, TAXISTA and RIDE to the Notificaciones names.
     */
    NONE,
    CUSTOM,
    LIBRE,
    OCUPADO,
    PASAJERO,
    TAXISTA,
    RIDE,
    ALERTA,
    COSMIC,
    LLEGANDO,
    EN_LUGAR,
    SOS,
    SERVICIO
}
