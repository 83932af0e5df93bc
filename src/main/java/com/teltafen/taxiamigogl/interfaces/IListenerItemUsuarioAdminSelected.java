/*
 * Callback that delivers one UsuarioAdmin object to the listener when the caller invokes
 * onSelectedUsuarioAdmin.
 */
package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.model.UsuarioAdmin;

public interface IListenerItemUsuarioAdminSelected {
    void onSelectedUsuarioAdmin(UsuarioAdmin usuarioAdmin);
}
