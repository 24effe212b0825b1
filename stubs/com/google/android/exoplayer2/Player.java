/*
 * Stand-in for the ExoPlayer 2.9 video renderer (not served at that API): only the members the ads
 * SDK calls. See SimpleExoPlayer.
 */
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    void addListener(EventListener listener);

    void seekToDefaultPosition();

    void setPlayWhenReady(boolean playWhenReady);

    long getDuration();

    void release();

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onSeekProcessed() {
        }
    }
}
