/*
 * Route fare set once by the constructor and read only through getters; the route selection dialog
 * hands one to its listener.
 */
package com.teltafen.taxiamigogl.model;

/**
 * Fixed fare for the trip from Origen to Destino.
 */
public class TarifaUbicacion {
    private String Origen;
    private String Destino;
    private double Costo;

    public String getOrigen() {
        return Origen;
    }

    public String getDestino() {
        return Destino;
    }

    public double getCosto() {
        return Costo;
    }

    public TarifaUbicacion(String origen, String destino, double costo) {
        Origen = origen;
        Destino = destino;
        Costo = costo;
    }
}
