/*
 * No-argument callback; onSave carries no data or result back to the caller.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerSaveResult {
    void onSave();
}
