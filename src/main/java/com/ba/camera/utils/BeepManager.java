/*
 * Plays a short tone, a short vibration, or both, each only when its flag was set through the
 * setters. Both flags start false, so a new instance does nothing until it is configured. The tone
 * generator is built on the first beep and reused after that.
 */
package com.ba.camera.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * desc   : 拍照成功的蜂鸣和震动
 */
public class BeepManager {

    // 蜂鸣时长
    private static final int BEEP_DURATION = 150;
    // 震动时长
    private static final long VIBRATE_DURATION = 200L;

    private final Context context;
    private ToneGenerator toneGenerator;
    private boolean playBeep;
    private boolean vibrate;

    public BeepManager(Context context) {
        this.context = context;
    }

    public void setPlayBeep(boolean playBeep) {
        this.playBeep = playBeep;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * 按配置播放一声短促的蜂鸣和/或震动一下。
     */
    public void playBeepSoundAndVibrate() {
        if (playBeep) {
            if (toneGenerator == null) {
                // Built lazily on the music stream at full volume and kept for later beeps, so an
                // instance that never beeps never creates one.
                toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            }
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_DURATION);
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }
}
