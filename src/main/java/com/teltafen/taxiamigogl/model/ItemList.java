/*
 * Mutable list entry that holds a name and an int image id.
 */
package com.teltafen.taxiamigogl.model;

public class ItemList {
    private String Nombre;
    private int idImagenOpcion;

    public int getIdImagenOpcion() { return idImagenOpcion; }

    public void setIdImagenOpcion(int p_idImagenOpcion) { idImagenOpcion = p_idImagenOpcion; }

    public String getNombre() { return Nombre; }

    public void setNombre(String p_nombre) {
        Nombre = p_nombre;
    }

    /**
     * With this one-argument form, idImagenOpcion stays at its default of 0 until
     * setIdImagenOpcion is called.
     */
    public ItemList(String p_Nombre) {
        Nombre = p_Nombre;
    }

    public ItemList(String p_Nombre, int p_idImagenOpcion) {
        Nombre = p_Nombre;
        idImagenOpcion = p_idImagenOpcion;
    }
}
