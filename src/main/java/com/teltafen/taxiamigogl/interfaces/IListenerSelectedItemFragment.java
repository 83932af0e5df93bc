/*
 * Callback that passes the selected Profile value to the listener through onSelectedItem.
 */
package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.enumeradores.Profile;

public interface IListenerSelectedItemFragment {
    void onSelectedItem(Profile perfil);
}
