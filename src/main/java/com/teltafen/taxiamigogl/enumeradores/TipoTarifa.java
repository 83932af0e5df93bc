package com.teltafen.taxiamigogl.enumeradores;

/**
 * Tipos de tarifas existentes
 */

public enum TipoTarifa {

    /**
     * CuotaFija is the fixed fee; the three Taximetro variants differ in basis.
     */
    CuotaFija,
    TaximetroPorTarifas,
    TaximetroPorRangos,
    TaximetroPorUbicacion




}
