package com.teltafen.taxiamigogl.enumeradores;

/**
 * Estados posibles de la vista de Perfil
 */

public enum Profile {
    /**
     * Declaration order fixes ordinal(), so add new profile states at the end.
     */
    General,
    CambiarContrasena,
    Contactos,
    AddContacto
}
