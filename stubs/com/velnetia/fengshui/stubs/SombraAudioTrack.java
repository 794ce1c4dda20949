/*
 * Stand-in for the audio device under Robolectric, not the device itself: Robolectric's
 * ShadowAudioTrack takes only byte writes, so a 16-bit write (what SinoPlugin makes) is handed on
 * to its byte path as little-endian PCM, where its OnAudioDataWrittenListeners hear it. It also
 * keeps the volume a track is given.
 */
package com.velnetia.fengshui.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Implements(AudioTrack.class)
public class SombraAudioTrack extends ShadowAudioTrack {

    private float volume = 1.0f;

    @Implementation
    protected int native_write_short(short[] dados, int inicio, int tamanho, int formato, boolean bloqueia) {
        ByteBuffer bytes = ByteBuffer.allocate(tamanho * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(dados, inicio, tamanho);
        int escritos = native_write_byte(bytes.array(), 0, tamanho * 2, formato, bloqueia);
        return escritos < 0 ? escritos : escritos / 2;
    }

    @Implementation
    protected void native_setVolume(float esquerda, float direita) {
        volume = esquerda;
    }

    public float getVolume() {
        return volume;
    }
}
