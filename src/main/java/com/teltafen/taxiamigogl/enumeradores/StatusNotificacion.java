/*
 * Notification states whose toString returns a short display label prefixed with an asterisk
 * instead of the constant name.
 */
package com.teltafen.taxiamigogl.enumeradores;

/**
 * Estados de la notificacion
 */

public enum StatusNotificacion {

    NONE{
        @Override
        public String toString() {
            return "*Ninguno";
        }
    },
    ENVIADO{
        @Override
        public String toString() {
            return "*Pendiente";
        }
    },
    /**
     * Prints the same label as ENVIADO, so compare the constants themselves, not their labels.
     */
    RECIBIDO{
        @Override
        public String toString() {
            return "*Pendiente";
        }
    },
    REVISADO{
        @Override
        public String toString() {
            return "*Enterado";
        }
    }
}
