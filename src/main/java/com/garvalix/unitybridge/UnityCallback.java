/*
 * Single-method hook through which each watcher passes its string result.
 */
package com.garvalix.unitybridge;

public interface UnityCallback {
    void onCallback(String value);
}
