package com.teltafen.taxiamigogl.enumeradores;

/**
 * Valores de resultado para los mensajes modales
 */

public enum DialogResult {
    /**
     * Only two outcomes exist, so closing a dialog must map to one of them.
     */
    Aceptar,
    Cancelar,
}
