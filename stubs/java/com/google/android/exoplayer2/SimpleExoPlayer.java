// Stand-in for ExoPlayer 2's com.google.android.exoplayer2.SimpleExoPlayer.
// Only the members the app calls are present, and getCurrentMediaItem (what it plays). It decodes
// nothing: a prepared item buffers, gets ready, and once played renders its first frame and plays
// on until stopped (the stand-in's content has no length). Every change reaches the listeners on
// the main looper.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class SimpleExoPlayer implements Player {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long position;

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            return this;
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Ignored here; ExoPlayer applies the attributes and handles audio focus.
     */
    public void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) {
    }

    public void setMediaSource(HlsMediaSource mediaSource) {
        setMediaItem(mediaSource.getMediaItem());
    }

    public void setMediaItem(MediaItem mediaItem) {
        setMediaItem(mediaItem, 0);
    }

    public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        this.mediaItem = mediaItem;
        position = startPositionMs;
    }

    public void prepare() {
        if (state == STATE_IDLE && mediaItem != null) {
            // Ready follows at once here; ExoPlayer reaches ready only after loading media.
            setState(STATE_BUFFERING);
            setState(STATE_READY);
            play();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        play();
    }

    /**
     * Not called by the app: whether the player plays once ready (a test's view, as in the real
     * class).
     */
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        position = positionMs;
    }

    public MediaItem getCurrentMediaItem() {
        return mediaItem;
    }

    public long getCurrentPosition() {
        // Never advances during play, unlike ExoPlayer.
        return position;
    }

    public void stop() {
        setState(STATE_IDLE);
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        mediaItem = null;
        state = STATE_IDLE;
    }

    private void play() {
        if (state == STATE_READY && playWhenReady) {
            notifyListeners(Player.Listener::onRenderedFirstFrame);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyListeners(listener -> listener.onPlaybackStateChanged(newState));
        }
    }

    private void notifyListeners(Consumer<Player.Listener> event) {
        handler.post(() -> {
            for (Player.Listener listener : listeners) {
                event.accept(listener);
            }
        });
    }
}
