package com.velnetia.fengshui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;

import com.velnetia.fengshui.stubs.SombraAudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class SinoPluginTest {

    private final Ponte ponte = new Ponte();
    private final Map<AudioTrack, byte[]> tocados = new ConcurrentHashMap<>();

    /** Rings the bell and waits, up to 12 s, until every track it played is released. */
    private void tocar(String opcoes, int vezes) throws Exception {
        ShadowAudioTrack.addAudioDataListener((track, dados, formato) -> tocados.put(track, dados));
        long inicio = System.nanoTime();
        ponte.resolvida(ponte.chamar("Sino", "tocar", opcoes));
        assertTrue(System.nanoTime() - inicio < 2_000_000_000L);
        Ponte.esperar(() -> tocados.size() == vezes
            && tocados.keySet().stream().allMatch(t -> t.getState() == AudioTrack.STATE_UNINITIALIZED), 12000);
        assertEquals(vezes, tocados.size());
    }

    @Test
    public void tocaOSinoNasVezesENoVolumePedidos() throws Exception {
        tocar("{\"ganho\":0.5,\"vezes\":2}", 2);
        for (Map.Entry<AudioTrack, byte[]> t : tocados.entrySet()) {
            assertEquals(AudioTrack.STATE_UNINITIALIZED, t.getKey().getState());
            assertEquals(0.5f, ((SombraAudioTrack) Shadow.extract(t.getKey())).getVolume(), 0);
            ShortBuffer amostras = ByteBuffer.wrap(t.getValue()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
            assertEquals(149_940, amostras.remaining());
            int cruzamentos = 0;
            for (int i = 1; i < amostras.limit(); i++) {
                if ((amostras.get(i - 1) < 0) != (amostras.get(i) < 0)) cruzamentos++;
            }
            assertEquals(396, cruzamentos / 2 / 3.4, 2);
        }
    }

    @Test
    public void limitaGanhoEVezes() throws Exception {
        tocar("{\"ganho\":7,\"vezes\":9}", 3);
        for (AudioTrack t : tocados.keySet()) {
            assertEquals(1.0f, ((SombraAudioTrack) Shadow.extract(t)).getVolume(), 0);
        }
    }
}
