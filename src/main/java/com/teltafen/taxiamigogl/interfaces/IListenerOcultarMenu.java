/*
 * Callback that passes a boxed Boolean, so implementers may receive null as well as true or false.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerOcultarMenu {
    void onOcultarMenu(Boolean visibility);
}
