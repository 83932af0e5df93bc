package com.teltafen.taxiamigogl.enumeradores;

/**
 * Elementos del menu lateral izquierdo
 */

public enum OpcionMenu {
    /**
     * Declaration order fixes ordinal() and values() order, so append new options.
     */
    Servicio,
    Saldos,
    SOS,
    Turismo,
    Recomendaciones,
    Perfil,
    Mensajes,
    Bandeja,
    Password,
    Cerrar,
    MiViaje
}
