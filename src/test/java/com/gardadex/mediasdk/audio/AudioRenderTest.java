package com.gardadex.mediasdk.audio;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AudioRenderTest {

    /** Renders one 20 ms block and returns the track it went to. */
    private static AudioTrack render(AudioRender render) {
        AtomicReference<AudioTrack> track = new AtomicReference<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, data, format) -> track.set(t);
        ShadowAudioTrack.addAudioDataListener(listener);
        assertEquals(0, render.render(ByteBuffer.allocateDirect(3528), 3528));
        ShadowAudioTrack.removeAudioDataListener(listener);
        return track.get();
    }

    /** A speaker switch and a start after stop release the track they replace. */
    @Test
    public void replacedTracksAreReleased() {
        AudioRender render = new AudioRender();
        render.open(2, 44100, 16);
        assertEquals(0, render.start());
        AudioTrack first = render(render);
        render.switchspk(1);
        AudioTrack second = render(render);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        render.stop();
        assertEquals(0, render.start());
        render(render);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, second.getState());
        render.stop();
        render.close();
    }

    /** Stop, close and a speaker switch need no start before them; start works after them. */
    @Test
    public void callsBeforeStart() {
        AudioRender render = new AudioRender();
        render.open(2, 44100, 16);
        assertEquals(0, render.stop());
        assertEquals(0, render.close());
        render.open(2, 44100, 16);
        render.switchspk(1);
        assertEquals(0, render.start());
        render(render);
        render.stop();
        render.close();
    }
}
