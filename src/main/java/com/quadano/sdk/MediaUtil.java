/*
 * Pauses or resumes other apps' music by taking or giving back audio focus, logging only whether
 * the request was granted.
 */
package com.quadano.sdk;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

public class MediaUtil {
    private static final String TAG = MediaUtil.class.getSimpleName();

    public static void musicPause(Context contex, boolean bMute) {
        if (contex == null) {
            Log.w(TAG, "parse music,but input context is null");
            return;
        }

        AudioManager am = (AudioManager) contex.getSystemService(Context.AUDIO_SERVICE);
        // Only logged; the check does not change what follows.
        if(am.isMusicActive())
        {
            Log.i(TAG, "there has music activity");
        }
        else
        {
            Log.i(TAG, "there no music activity");
        }
        boolean bGranted = false;

        if (bMute) {
            // Transient focus on the music stream with no listener asks other players to pause
            // briefly.
            int result = am.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                bGranted = true;
        } else {
            // Giving back focus held with a null listener lets paused players resume.
            int result = am.abandonAudioFocus(null);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                bGranted = true;
        }

        Log.i(TAG, "pauseMusic bMute=" + bMute + " result=" + bGranted);
    }
}
