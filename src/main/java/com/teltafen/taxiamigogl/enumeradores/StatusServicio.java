package com.teltafen.taxiamigogl.enumeradores;

/**
 * Estados del servicio (en el cual se encuentra el taxi)
 */

public enum StatusServicio {
    /**
     * Three stages only; no constant exists for a finished or cancelled service.
     */
    EN_SOLICITAR,
    EN_ESPERA,
    EN_SERVICIO
}
