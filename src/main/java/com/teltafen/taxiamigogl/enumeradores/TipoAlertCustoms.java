package com.teltafen.taxiamigogl.enumeradores;

/**
 * Variante de las botoneras
 */

public enum TipoAlertCustoms {
    /**
     * AceptarCancelar matches the two DialogResult values; Enterado is a single acknowledgment.
     */
    AceptarCancelar,
    Enterado
}
