package com.teltafen.taxiamigogl.model;

import java.io.Serializable;

/**
 * Emergency contact of a user. It travels in a Bundle, so it is Serializable; the strings start
 * empty so that a new contact can be trimmed before it is filled in.
 */
public class Contacto implements Serializable {
    private int Id;
    private String NombreCompleto = "";
    private String Alias = "";
    private String Telefono = "";
    private String CorreoElectronico = "";

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getNombreCompleto() {
        return NombreCompleto;
    }

    public void setNombreCompleto(String nombreCompleto) {
        NombreCompleto = nombreCompleto;
    }

    public String getAlias() {
        return Alias;
    }

    public void setAlias(String alias) {
        Alias = alias;
    }

    public String getTelefono() {
        return Telefono;
    }

    public void setTelefono(String telefono) {
        Telefono = telefono;
    }

    public String getCorreoElectronico() {
        return CorreoElectronico;
    }

    public void setCorreoElectronico(String correoElectronico) {
        CorreoElectronico = correoElectronico;
    }
}
