package com.velnetia.fengshui;

import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationManager.NETWORK_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BussolaPluginTest {

    private Ponte ponte;
    private SensorManager sm;
    private LocationManager lm;

    @Before
    public void iniciar() {
        ponte = new Ponte();
        sm = ponte.activity.getSystemService(SensorManager.class);
        lm = ponte.activity.getSystemService(LocationManager.class);
    }

    private Sensor sensor(int tipo) {
        Sensor s = ShadowSensor.newInstance(tipo);
        shadowOf(sm).addSensor(s);
        return s;
    }

    private void enviar(Sensor s, float... valores) {
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(valores).build(), s);
    }

    /** Rotation vector (x, y, z, w, heading error) of a device lying flat, turned graus anticlockwise. */
    private static float[] girado(double graus, float erro) {
        double meio = Math.toRadians(graus) / 2;
        return new float[] {0, 0, (float) Math.sin(meio), (float) Math.cos(meio), erro};
    }

    private String iniciarBussola() throws Exception {
        return ponte.resolvida(ponte.chamar("Bussola", "iniciar", "{}")).getString("sensor");
    }

    private List<JSONObject> eventos(String ouvinte) {
        return ponte.respostas(ouvinte).stream().map(r -> r.optJSONObject("data")).toList();
    }

    private static Location local(String provedor, double lat, double lon, long segundos) {
        Location l = new Location(provedor);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(segundos * 1_000_000_000L);
        return l;
    }

    /** Waits for the plugin's location request, and for the timeout it posts right after it. */
    private void esperarPedido(String provedor) throws InterruptedException {
        Ponte.esperar(() -> !shadowOf(lm).getLocationUpdateListeners(provedor).isEmpty(), 5000);
        Thread.sleep(100);
    }

    @Test
    public void bussolaEnviaORumoAteParar() throws Exception {
        Sensor rotacao = sensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor magnetico = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        String rumo = ponte.ouvir("Bussola", "rumo");
        assertEquals("rotation_vector", iniciarBussola());
        for (SensorEventListener l : shadowOf(sm).getListeners()) {
            l.onAccuracyChanged(magnetico, SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        }
        enviar(rotacao, girado(30, 0.1f));
        JSONObject e = eventos(rumo).get(0);
        assertEquals(330, e.getDouble("heading"), 0.01);
        assertEquals(3, e.getInt("precisao"));
        assertEquals(5.73, e.getDouble("erroGraus"), 0.01);

        ponte.resolvida(ponte.chamar("Bussola", "parar", "{}"));
        Thread.sleep(60);
        enviar(rotacao, girado(90, 0.1f));
        assertEquals(1, eventos(rumo).size());
    }

    @Test
    public void escolheOSensorNaOrdemFiltraEEspacaAsAmostras() throws Exception {
        String rumo = ponte.ouvir("Bussola", "rumo");
        Sensor acelerometro = sensor(Sensor.TYPE_ACCELEROMETER);
        JSONObject erro = ponte.rejeitada(ponte.chamar("Bussola", "iniciar", "{}"));
        assertEquals("SEM_SENSOR", erro.getString("code"));
        assertTrue(erro.getString("message"), erro.getString("message").contains("Sensores encontrados: accelerometer."));

        Sensor magnetico = sensor(Sensor.TYPE_MAGNETIC_FIELD);
        assertEquals("acelerometro+magnetometro", iniciarBussola());
        enviar(acelerometro, 0, 0, 9.8f);
        enviar(magnetico, 0, 20, -40);
        assertEquals(0, eventos(rumo).get(0).getDouble("heading"), 0.01);
        Thread.sleep(60);
        // The field swings to the device's right; filtered, the estimate moves a quarter of the way.
        enviar(magnetico, 20, 0, -40);
        enviar(magnetico, 20, 0, -40); // under 50 ms later: dropped
        assertEquals(2, eventos(rumo).size());
        assertEquals(360 - Math.toDegrees(Math.atan2(5, 15)), eventos(rumo).get(1).getDouble("heading"), 0.01);

        sensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        assertEquals("geomagnetic_rotation_vector", iniciarBussola());
        Sensor rotacao = sensor(Sensor.TYPE_ROTATION_VECTOR);
        assertEquals("rotation_vector", iniciarBussola());

        // Standing upright, its back facing east: the heading is the back's direction.
        Thread.sleep(60);
        enviar(rotacao, 0.5f, -0.5f, -0.5f, 0.5f);
        assertEquals(90, eventos(rumo).get(2).getDouble("heading"), 0.01);
    }

    @Test
    public void pausaERetomadaReligamSoOQueEstavaLigado() throws Exception {
        sensor(Sensor.TYPE_ROTATION_VECTOR);
        SensorEventListener bussola = (SensorEventListener) ponte.activity.getBridge().getPlugin("Bussola").getInstance();
        ponte.conceder();
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        ponte.controle.pause().resume();
        assertFalse(shadowOf(sm).hasListener(bussola));

        iniciarBussola();
        ponte.resolvida(ponte.chamar("Bussola", "iniciarGps", "{}"));
        ponte.controle.pause();
        assertFalse(shadowOf(sm).hasListener(bussola));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        ponte.controle.resume();
        assertTrue(shadowOf(sm).hasListener(bussola));
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).size());

        ponte.resolvida(ponte.chamar("Bussola", "parar", "{}"));
        ponte.resolvida(ponte.chamar("Bussola", "pararGps", "{}"));
        ponte.controle.pause().resume();
        assertFalse(shadowOf(sm).hasListener(bussola));
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsEnviaCadaPosicaoAtePararGps() throws Exception {
        ponte.conceder();
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        String gps = ponte.ouvir("Bussola", "gps");
        ponte.resolvida(ponte.chamar("Bussola", "iniciarGps", "{}"));
        Location andando = local(GPS_PROVIDER, -23.55, -46.63, 1);
        andando.setAccuracy(5);
        andando.setSpeed(2);
        andando.setBearing(45);
        shadowOf(lm).simulateLocation(andando);
        shadowOf(lm).simulateLocation(local(GPS_PROVIDER, -23.56, -46.64, 3));
        List<JSONObject> e = eventos(gps);
        assertEquals(2, e.size());
        assertEquals("{\"lat\":-23.55,\"lon\":-46.63,\"precisao\":5,\"velocidade\":2,\"rumo\":45}", e.get(0).toString());
        assertEquals("{\"lat\":-23.56,\"lon\":-46.64,\"precisao\":-1,\"velocidade\":-1}", e.get(1).toString());

        ponte.resolvida(ponte.chamar("Bussola", "pararGps", "{}"));
        shadowOf(lm).simulateLocation(local(GPS_PROVIDER, -23.57, -46.65, 5));
        assertEquals(2, eventos(gps).size());
    }

    @Test
    public void recusaSemPermissaoOuComALocalizacaoDesligada() throws Exception {
        String gps = ponte.chamar("Bussola", "iniciarGps", "{}");
        ponte.recusarPedido();
        assertEquals("NEGADA", ponte.rejeitada(gps).getString("code"));
        String declinacao = ponte.chamar("Bussola", "declinacao", "{}");
        ponte.recusarPedido();
        assertEquals("NEGADA", ponte.rejeitada(declinacao).getString("code"));

        ponte.conceder();
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
        assertEquals("GPS_DESLIGADO", ponte.rejeitada(ponte.chamar("Bussola", "iniciarGps", "{}")).getString("code"));
        assertEquals("GPS_DESLIGADO", ponte.rejeitada(ponte.chamar("Bussola", "declinacao", "{}")).getString("code"));
    }

    @Test
    public void declinacaoDaUltimaPosicaoRecente() throws Exception {
        ponte.conceder();
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        Location saoPaulo = local(GPS_PROVIDER, -23.55, -46.63, 0);
        saoPaulo.setTime(System.currentTimeMillis() - 3_600_000);
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, saoPaulo);
        JSONObject r = ponte.resolvida(ponte.chamar("Bussola", "declinacao", "{}"));
        assertEquals(-22.1, r.getDouble("declination"), 0.5);
        assertEquals(-23.55, r.getDouble("lat"), 0);
        assertEquals(-46.63, r.getDouble("lon"), 0);
    }

    @Test
    public void posicaoVelhaPedeUmaNovaEDesisteApos20s() throws Exception {
        ponte.conceder();
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, true);
        String id = ponte.chamar("Bussola", "declinacao", "{}");
        esperarPedido(NETWORK_PROVIDER);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(ponte.respostas(id).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("TEMPO", ponte.rejeitada(id).getString("code"));

        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(NETWORK_PROVIDER, false);
        Location velha = local(GPS_PROVIDER, -23.55, -46.63, 0);
        velha.setTime(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, velha);
        id = ponte.chamar("Bussola", "declinacao", "{}");
        esperarPedido(GPS_PROVIDER);
        assertTrue(ponte.respostas(id).isEmpty());
        shadowOf(lm).simulateLocation(local(GPS_PROVIDER, 48.85, 2.35, 1));
        JSONObject r = ponte.resolvida(id);
        assertEquals(2.3, r.getDouble("declination"), 0.5);
        assertEquals(48.85, r.getDouble("lat"), 0);
    }
}
