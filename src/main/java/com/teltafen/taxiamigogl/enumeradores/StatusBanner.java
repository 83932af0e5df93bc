package com.teltafen.taxiamigogl.enumeradores;

/**
 * Estados posibles del servicio (cuadro superior)
 */

public enum StatusBanner {
    /**
     * Sin_Servicio also exists on its own besides its Ocupado and Libre variants.
     */
    Sin_Servicio_Ocupado,
    Sin_Servicio_Libre,
    Buscando_Pasajero,
    Con_Pasajero_Abordo,
    Sin_Servicio,
    Suspendido,
    Offline
}
