/*
 * Mutable user record for any TipoUsuario. It holds credentials, personal and contact data, an
 * IMEI, a photo string, a rating as text, a central id, an active flag, a birth date, a license
 * expiry and a list of Taxi objects. It has two independent int ids, _id and Id, each with its own
 * accessors, and neither is derived from the other. The full constructor fills everything except
 * _id and Taxis, the no-argument constructor sets only tipoUsuario, and Inicializa resets a subset
 * of fields. getTaxis creates the list on demand, and toString builds a trimmed full name.
 */
package com.teltafen.taxiamigogl.model;

import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;

import java.util.ArrayList;
import java.util.Date;

public class Usuario {
    /**
     * No constructor and no call to Inicializa ever sets _id, so it stays 0 until set_id is
     * called.
     */
    private int _id;
    private int Id;
    private String Usuario;
    private String Password;
    private String Nombre;
    private String Apellidos;
    private String Telefono;
    private String CorreoElectronico;
    private String IMEI;
    private String Foto;
    /**
     * Rating is held as a String here, so it cannot be compared numerically without parsing.
     */
    private String Rating;
    private int IdCentral;
    private TipoUsuario tipoUsuario;
    private boolean Activo;
    /**
     * Both dates are mutable java.util.Date references that are stored and returned as they are,
     * so changes made through a returned Date affect this user.
     */
    private Date FechaDeNacimiento;
    private Date VencimientoLicencia;
    /**
     * Taxis is null until getTaxis or setTaxis runs. Reading it through getTaxis guarantees a
     * non-null list.
     */
    private ArrayList<Taxi> Taxis;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int id) {
        _id = id;
    }

    public String getUsuario() {
        return Usuario;
    }

    public void setUsuario(String usuario) {
        Usuario = usuario;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password = password;
    }

    public String getNombre() {
        return Nombre;
    }

    public void setNombre(String nombre) {
        Nombre = nombre;
    }

    public String getApellidos() {
        return Apellidos;
    }

    public void setApellidos(String apellidos) {
        Apellidos = apellidos;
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

    public String getIMEI() {
        return IMEI;
    }

    public void setIMEI(String iMEI) {
        IMEI = iMEI;
    }

    public String getFoto() {
        return Foto;
    }

    public void setFoto(String foto) {
        Foto = foto;
    }

    public String getRating() {
        return Rating;
    }

    public void setRating(String rating) {
        Rating = rating;
    }

    public int getIdCentral() {
        return IdCentral;
    }

    public void setIdCentral(int idCentral) {
        IdCentral = idCentral;
    }

    public TipoUsuario getTipoUsuario() { return tipoUsuario; }

    public void setTipoUsuario(TipoUsuario p_tipoUsuario) { tipoUsuario = p_tipoUsuario; }

    public boolean getActivo() {
        return Activo;
    }

    public void setActivo(boolean activo) { Activo = activo; }

    public Date getFechaDeNacimiento() { return FechaDeNacimiento;    }

    public void setFechaDeNacimiento(Date p_FechaDeNacimiento) { FechaDeNacimiento = p_FechaDeNacimiento;    }

    public Date getVencimientoLicencia() { return VencimientoLicencia; }

    public void setVencimientoLicencia(Date p_VencimientoLicencia) { VencimientoLicencia = p_VencimientoLicencia; }

    /**
     * Returns the list itself rather than a copy, so adding to the result changes this user. After
     * setTaxis(null), the next call creates a fresh empty list.
     */
    public ArrayList<Taxi> getTaxis() {
        // Inicializa la coleccion Taxis si aun no lo está
        if (Taxis == null) {
            Taxis = new ArrayList<Taxi>();
        }
        return Taxis;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show up through getTaxis.
     */
    public void setTaxis(ArrayList<Taxi> taxis) {
        Taxis = taxis;
    }

    /**
     * Resets Id to 0, the credential and contact strings to empty, the type to Pasajero and Activo
     * to true. It leaves _id, IMEI, Foto, Rating, IdCentral, both dates and Taxis unchanged.
     */
    public void Inicializa() {
        Id = 0;
        Usuario = "";
        Password = "";
        Nombre = "";
        Apellidos = "";
        Telefono = "";
        CorreoElectronico = "";
        tipoUsuario = TipoUsuario.Pasajero;
        Activo = true;
    }

    /**
     * Takes every field except _id and Taxis. p_tipoUsuario and both dates are stored exactly as
     * passed, including null.
     */
    public Usuario(int id, String usuario, String password, String nombre, String apellidos, String telefono, String correoElectronico, String iMEI, String foto, String rating, int idCentral, TipoUsuario p_tipoUsuario, boolean activo, Date p_FechaDeNacimiento, Date p_VencimientoLicencia) {
        Id = id;
        Usuario = usuario;
        Password = password;
        Nombre = nombre;
        Apellidos = apellidos;
        Telefono = telefono;
        CorreoElectronico = correoElectronico;
        IMEI = iMEI;
        Foto = foto;
        Rating = rating;
        IdCentral = idCentral;
        tipoUsuario = p_tipoUsuario;
        Activo = activo;
        FechaDeNacimiento = p_FechaDeNacimiento;
        VencimientoLicencia = p_VencimientoLicencia;
    }

    /**
     * Sets only tipoUsuario, to None. The strings and dates stay null, the ints stay 0, and Activo
     * stays false, unlike after Inicializa.
     */
    public Usuario() { tipoUsuario = TipoUsuario.None; }

    /**
     * Joins the trimmed Nombre and Apellidos with one space and skips any null part, and the final
     * trim removes the leading space when only Apellidos exists. For example, Nombre null with
     * Apellidos " Cd" builds " Cd" and returns "Cd". If both are null, it returns an empty string.
     */
    @Override
    public String toString() {
        String nombre = "";
        if (this.getNombre() != null) {
            nombre += this.getNombre().trim();
        }
        if (this.getApellidos() != null) {
            nombre += " " + this.getApellidos().trim();
        }
        return nombre.trim();
    }
}
