package com.teltafen.taxiamigogl.enumeradores;

/**
 * Indica que la notificación va a ser con icono customizado
 */

public enum Notificaciones {
    NONE,
    CUSTOM,
    /**
     * ALERTA through SERVICIO share names with the matching Sonidos constants.
     */
    ALERTA,
    COSMIC,
    LLEGANDO,
    EN_LUGAR,
    SOS,
    SERVICIO
}
