package com.teltafen.taxiamigogl.enumeradores;

/**
 * Estados del taxista para saber si desplegar información o no y que mostrar
 */

public enum StatusInfoTaxista {
    /**
     * NONE is the extra case beyond the LIBRE and OCUPADO of StatusTaxista.
     */
    NONE,
    LIBRE,
    POR_ABORDAR,
    ABORDADO,
    OCUPADO
}
