/*
 * Mutable numeric range from Inicial to Final with a Costo attached, all stored as doubles.
 */
package com.teltafen.taxiamigogl.model;

public class Rango {
    private double Inicial;
    private double Final;
    private double Costo;

    public double getInicial() {
        return Inicial;
    }

    public void setInicial(double inicial) {
        Inicial = inicial;
    }

    public double getFinal() {
        return Final;
    }

    /**
     * The parameter is named dfinal because final is a Java keyword; it sets the Final field.
     */
    public void setFinal(double dfinal) {
        Final = dfinal;
    }

    public double getCosto() {
        return Costo;
    }

    public void setCosto(double costo) {
        Costo = costo;
    }

    /**
     * Nothing checks that inicial is not greater than dfinal, so values are stored exactly as
     * given, even reversed.
     */
    public Rango(double inicial, double dfinal, double costo) {
        Inicial = inicial;
        Final = dfinal;
        Costo = costo;
    }
}
