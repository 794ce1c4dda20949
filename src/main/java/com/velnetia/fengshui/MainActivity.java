/*
 * Starts the app's Capacitor bridge with the compass and bell plugins registered.
 */
package com.velnetia.fengshui;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BussolaPlugin.class);
        registerPlugin(SinoPlugin.class);
        // Registration must come first, before the bridge is built here.
        super.onCreate(savedInstanceState);
    }
}
