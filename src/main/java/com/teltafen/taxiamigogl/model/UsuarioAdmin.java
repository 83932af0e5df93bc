/*
 * Holds one administrator record as six mutable fields: a numeric id, a first name, two surnames,
 * Clave and Foto. The constructor fills all of them at once, and the getters and setters read or
 * replace them one at a time. toString joins the name fields into a single display name.
 */
package com.teltafen.taxiamigogl.model;

import android.annotation.SuppressLint;

public class UsuarioAdmin
{
    private int Id;

    public int getId()
    {
        return Id;
    }

    public void setId(int id)
    {
        Id = id;
    }

    private String Nombre;

    public String getNombre()
    {
        return Nombre;
    }

    public void setNombre(String nombre)
    {
        Nombre = nombre;
    }

    private String ApellidoPaterno;

    public String getApellidoPaterno()
    {
        return ApellidoPaterno;
    }

    public void setApellidoPaterno(String apellidoPaterno)
    {
        ApellidoPaterno = apellidoPaterno;
    }

    private String ApellidoMaterno;

    public String getApellidoMaterno()
    {
        return ApellidoMaterno;
    }

    public void setApellidoMaterno(String apellidoMaterno)
    {
        ApellidoMaterno = apellidoMaterno;
    }

    private String Clave;

    public String getClave()
    {
        return Clave;
    }

    public void setClave(String clave)
    {
        Clave = clave;
    }

    private String Foto;

    public String getFoto()
    {
        return Foto;
    }

    public void setFoto(String foto)
    {
        Foto = foto;
    }

    public UsuarioAdmin(int id, String nombre, String apellidoPaterno, String apellidoMaterno, String clave, String foto)
    {
        Id = id;
        Nombre = nombre;
        ApellidoPaterno = apellidoPaterno;
        ApellidoMaterno = apellidoMaterno;
        Clave = clave;
        Foto = foto;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {

        // Builds the name from the parts that are non-null, trimming each one and putting a single
        // space before each surname. The final trim drops the leading space left when Nombre is
        // null. For example, Nombre null, paterno " Lopez " and materno "Diaz" give "Lopez Diaz",
        // and all three null give "".
        String sNombreCompleto = "";
        if (getNombre() != null)
        {
            sNombreCompleto += getNombre().trim();
        }
        if (getApellidoPaterno() != null)
        {
            sNombreCompleto += " " + getApellidoPaterno().trim();
        }
        if (getApellidoMaterno() != null)
        {
            sNombreCompleto += " " + getApellidoMaterno().trim();
        }
        return sNombreCompleto.trim();
    }

}
