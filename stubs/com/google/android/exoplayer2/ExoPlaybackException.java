/* Stand-in for ExoPlayer 2.9 (video renderer): a playback failure. */
package com.google.android.exoplayer2;

public final class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
