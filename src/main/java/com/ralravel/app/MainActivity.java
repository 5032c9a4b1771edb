/*
 * Starts the app's activity, registering LumenReminder before super.onCreate builds the bridge
 * from the registered plug-ins.
 */
package com.ralravel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(LumenReminderPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
