/*
 * No-argument callback; the caller decides when OnBackResult fires, and implementers react to it.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerBackResult {
    void OnBackResult();
}
