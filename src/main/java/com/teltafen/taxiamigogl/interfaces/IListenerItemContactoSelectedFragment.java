/*
 * Callback that passes a RegistroContactosFragment instance to the listener through
 * onSelectedContacto.
 */
package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.RegistroContactosFragment;

public interface IListenerItemContactoSelectedFragment {
    void onSelectedContacto(RegistroContactosFragment fragment);
}
