/*
 * Mutable message record that links a taxista id and an admin user id to a user name, subject,
 * body, StatusNotificacion, date and TipoMensaje. The only constructor requires all nine values,
 * and plain getters and setters expose each field without checks. There is no no-argument
 * constructor, so every instance starts fully populated by the caller.
 */
package com.teltafen.taxiamigogl.model;

import com.teltafen.taxiamigogl.enumeradores.StatusNotificacion;
import com.teltafen.taxiamigogl.enumeradores.TipoMensaje;

import java.util.Date;

public class Mensaje {

    private int Id;
    private int idTaxista;
    private int idUsuarioAdmin;
    private String NombreDeUsuario;
    private String Asunto;
    /**
     * This field shares the class name. Inside the class, a bare Mensaje used in an expression
     * resolves to this field, which is why the constructor and setter can assign it without
     * writing this.
     */
    private String Mensaje;
    private StatusNotificacion Status;
    /**
     * java.util.Date is mutable, and getFecha returns the stored reference itself, so changing the
     * returned Date also changes this message's date.
     */
    private Date Fecha;
    private TipoMensaje Tipo;

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getIdTaxista() {
        return idTaxista;
    }

    public void setIdTaxista(int idTaxista) {
        this.idTaxista = idTaxista;
    }

    public int getIdUsuarioAdmin() {
        return idUsuarioAdmin;
    }

    public void setIdUsuarioAdmin(int idUsuarioAdmin) {
        this.idUsuarioAdmin = idUsuarioAdmin;
    }

    public String getNombreDeUsuario() {
        return NombreDeUsuario;
    }

    public void setNombreDeUsuario(String nombreDeUsuario) {
        NombreDeUsuario = nombreDeUsuario;
    }

    public String getAsunto() {
        return Asunto;
    }

    public void setAsunto(String asunto) {
        Asunto = asunto;
    }

    public String getMensaje() {
        return Mensaje;
    }

    public void setMensaje(String mensaje) {
        Mensaje = mensaje;
    }

    public StatusNotificacion getStatus() {
        return Status;
    }

    public void setStatus(StatusNotificacion status) {
        Status = status;
    }

    public Date getFecha() {
        return Fecha;
    }

    public void setFecha(Date fecha) {
        Fecha = fecha;
    }

    public TipoMensaje getTipo() {
        return Tipo;
    }

    public void setTipo(TipoMensaje tipo) {
        Tipo = tipo;
    }

    /**
     * The parameters follow field order one to one: id goes to Id, and the remaining eight go to
     * the fields of the same name.
     */
    public Mensaje(int id, int idTaxista, int idUsuarioAdmin, String nombreDeUsuario, String asunto, String mensaje, StatusNotificacion status, Date fecha, TipoMensaje tipo) {
        Id = id;
        this.idTaxista = idTaxista;
        this.idUsuarioAdmin = idUsuarioAdmin;
        NombreDeUsuario = nombreDeUsuario;
        Asunto = asunto;
        Mensaje = mensaje;
        Status = status;
        Fecha = fecha;
        Tipo = tipo;
    }
}
