/*
 * Billing modes; toString returns a lowercase unit label with an optional plural suffix, so
 * SERVICIOS prints as "servicio(s)".
 */
package com.teltafen.taxiamigogl.enumeradores;

/**
 * Modalidad de cobro (servicios o días)
 */

public enum TipoCobro {

    /**
     * NONE prints "None", not an empty string.
     */
    NONE {
        @Override
        public String toString() {
            return "None";
        }
    },
    SERVICIOS{
        @Override
        public String toString() {
            return "servicio(s)";
        }
    },
    DIAS{
        @Override
        public String toString() {
            return "dia(s)";
        }
    }
}
