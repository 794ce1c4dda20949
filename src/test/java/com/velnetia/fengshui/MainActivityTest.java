package com.velnetia.fengshui;

import static org.junit.Assert.assertEquals;

import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void iniciaComOTemaDeAberturaEOsDoisPlugins() throws Exception {
        Ponte ponte = new Ponte();
        PackageManager pm = ponte.activity.getPackageManager();
        assertEquals(MainActivity.class.getName(),
            pm.getLaunchIntentForPackage(ponte.activity.getPackageName()).getComponent().getClassName());
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
            pm.getActivityInfo(ponte.activity.getComponentName(), 0).theme);
        Bridge bridge = ponte.activity.getBridge();
        assertEquals(BussolaPlugin.class, bridge.getPlugin("Bussola").getInstance().getClass());
        assertEquals(SinoPlugin.class, bridge.getPlugin("Sino").getInstance().getClass());
    }

    @Test
    public void recursosLigadosTemOsNumerosDeR() throws Exception {
        Resources res = new Ponte().activity.getResources();
        for (Class<?> tipo : R.class.getDeclaredClasses()) {
            for (Field f : tipo.getDeclaredFields()) {
                int id = f.getInt(null);
                assertEquals(tipo.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(f.getName(), res.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }
}
