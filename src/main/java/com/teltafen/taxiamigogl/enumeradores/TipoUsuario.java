package com.teltafen.taxiamigogl.enumeradores;

/**
 * Roles de iniciar sesión
 */

public enum TipoUsuario {
    /**
     * None stands for a session that has neither role.
     */
    None,
    Pasajero,
    Taxista
}
