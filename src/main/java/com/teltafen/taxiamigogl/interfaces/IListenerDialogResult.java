/*
 * Callback that hands the listener the DialogResult value the caller reports through
 * onDialogResult.
 */
package com.teltafen.taxiamigogl.interfaces;

import com.teltafen.taxiamigogl.enumeradores.DialogResult;

public interface IListenerDialogResult {
    void onDialogResult(DialogResult result);
}
