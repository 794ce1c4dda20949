package com.velnetia.fengshui;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.TreeSet;

/**
 * Starts the app: MainActivity launched under Robolectric with Capacitor's bridge, printing the
 * plugins that the bridge loaded. Run by the README's start command; surefire's default run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test
    public void iniciar() {
        Ponte ponte = new Ponte();
        Map<String, ?> plugins = ReflectionHelpers.getField(ponte.activity.getBridge(), "plugins");
        System.out.println("MainActivity started; plugins loaded by the bridge: " + new TreeSet<>(plugins.keySet()));
    }
}
