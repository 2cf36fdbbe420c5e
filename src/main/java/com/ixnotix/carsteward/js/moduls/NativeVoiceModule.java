/*
 * Plays a bundled sound and previews a video for React Native JavaScript. playVoice releases the
 * current MediaPlayer and creates a fresh one from the same raw resource before starting it, so
 * each call restarts the clip. previewVideo hands a URL to PictureSelector's external video
 * preview.
 */
package com.ixnotix.carsteward.js.moduls;

import android.content.Context;
import android.media.MediaPlayer;

import com.ixnotix.carsteward.R;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.luck.picture.lib.PictureSelector;

import javax.annotation.Nonnull;

public class NativeVoiceModule extends ReactContextBaseJavaModule {
    private Context context;
    /**
     * Created in the constructor, then replaced on every playVoice call.
     */
    private MediaPlayer mediaPlayer;

    public NativeVoiceModule(@Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        context = reactContext;
        mediaPlayer = MediaPlayer.create(context, R.raw.appleline);
    }

    @ReactMethod
    public void playVoice() {
        try {
            // Releasing first frees the old player, even one still playing; a failure at any step
            // is only printed.
            mediaPlayer.release();
            mediaPlayer = MediaPlayer.create(context, R.raw.appleline);
            mediaPlayer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void previewVideo(ReadableMap param) {
        String url = param.getString("url");
        PictureSelector.create(getCurrentActivity()).externalPictureVideo(url);
    }


    @Nonnull
    @Override
    public String getName() {
        return "NativeVoiceModule";
    }
}
