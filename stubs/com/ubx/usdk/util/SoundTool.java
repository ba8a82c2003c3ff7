// Stand-in for the handset SDK's sound helper (not served by any registry): beeps through
// Android's ToneGenerator and counts the beeps.
package com.ubx.usdk.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

public class SoundTool {

    private static SoundTool instance;

    private final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
    private int beepCount;

    public static synchronized SoundTool getInstance(Context context) {
        if (instance == null) {
            instance = new SoundTool();
        }
        return instance;
    }

    public void playBeep(int count) {
        for (int i = 0; i < count; i++) {
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 100);
            beepCount++;
        }
    }

    public int getBeepCount() {
        return beepCount;
    }
}
