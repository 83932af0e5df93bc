package com.teltafen.taxiamigogl.enumeradores;

/**
 * Estados del taxista
 */

public enum StatusTaxista {
    /**
     * Two states only, unlike StatusInfoTaxista, which adds the boarding stages.
     */
    LIBRE,
    OCUPADO
}
