/*
 * Plays a short sound for check-in, check-out or error unless the "sound" preference is false
 * (default true). Each call creates its own MediaPlayer, which a completion listener resets and
 * releases, so players are never reused.
 */
package com.daldaren.android.helpers;

import android.media.MediaPlayer;

import com.daldaren.android.R;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.preferencehelper.PreferenceHelper;

public class SoundEffectHelper {
    public static final int IN_SOUND = 0;
    public static final int OUT_SOUND = 1;
    public static final int ERROR_SOUND = 2;

    private SoundEffectHelper() {}

    public static void play(int type) {
        boolean shouldPlaySound = PreferenceHelper.get("sound", true);
        if (!shouldPlaySound)
            return;

        int resourceId;
        // Any type other than IN_SOUND or OUT_SOUND, including unknown values, plays the error
        // sound.
        if (type == IN_SOUND)
            resourceId = R.raw.glossy_interface_26;
        else if (type == OUT_SOUND) {
            resourceId = R.raw.glossy_interface_25;
        } else {
            resourceId = R.raw.glossy_interface_56;
        }

        // MediaPlayer.create returns an already prepared player, so start can follow directly.
        MediaPlayer mediaPlayer = MediaPlayer.create(ContextHelper.get(), resourceId);
        mediaPlayer.setOnCompletionListener(getSoundOnCompletionListener());
        mediaPlayer.start();
    }

    private static MediaPlayer.OnCompletionListener getSoundOnCompletionListener() {
        return new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Resetting and releasing on completion frees the player once its single playback
                // ends.
                mp.reset();
                mp.release();
            }
        };
    }
}
