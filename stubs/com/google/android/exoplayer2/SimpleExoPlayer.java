/*
 * Stand-in for the ExoPlayer 2.9 player (a video renderer, not rebuilt). prepare() fetches the media
 * from its URL and reads its length from the MP4 movie header ("mvhd"); it then reports STATE_READY,
 * plays when asked (nothing is drawn) and reports STATE_ENDED once that length has passed.
 * Listeners are called on the main looper.
 */
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable end = () -> setState(STATE_ENDED);
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = TIME_UNSET;

    public void prepare(ExtractorMediaSource source) {
        setState(STATE_BUFFERING);
        new Thread(() -> {
            // Unlike ExoPlayer, which streams media, this stub downloads the whole file before it
            // reports STATE_READY.
            try (InputStream in = new URL(source.getUri().toString()).openStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                long duration = readDurationMs(out.toByteArray());
                handler.post(() -> {
                    durationMs = duration;
                    setState(STATE_READY);
                });
            } catch (Exception e) {
                handler.post(() -> {
                    state = STATE_IDLE;
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(new ExoPlaybackException(e));
                    }
                });
            }
        }).start();
    }

    /** Length from the first "mvhd" box: version, times, timescale, duration. */
    static long readDurationMs(byte[] media) throws Exception {
        for (int i = 4; i + 4 < media.length; i++) {
            if (media[i] == 'm' && media[i + 1] == 'v' && media[i + 2] == 'h' && media[i + 3] == 'd') {
                ByteBuffer box = ByteBuffer.wrap(media, i + 4, media.length - i - 4);
                boolean v1 = box.get() == 1;
                box.position(box.position() + 3 + (v1 ? 16 : 8));
                long timescale = box.getInt() & 0xffffffffL;
                long duration = v1 ? box.getLong() : box.getInt() & 0xffffffffL;
                return duration * 1000 / timescale;
            }
        }
        throw new Exception("no movie header in media");
    }

    private void setState(int newState) {
        state = newState;
        if (state == STATE_READY && playWhenReady) {
            handler.removeCallbacks(end);
            // Unlike ExoPlayer, which resumes from the paused position, this stub keeps no
            // position, so each start waits the whole length again.
            handler.postDelayed(end, durationMs);
        }
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void seekToDefaultPosition() {
        // Unlike ExoPlayer, this seek cancels the pending end, so a playing video never reaches
        // STATE_ENDED afterwards, and leaving STATE_ENDED sends no onPlayerStateChanged.
        handler.removeCallbacks(end);
        if (state == STATE_ENDED) {
            state = STATE_READY;
        }
        for (EventListener listener : listeners) {
            listener.onSeekProcessed();
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            if (!playWhenReady) {
                handler.removeCallbacks(end);
            }
            setState(state);
        }
    }

    public int getPlaybackState() {
        return state;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public void release() {
        handler.removeCallbacks(end);
        listeners.clear();
        state = STATE_IDLE;
    }
}
