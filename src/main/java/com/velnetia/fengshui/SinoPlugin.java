package com.velnetia.fengshui;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Toca um som de sino gerado em código, sem arquivo de áudio: três parciais
 * sobre 396 Hz, com ataque curto e decaimento exponencial.
 */
@CapacitorPlugin(name = "Sino")
public class SinoPlugin extends Plugin {

    private static final int TAXA = 44100;
    private static final double DURACAO = 3.4;
    /**
     * Filled by the first gerar call and reused afterwards.
     */
    private short[] amostras;

    private short[] gerar() {
        if (amostras != null) return amostras;
        // { razao-do-parcial-sobre-a-fundamental, amplitude }:
        // 396 Hz, 594 Hz e 990 Hz, cada vez mais fracos.
        double fundamental = 396.0;
        double[][] parciais = {{1.0, 1.0}, {1.5, 0.32}, {2.5, 0.12}};
        // 44100 × 3.4 = 149,940 samples, which is 299,880 bytes as 16-bit PCM.
        int n = (int) (TAXA * DURACAO);
        short[] buffer = new short[n];
        double soma_amp = 0;
        for (double[] p : parciais) soma_amp += p[1];
        for (int i = 0; i < n; i++) {
            double t = i / (double) TAXA;
            double env = 1.0;
            // Envelope: ataque linear de 60 ms (evita o estalo de um degrau
            // instantâneo) e depois decaimento exponencial.
            if (t < 0.06) {
                env = t / 0.06;
            } else {
                // Decay rate is 1.9 per second. At the end (t = 3.4 s) the envelope is about
                // 0.0018.
                env = Math.exp(-(t - 0.06) * 1.9);
            }
            double s = 0;
            for (double[] p : parciais) {
                s += p[1] * Math.sin(2 * Math.PI * (fundamental * p[0]) * t);
            }
            // The amplitudes add up to 1.44. Dividing by that keeps |s| at or below 1, so scaling
            // by 32767 fits in a short.
            s = s / soma_amp;
            buffer[i] = (short) Math.max(-32767, Math.min(32767, s * env * 32767));
        }
        amostras = buffer;
        return buffer;
    }

    @PluginMethod
    public void tocar(PluginCall call) {
        // "ganho" (0.05-1) e "vezes" (1-3).
        double ganho = call.getDouble("ganho", 1.0);
        // For example, ganho 2 plays at 1.0 and ganho 0 plays at 0.05.
        final float volume = (float) Math.max(0.05, Math.min(1.0, ganho));
        final int vezes = Math.max(1, Math.min(3, call.getInt("vezes", 1)));
        // Runs on its own thread because it sleeps for several seconds. The call resolves at once,
        // before the sound plays.
        new Thread(() -> {
            try {
                // Cada toque usa seu próprio AudioTrack, para que se sobreponham;
                // todos são liberados no final.
                short[] buffer = gerar();
                AudioTrack[] faixas = new AudioTrack[vezes];
                for (int i = 0; i < vezes; i++) {
                    AudioTrack at = new AudioTrack.Builder()
                        .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                        .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(TAXA)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                        .setBufferSizeInBytes(buffer.length * 2)
                        .setTransferMode(AudioTrack.MODE_STATIC)
                        .build();
                    // In static mode the whole buffer is written before play.
                    at.write(buffer, 0, buffer.length);
                    at.setVolume(volume);
                    at.play();
                    faixas[i] = at;
                    // pausa entre toques; depois do último, espera o som terminar
                    Thread.sleep(i < vezes - 1 ? 2200 : (long) (DURACAO * 1000) + 200);
                }
                for (AudioTrack at : faixas) if (at != null) at.release();
            } catch (Exception ignorado) {
                // som opcional: falhas de áudio são ignoradas
            }
        }).start();
        call.resolve();
    }
}
