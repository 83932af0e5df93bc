/*
 * Mutable taxi record that holds an id, NumeroEconomico, plates, model, Municipio, Localidad,
 * Entidad and an Activo flag. It can be filled by the full constructor or one setter at a time, or
 * reset to defaults with Inicializa. The no-argument constructor assigns nothing, so its reference
 * fields start as null.
 */
package com.teltafen.taxiamigogl.model;

public class Taxi {
    private int Id;
    private String NumeroEconomico;
    private String Placas;
    private String Modelo;
    private String Municipio;
    private String Localidad;
    private String Entidad;
    /**
     * Activo is a boxed Boolean. After the no-argument constructor it is null until set, so a
     * caller that unboxes getActivo() into a boolean then gets a NullPointerException.
     */
    private Boolean Activo;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getNumeroEconomico() {
        return NumeroEconomico;
    }

    public void setNumeroEconomico(String numeroEconomico) {
        NumeroEconomico = numeroEconomico;
    }

    public String getPlacas() {
        return Placas;
    }

    public void setPlacas(String placas) {
        Placas = placas;
    }

    public String getModelo() {
        return Modelo;
    }

    public void setModelo(String modelo) {
        Modelo = modelo;
    }

    public String getMunicipio() {
        return Municipio;
    }

    public void setMunicipio(String municipio) {
        Municipio = municipio;
    }

    public String getLocalidad() {
        return Localidad;
    }

    public void setLocalidad(String localidad) {
        Localidad = localidad;
    }

    public String getEntidad() {
        return Entidad;
    }

    public void setEntidad(String entidad) {
        Entidad = entidad;
    }

    public Boolean getActivo() {
        return Activo;
    }

    public void setActivo(Boolean activo) {
        this.Activo = activo;
    }

    /**
     * Sets the id to 0 and every string to empty, but marks the taxi active. This differs from a
     * fresh Taxi(), whose strings and Activo are null.
     */
    public void Inicializa() {
        Id = 0;
        NumeroEconomico = "";
        Placas = "";
        Modelo = "";
        Municipio = "";
        Localidad = "";
        Entidad = "";
        Activo = true;
    }

    /**
     * activo is stored as given, so passing null leaves Activo null.
     */
    public Taxi(int id, String numeroEconomico, String placas, String modelo, String municipio, String localidad, String entidad, Boolean activo) {
        Id = id;
        NumeroEconomico = numeroEconomico;
        Placas = placas;
        Modelo = modelo;
        Municipio = municipio;
        Localidad = localidad;
        Entidad = entidad;
        Activo = activo;
    }

    public Taxi() { }
}
