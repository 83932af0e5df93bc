/*
 * Application builds, each with a display name from toString that differs from the constant
 * identifier.
 */
package com.teltafen.taxiamigogl.enumeradores;

/**
 * Compilaciones existentes de la aplicación
 */

public enum TipoAplicacion {
    GuruTaxi{
        @Override
        public String toString() {
            return "Gur\u00fa Taxi";
        }
    },
    TaxiAmigo{
        @Override
        public String toString() {
            return "Taxi Amigo";
        }
    },
    Ride{
        @Override
        public String toString() {
            return "Ride";
        }
    }
}
