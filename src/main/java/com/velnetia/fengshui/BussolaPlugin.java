package com.velnetia.fengshui;

import android.Manifest;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Arrays;

/**
 * Declinacao magnetica via GeomagneticField, calculada a partir da posicao
 * atual do aparelho.
 *
 * Alem disso o plugin le a bussola do celular (rotation vector, ou
 * acelerometro + magnetometro) e envia o rumo como evento "rumo", e pode
 * manter o GPS ligado enviando cada posicao como evento "gps".
 */
@CapacitorPlugin(
    name = "Bussola",
    permissions = {
        @Permission(
            alias = "localizacao",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        )
    }
)
public class BussolaPlugin extends Plugin implements SensorEventListener {

    private SensorManager sm;
    private Sensor rotacao;   // rotation vector (ou geomagnetic se nao houver)
    private Sensor magnetico; // magnetometro (com rotation vector, so para a precisao)
    private Sensor acelerometro; // usado junto do magnetico quando nao ha sensor de rotacao
    // handleOnResume re-registers the sensors only while this is true. parar clears it.
    private boolean ativo = false;
    // Last accuracy from onAccuracyChanged, sent with every "rumo" event.
    private int precisao = 0; // 0=ruim .. 3=alta

    // ---- bussola nativa ----
    private long ultimoMs = 0;
    // Rotation matrix, 3x3 row-major, reused for every sample. Inside this class the name R refers
    // to this field, not the package's resource class R.
    private final float[] R = new float[9];
    private final float[] grav = new float[3];
    private final float[] mag = new float[3];
    // Each flag turns true on the first reading of its sensor. No heading is sent until both are
    // true.
    private boolean temGrav = false, temMag = false;

    // ---- GPS nativo: leitura continua ----
    private LocationListener ouvinteGps = null;

    @Override
    public void load() {
        sm = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    }

    @PluginMethod
    public void iniciar(PluginCall call) {
        if (sm == null) { call.reject("Sem sensores neste aparelho.", "SEM_SENSOR"); return; }
        // Prioridade: rotation vector; sem ele, geomagnetic rotation vector;
        // sem nenhum dos dois, acelerometro + magnetometro.
        rotacao = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        String modo = "rotation_vector";
        if (rotacao == null) { rotacao = sm.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR); modo = "geomagnetic_rotation_vector"; }
        magnetico = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        acelerometro = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (rotacao == null && magnetico != null && acelerometro != null) modo = "acelerometro+magnetometro";

        if (rotacao == null && (magnetico == null || acelerometro == null)) {
            // Lista todos os sensores que o Android enxerga, para diagnostico.
            call.reject("O Android informa que este aparelho não tem magnetômetro (sensor de bússola). Sensores encontrados: " + listarSensores() + ". Use o modo manual.", "SEM_SENSOR");
            return;
        }
        // Reinicia a suavizacao de gravidade/magnetico a cada (re)inicio
        temGrav = false; temMag = false;
        registrar();
        ativo = true;
        JSObject r = new JSObject(); r.put("sensor", modo);
        call.resolve(r);
    }
    // Lista todos os sensores do aparelho -- usado no diagnostico.
    private String listarSensores() {
        StringBuilder sb = new StringBuilder();
        for (Sensor s : sm.getSensorList(Sensor.TYPE_ALL)) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(s.getStringType().replace("android.sensor.", ""));
        }
        return sb.length() == 0 ? "nenhum" : sb.toString();
    }

    @PluginMethod
    public void parar(PluginCall call) {
        ativo = false;
        if (sm != null) sm.unregisterListener(this);
        call.resolve();
    }

    // Unregisters first so a second iniciar or a resume never leaves listeners from an earlier
    // sensor choice attached.
    private void registrar() {
        sm.unregisterListener(this);
        if (rotacao != null) {
            sm.registerListener(this, rotacao, SensorManager.SENSOR_DELAY_UI);
            if (magnetico != null) sm.registerListener(this, magnetico, SensorManager.SENSOR_DELAY_NORMAL); // so precisao
        } else {
            // fallback: acelerometro + magnetico crus
            sm.registerListener(this, acelerometro, SensorManager.SENSOR_DELAY_UI);
            sm.registerListener(this, magnetico, SensorManager.SENSOR_DELAY_UI);
        }
    }

    // Leaves ativo and ouvinteGps as they are, so handleOnResume can restore both.
    @Override protected void handleOnPause() {
        if (sm != null) sm.unregisterListener(this);
        // Sensores e GPS param enquanto o app esta em segundo plano.
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && ouvinteGps != null) lm.removeUpdates(ouvinteGps);
    }

    @Override protected void handleOnResume() {
        if (ativo && sm != null && (rotacao != null || (magnetico != null && acelerometro != null))) registrar();
        if (ouvinteGps != null) {
            LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            // If permission was withdrawn while paused, the listener is dropped and no more "gps"
            // events arrive.
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, ouvinteGps, Looper.getMainLooper()); }
            catch (SecurityException e) { ouvinteGps = null; /* permissao retirada */ }
        }
    }

    @Override public void onSensorChanged(SensorEvent e) {
        int tipo = e.sensor.getType();
        if (rotacao == null) {
            // Passa-baixa em gravidade e magnetico; a primeira leitura entra direto.
            float[] v = (tipo == Sensor.TYPE_ACCELEROMETER) ? grav : (tipo == Sensor.TYPE_MAGNETIC_FIELD) ? mag : null;
            if (v == null) return;
            boolean primeiro = (tipo == Sensor.TYPE_ACCELEROMETER) ? !temGrav : !temMag;
            // Each sample moves the estimate a quarter of the way. With 10 stored and a reading of
            // 20, the new value is 12.5.
            final float ALFA = 0.25f;
            for (int i = 0; i < 3; i++) v[i] = primeiro ? e.values[i] : v[i] + ALFA * (e.values[i] - v[i]);
            if (tipo == Sensor.TYPE_ACCELEROMETER) temGrav = true; else temMag = true;
            if (!temGrav || !temMag) return;
        } else if (tipo == Sensor.TYPE_MAGNETIC_FIELD) {
            return; // com sensor de rotacao, o magnetico so serve para a precisao
        }
        long agora = System.currentTimeMillis();
        // Samples closer than 50 ms are dropped, capping "rumo" at about 20 events per second. The
        // filter above still sees every sample.
        if (agora - ultimoMs < 50) return;
        ultimoMs = agora;

        if (rotacao == null) {
            // getRotationMatrix returns false when gravity and field give no usable orientation.
            // The sample is dropped, but ultimoMs has already advanced.
            if (!SensorManager.getRotationMatrix(R, null, grav, mag)) return;
        } else {
            // Usa no maximo os 4 primeiros componentes do vetor de rotacao.
            float[] vals = Arrays.copyOf(e.values, Math.min(4, e.values.length));
            SensorManager.getRotationMatrixFromVector(R, vals);
        }
        // Azimute a partir da projecao do eixo Y do aparelho (topo) no plano
        // horizontal. Com o aparelho em pe (topo quase vertical), usa o eixo -Z.
        double fx = R[1], fy = R[4];
        // The second column of R is the device Y axis in world coordinates (east, north, up). A
        // horizontal length under 0.5 means that axis is more than 60 degrees from horizontal, so
        // the negated Z column is used instead. That column is the direction the back of the
        // device faces.
        if (Math.hypot(fx, fy) < 0.5) { fx = -R[2]; fy = -R[5]; }
        // atan2(east, north) measures clockwise from magnetic north: 0 is north, 90 is east.
        double azim = Math.toDegrees(Math.atan2(fx, fy));
        // For example, -90 becomes 270, keeping the range [0, 360).
        if (azim < 0) azim += 360;

        JSObject o = new JSObject();
        o.put("heading", azim);
        o.put("precisao", precisao);
        // Incerteza do rumo informada pelo sensor de rotacao (em radianos), quando existir.
        if (rotacao != null && e.values.length > 4 && e.values[4] > 0) {
            // For example, 0.1 rad is sent as about 5.73 degrees.
            o.put("erroGraus", Math.toDegrees(e.values[4]));
        }
        notifyListeners("rumo", o);
    }

    @Override public void onAccuracyChanged(Sensor s, int acc) {
        // In the accelerometer fallback rotacao is null, so only the magnetometer sets the
        // accuracy.
        if (s.getType() == Sensor.TYPE_MAGNETIC_FIELD || s == rotacao) precisao = acc;
    }

    /**
     * Liga o GPS em leitura continua; cada posicao chega como evento "gps".
     */
    @PluginMethod
    public void iniciarGps(PluginCall call) {
        if (getPermissionState("localizacao") != PermissionState.GRANTED) {
            // "aposPermissaoGps" must match the name of the @PermissionCallback method.
            requestPermissionForAlias("localizacao", call, "aposPermissaoGps");
            return;
        }
        ligarGps(call);
    }
    @PermissionCallback private void aposPermissaoGps(PluginCall call) {
        if (getPermissionState("localizacao") == PermissionState.GRANTED) ligarGps(call);
        else call.reject("Localização negada.", "NEGADA");
    }
    private void ligarGps(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { call.reject("Sem serviço de localização.", "SEM_GPS"); return; }
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) { call.reject("O GPS do celular está desligado.", "GPS_DESLIGADO"); return; }
        // Removes the listener from an earlier call so two never send "gps" events at once.
        if (ouvinteGps != null) lm.removeUpdates(ouvinteGps);
        ouvinteGps = new LocationListener() {
            public void onLocationChanged(Location loc) {
                JSObject o = new JSObject();
                o.put("lat", loc.getLatitude());
                o.put("lon", loc.getLongitude());
                // -1 quando o aparelho nao informa precisao ou velocidade
                o.put("precisao", loc.hasAccuracy() ? loc.getAccuracy() : -1.0);
                o.put("velocidade", loc.hasSpeed() ? loc.getSpeed() : -1.0);
                // Rumo do GPS so quando o aparelho esta em movimento
                if (loc.hasBearing() && loc.hasSpeed() && loc.getSpeed() > 0.6f) {
                    o.put("rumo", loc.getBearing());
                }
                notifyListeners("gps", o);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
        // Delivers at most one fix per second, with no minimum distance. Callbacks run on the main
        // thread.
        try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, ouvinteGps, Looper.getMainLooper()); }
        catch (SecurityException e) { call.reject("Localização negada.", "NEGADA"); return; }
        call.resolve();
    }

    @PluginMethod
    public void pararGps(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null && ouvinteGps != null) lm.removeUpdates(ouvinteGps);
        // Cleared even without a LocationManager, so handleOnResume does not register it again.
        ouvinteGps = null;
        call.resolve();
    }

    @PluginMethod
    public void declinacao(PluginCall call) {
        if (getPermissionState("localizacao") != PermissionState.GRANTED) {
            // "aposPermissao" must match the name of the @PermissionCallback method.
            requestPermissionForAlias("localizacao", call, "aposPermissao");
            return;
        }
        obterPosicao(call);
    }

    @PermissionCallback
    private void aposPermissao(PluginCall call) {
        if (getPermissionState("localizacao") == PermissionState.GRANTED) obterPosicao(call);
        else call.reject("Localização negada.", "NEGADA");
    }

    private void obterPosicao(PluginCall call) {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) { call.reject("Sem serviço de localização.", "SEM_GPS"); return; }
        // Sem GPS nem rede ligados, nao ha como obter posicao.
        boolean gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean redeOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsOn && !redeOn) {
            call.reject("A localização do celular está desligada.", "GPS_DESLIGADO");
            return;
        }
        // Se algum provedor ja tem uma posicao de menos de 7 dias, responde na hora.
        Location melhor = null;
        // Only enabled providers are read. The most recent fix among them wins.
        for (String prov : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(prov);
                if (l != null && (melhor == null || l.getTime() > melhor.getTime())) melhor = l;
            } catch (SecurityException se) { /* provedor inacessivel: ignora */ }
        }
        // 7 days is 604,800,000 ms. An older or missing fix leads to a fresh request.
        if (melhor != null && System.currentTimeMillis() - melhor.getTime() < 7L * 24 * 3600 * 1000) {
            responder(call, melhor);
            return;
        }
        // Shared by the listener and the timeout. Both run on the main looper, so whichever comes
        // first answers the call and the other does nothing.
        final boolean[] feito = {false};
        // Pede uma posicao nova: rede se estiver ligada, senao GPS
        final Handler h = new Handler(Looper.getMainLooper());
        LocationListener ouvinte = new LocationListener() {
            public void onLocationChanged(Location loc) {
                if (feito[0]) return; feito[0] = true;
                lm.removeUpdates(this); responder(call, loc);
            }
            public void onStatusChanged(String provider, int status, Bundle extras) {}
            public void onProviderEnabled(String provider) {}
            public void onProviderDisabled(String provider) {}
        };
        // The network provider is used whenever it is enabled. GPS is used only when it is the
        // sole provider on.
        String provedor = redeOn ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        // No minimum time or distance, so the first fix is delivered at once.
        try { lm.requestLocationUpdates(provedor, 0, 0, ouvinte, Looper.getMainLooper()); }
        catch (SecurityException e) { call.reject("Localização negada.", "NEGADA"); return; }
        // Desiste apos 20s sem posicao.
        h.postDelayed(() -> { if (!feito[0]) { feito[0] = true; lm.removeUpdates(ouvinte); call.reject("Não foi possível obter a posição a tempo.", "TEMPO"); } }, 20000);
    }

    private void responder(PluginCall call, Location loc) {
        // Declination is computed for the current time, not the time of the fix. Altitude is in
        // meters and is 0 when the fix has none.
        GeomagneticField gmf = new GeomagneticField(
            (float) loc.getLatitude(), (float) loc.getLongitude(),
            (float) loc.getAltitude(), System.currentTimeMillis());
        JSObject ret = new JSObject();
        // Given in degrees, positive east of true north: true bearing = magnetic bearing +
        // declination.
        ret.put("declination", gmf.getDeclination());
        ret.put("lat", loc.getLatitude());
        ret.put("lon", loc.getLongitude());
        call.resolve(ret);
    }
}
