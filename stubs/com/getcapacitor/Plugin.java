/*
 * Keeps only the bridge link and getContext; Capacitor's Plugin offers more, such as
 * notifyListeners.
 */
package com.getcapacitor;

import android.content.Context;

/**
 * Stand-in for Capacitor's Plugin base class (Capacitor's Android runtime can't be built here):
 * a plug-in gets its context from the bridge that created it.
 */
public class Plugin {

    Bridge bridge;

    public Context getContext() {
        return bridge.getContext();
    }
}
