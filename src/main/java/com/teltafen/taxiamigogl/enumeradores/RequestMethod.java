package com.teltafen.taxiamigogl.enumeradores;

/**
 * Metodos de solicitud
 */

public enum RequestMethod {

    /**
     * Only GET and POST exist; any other verb needs a new constant.
     */
    GET, POST
}
