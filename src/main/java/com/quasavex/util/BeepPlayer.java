/*
 * Plays one of four short sounds loaded into a SoundPool when the object is built. changeSound
 * picks the sound by a string from "1" to "4", and play fires it once at full volume. play does
 * nothing until a load-complete callback has arrived, and nothing after release.
 */
package com.quasavex.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.quasavex.cortexdecoderlibrary.R;

public class BeepPlayer {
    private final int beepSoundId;
    private final int carbiliconBeepSoundId;
    private final int computerBoopSoundId;
    private final int toneBeepSoundId;
    private int currentSoundId;
    private SoundPool soundPool;
    /**
     * Set true by the first load-complete callback for any sample, whatever its status. play can
     * therefore be tried before the current sound has finished loading.
     */
    private boolean loaded = false;

    public BeepPlayer(Context context) {
        // Up to 10 streams at once, on the system audio stream.
        soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
        beepSoundId = soundPool.load(context, R.raw.beep, 1);
        carbiliconBeepSoundId = soundPool.load(context, R.raw.carbiliconbeep, 1);
        computerBoopSoundId = soundPool.load(context, R.raw.computerboop, 1);
        toneBeepSoundId = soundPool.load(context, R.raw.tonebeep, 1);

        // The first beep is used until changeSound picks another.
        currentSoundId = beepSoundId;
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener()
        {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId,int status)
            {
                loaded =  true;
            }
        });

    }

    /**
     * Any other value, such as "0" or "5", falls back to the first beep. A null soundSelection
     * throws NullPointerException, as a switch on a null String does.
     */
    public void changeSound(String soundSelection) {

        switch (soundSelection)
        {
            case "1":
                currentSoundId = beepSoundId;
                break;
            case "2":
                currentSoundId = carbiliconBeepSoundId;
                break;
            case "3":
                currentSoundId = computerBoopSoundId;
                break;
            case "4":
                currentSoundId = toneBeepSoundId;
                break;
            default:
                currentSoundId = beepSoundId;
        }
    }
    
    public synchronized void play() {
        if (loaded && soundPool != null) {
            // Left and right volume 1, priority 0, loop 0 (play once) and rate 1 (normal speed).
            soundPool.play(currentSoundId, 1, 1, 0, 0, 1);
        }
    }

    public synchronized void release() {
        // Nulling the pool makes a second call, and any later play(), do nothing.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
