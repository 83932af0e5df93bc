/*
 * Callback that gives the listener banner text together with a StatusBanner value to apply with
 * it.
 */
package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.enumeradores.StatusBanner;

public interface IListenerStatusBanner {
    void onSetTextViewBanner(String text, StatusBanner status);
}
