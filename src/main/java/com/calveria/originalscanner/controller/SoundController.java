/*
 * Plays one voice prompt at a time from raw resources. Each public method checks the shared
 * isPlaying flag and, if it is clear, starts a new thread. That thread sets the flag, creates and
 * starts a MediaPlayer through playSound, sleeps two seconds, releases the player and clears the
 * flag. Calls made while the flag is set are dropped, not queued. Both fields are static, so the
 * gate and the context are shared by every instance and by the static repeat.
 */
package com.calveria.originalscanner.controller;

import android.app.Activity;
import android.media.MediaPlayer;

import com.calveria.originalscanner.R;

public class SoundController {
    /**
     * Writes the activity into a static field, so the activity of the most recently constructed
     * controller is used by all instances and by repeat.
     */
    public SoundController(Activity activity) {
        this.activity = activity;
    }
    private static Activity activity;
    /**
     * Set from the worker thread once it runs, and cleared after release whether or not the player
     * was created.
     */
    private static boolean isPlaying = false;

    //识别码错误
    public void bgztIdentifyError() {
        // Playback is capped at two seconds, because the player is released after the sleep
        // whether or not the clip has finished.
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer player = playSound(R.raw.bgzt_identify_error);
                    threadSleep(2);
                    // MediaPlayer.create returns null when the resource cannot be prepared, so
                    // release is guarded and the flag is still cleared.
                    if (player != null) player.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //滴滴
    public void ok() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer player = playSound(R.raw.ok);
                    threadSleep(2);
                    if (player != null) player.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //没有识别码
    public void bgztNoIdentify() {
        // ScanController plays this when valid codes arrive before any identification code.
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.bgzt_noidentify);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //包裹不在
    public void bgztNotIn() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.bgzt_not_in);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //包裹状态不支持出柜
    public void bgztNotSupport() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.bgzt_not_support);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //其他
    public void other() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.other);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //识别码有，却没输入相应的包裹码
    public void bgztPlacePackage() {
        // ScanController plays this when an identification code is present but no valid code was
        // read.
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.bgzt_place_package);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //包裹重复取件
    public void bgztRepeat() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.bgzt_repeat);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //暂无解绑快递
    public void bgztUnbind() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.bgzt_unbind);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //多包裹出柜成功
    public void successMul() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.success_mul);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //出柜失败
    public void outParcelFail() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    // Uses the boolean overload, where false selects the fail clip.
                    MediaPlayer mediaPlayer = playSound(false);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //出柜成功
    public void outParcelSuccess() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    // true selects the success clip in the boolean overload.
                    MediaPlayer mediaPlayer = playSound(true);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    //请勿重复扫描
    public static void repeat() {
        if (!isPlaying) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    isPlaying = true;
                    MediaPlayer mediaPlayer = playSound(R.raw.repeat);
                    threadSleep(2);
                    if (mediaPlayer != null) mediaPlayer.release();
                    isPlaying = false;
                }
            }).start();
        }
    }

    /**
     * Converts seconds to milliseconds. An interrupt ends the wait early, and the caller then
     * releases the player at once, which cuts the clip short.
     */
    private static void threadSleep(int time) {
        try {
            Thread.sleep(time * 1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks between the success and fail clips and starts playback immediately; if creation fails,
     * it returns null without playing.
     */
    private static MediaPlayer playSound(boolean isSuccess) {
        MediaPlayer mMediaPlayer;
        if (isSuccess)
            mMediaPlayer = MediaPlayer.create(activity, R.raw.success);
        else mMediaPlayer = MediaPlayer.create(activity, R.raw.fail);
        if (mMediaPlayer != null) mMediaPlayer.start();
        return mMediaPlayer;
    }

    /**
     * General form used by every prompt except outParcelSuccess and outParcelFail.
     */
    private static MediaPlayer playSound(int resId) {
        MediaPlayer mMediaPlayer = MediaPlayer.create(activity, resId);
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
        return mMediaPlayer;
    }
}
