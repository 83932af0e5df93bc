/*
 * Mutable taxista record that combines personal data (name, surname, phone, photo URL, Raiting)
 * with vehicle data (plates, NumeroEconomico, model, ConClima, ConWiFi), a distance held as text
 * and an active flag. Every field is a boxed type or a String, so any of them, including Id and
 * Raiting, can be null. The no-argument constructor leaves all of them null, while the full
 * constructor stores whatever is passed. getNombreApellidos is the only accessor that computes a
 * value; the others return or set a field directly.
 */
package com.teltafen.taxiamigogl.model;

public class TaxistaGeoJSON {
    /**
     * Id is an Integer rather than an int, so getId can return null, and unboxing that into an int
     * throws NullPointerException.
     */
    private Integer Id;
    /**
     * The field is spelled Raiting, and its accessors keep that spelling.
     */
    private Double Raiting;
    private String Placas;
    private String NumeroEconomico;
    private String Telefono;
    private String Modelo;
    /**
     * The boxed Booleans ConClima, ConWiFi and Activo may be null, so test them against null
     * before using them in a condition.
     */
    private Boolean ConClima;
    private Boolean ConWiFi;
    private String Nombre;
    private String Apellidos;
    private String UrlFoto;
    /**
     * Distancia is a String, not a number, so any arithmetic on it needs parsing first, and it may
     * hold any text.
     */
    private String Distancia;
    private Boolean Activo;

    /**
     * Leaves every field null.
     */
    public TaxistaGeoJSON()  { }

    public TaxistaGeoJSON(Integer id, Double raiting, String placas, String numeroEconomico, String telefono, String modelo, Boolean conClima, Boolean conWiFi, String nombre, String apellidos, String urlFoto, String distancia, Boolean activo) {
        Id = id;
        Raiting = raiting;
        Placas = placas;
        NumeroEconomico = numeroEconomico;
        Telefono = telefono;
        Modelo = modelo;
        ConClima = conClima;
        ConWiFi = conWiFi;
        Nombre = nombre;
        Apellidos = apellidos;
        UrlFoto = urlFoto;
        Distancia = distancia;
        Activo = activo;
    }

    public Double getRaiting() {
        return Raiting;
    }

    public void setRaiting(Double raiting) {
        this.Raiting = raiting;
    }

    public String getPlacas() {
        return Placas;
    }

    public void setPlacas(String placas) {
        this.Placas = placas;
    }

    public String getNumeroEconomico() {
        return NumeroEconomico;
    }

    public void setNumeroEconomico(String numeroEconomico) {
        this.NumeroEconomico = numeroEconomico;
    }

    public String getTelefono() {
        return Telefono;
    }

    public void setTelefono(String telefono) {
        this.Telefono = telefono;
    }

    public String getModelo() {
        return Modelo;
    }

    public void setModelo(String modelo) {
        this.Modelo = modelo;
    }

    public Boolean getConClima() {
        return ConClima;
    }

    public void setConClima(Boolean conClima) {
        this.ConClima = conClima;
    }

    public Boolean getConWiFi() {
        return ConWiFi;
    }

    public void setConWiFi(Boolean conWiFi) {
        this.ConWiFi = conWiFi;
    }

    public String getNombre() {
        return Nombre;
    }

    public void setNombre(String nombre) {
        this.Nombre = nombre;
    }

    public String getApellidos() {
        return Apellidos;
    }

    public void setApellidos(String apellidos) {
        this.Apellidos = apellidos;
    }

    /**
     * Trims each part and joins them with one space. For example, Nombre " Ab " with Apellidos "Cd
     * " gives "Ab Cd". If Apellidos is null, only the trimmed Nombre is returned.
     */
    public String getNombreApellidos() {
        String nombreApellidos = "";

        if (Nombre != null && Apellidos != null) {
            nombreApellidos = Nombre.trim() + " " + Apellidos.trim();
        }
        else if (Nombre != null) {
            nombreApellidos = Nombre.trim();
        }

        return nombreApellidos;
    }

    public String getUrlFoto() {
        return UrlFoto;
    }

    public void setUrlFoto(String urlFoto) {
        this.UrlFoto = urlFoto;
    }

    public String getDistancia() {
        return Distancia;
    }

    public void setDistancia(String distancia) {
        this.Distancia = distancia;
    }

    public Boolean getActivo() {
        return Activo;
    }

    public void setActivo(Boolean activo) {
        Activo = activo;
    }

    public Integer getId() {
        return Id;
    }

    public void setId(Integer id) {
        Id = id;
    }
}
