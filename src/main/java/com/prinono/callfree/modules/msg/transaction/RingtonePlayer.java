/*
 * Every play and stop is posted to one lazily created HandlerThread, and only that thread touches
 * the player field. Requests from any thread therefore run in the order they were made. The shared
 * getInstance player serves ringback, and other callers create their own player with a tag that
 * names their log lines and thread.
 */
package com.prinono.callfree.modules.msg.transaction;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

/**
 * Plays one sound at a time (ringtone, ringback, notification preview) on its own thread, so
 * preparing the media never blocks the caller. A new play stops the previous sound first.
 */
public class RingtonePlayer {
    private static RingtonePlayer sInstance;

    private final String tag;
    private Handler handler;
    private MediaPlayer player;

    public RingtonePlayer(String tag) {
        // A null tag falls back to "RingtonePlayer", which also names the worker thread.
        this.tag = tag != null ? tag : "RingtonePlayer";
    }

    /**
     * Shared player for the call ringback.
     */
    public static synchronized RingtonePlayer getInstance() {
        if (sInstance == null) {
            sInstance = new RingtonePlayer("Ringback");
        }
        return sInstance;
    }

    /**
     * Ringback while a call rings: the default ringtone, looping on the voice-call stream.
     */
    public void play(Context context) {
        play(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), true,
                AudioManager.STREAM_VOICE_CALL, 1.0f);
    }

    public void play(Context context, final Uri uri, final boolean looping, final int stream, final float volume) {
        // Uses the application context where there is one, so the posted job does not hold the
        // caller's activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        handler().post(new Runnable() {
            @Override
            public void run() {
                // The current sound is stopped and freed first, so a null uri acts as a stop.
                release();
                if (uri == null) {
                    return;
                }
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setAudioStreamType(stream);
                    mediaPlayer.setDataSource(appContext, uri);
                    mediaPlayer.setLooping(looping);
                    mediaPlayer.setVolume(volume, volume);
                    // prepare() blocks until the media is ready, which happens on the worker
                    // thread rather than the caller's.
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    // Stored only after start succeeds; on failure the new player is released and
                    // the field stays null, leaving stop nothing to release.
                    player = mediaPlayer;
                } catch (Exception e) {
                    Log.w(tag, "Cannot play " + uri, e);
                    mediaPlayer.release();
                }
            }
        });
    }

    public void stop() {
        handler().post(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    private void release() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                Log.w(tag, "stop", e);
            }
            player.release();
            player = null;
        }
    }

    /**
     * Synchronized so two first calls from different threads create a single thread and handler;
     * nothing here quits that thread.
     */
    private synchronized Handler handler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread(tag + "-player");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }
}
