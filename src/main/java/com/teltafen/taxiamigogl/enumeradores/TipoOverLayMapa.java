/*
 * Overlay kinds drawn on the map, plain constants whose only behaviour is their name and
 * declaration order.
 */
package com.teltafen.taxiamigogl.enumeradores;

/**
 * Iconos pintados en el mapa
 */

public enum TipoOverLayMapa {

    MI_UBICACION,
    TAXIS_CERCANOS,
    POSICION_SERVICIO_TAXI_ESPERA,
    POSICION_SERVICIO_TAXI_ABORDO,
    POSICION_PASAJERO,
    POSICION_SOS,
    RUTA_PROPUESTA,
    RUTA_SOS,
    RUTA_SERVICIO_TAXI_ESPERA,
    RUTA_SERVICIO_TAXI_ABORDO




}
