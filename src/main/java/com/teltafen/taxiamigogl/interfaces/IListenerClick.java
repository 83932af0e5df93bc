/*
 * No-argument callback whose one method, OnClickResult, carries no data back to the caller.
 */
package com.teltafen.taxiamigogl.interfaces;

public interface IListenerClick {
    void OnClickResult();
}
