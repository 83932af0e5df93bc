/*
 * Callback that reports a finished process with a single message string passed to onProcessFinish.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerResult {
    void onProcessFinish(String message);
}
