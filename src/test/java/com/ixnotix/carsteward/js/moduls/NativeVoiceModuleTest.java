/*
 * Checks that playVoice leaves the module's MediaPlayer playing, and that previewVideo passes a
 * URL to the system as a video view Intent started from the current activity.
 */
package com.ixnotix.carsteward.js.moduls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.ixnotix.carsteward.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeVoiceModuleTest {
    private final Host host = new Host();
    private final NativeVoiceModule voice = host.module("NativeVoiceModule");

    @Test
    public void playVoicePlaysTheSound() {
        voice.playVoice();
        // The player is read from the module's field named mediaPlayer by reflection.
        MediaPlayer player = ReflectionHelpers.getField(voice, "mediaPlayer");
        // The shadow player can prepare and play only because Host's media info provider gives
        // every source a duration.
        assertTrue(player.isPlaying());
    }

    @Test
    public void previewVideoHandsTheUrlToAVideoPlayer() {
        WritableMap params = Arguments.createMap();
        params.putString("url", "https://example.com/repair.mp4");
        voice.previewVideo(params);
        // The Intent is started from the host activity, so it is read from that activity's shadow,
        // not from the application's.
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("video/*", intent.getType());
        assertEquals("https://example.com/repair.mp4", intent.getDataString());
    }
}
