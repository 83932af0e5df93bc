/*
 * Mutable holder for one menu entry that pairs an int image id, a name, a description and an
 * OpcionMenu. The constructor sets all four, and each one can be replaced later through its
 * setter.
 */
package com.teltafen.taxiamigogl.model;

import com.teltafen.taxiamigogl.enumeradores.OpcionMenu;

public class DrawerItem {
    private String nombre;
    private int idImagenOpcion;
    private String descripcion;
    private OpcionMenu opcionMenu;

    /**
     * The image id comes first in the argument list, before the name, which differs from the order
     * the fields are declared in.
     */
    public DrawerItem(int idImagenOpcion, String nombre, String descripcion, OpcionMenu opcionMenu) {
        this.idImagenOpcion = idImagenOpcion;
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.opcionMenu = opcionMenu;
    }

    /**
     * getName and setName read and write the nombre field.
     */
    public String getName() {
        return nombre;
    }

    public void setName(String name) {
        this.nombre = name;
    }

    /**
     * getIconId and setIconId read and write the idImagenOpcion field under a different name.
     */
    public int getIconId() {
        return idImagenOpcion;
    }

    public void setIconId(int iconId) {
        this.idImagenOpcion = iconId;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public OpcionMenu getOpcionMenu() {
        return opcionMenu;
    }

    public void setOpcionMenu(OpcionMenu opcionMenu) {
        this.opcionMenu = opcionMenu;
    }
}
