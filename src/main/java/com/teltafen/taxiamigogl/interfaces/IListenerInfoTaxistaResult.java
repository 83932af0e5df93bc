/*
 * Three callbacks: onContinuar and onCalificar carry an integer taxista id, and onLLamar carries a
 * phone string.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerInfoTaxistaResult {
    void onContinuar(int _idTaxista);
    void onLLamar(String _telefono);
    void onCalificar(double _calificacion, int _idTaxista, String _comentario);
}
