package com.obteria.media;

// Callback for playback status updates. Provides playback state, media
// information, and playback metrics.
abstract class PlaybackListener {
    /**
     * Subclasses must implement this; the class itself adds no other behaviour or defaults.
     */
    abstract void onPlaybackInfo(final String playbackStatus, final int mediaState,
            final String provisioningStatus, final String errorMessage, final int result,
            final float position, final long duration, final long bitrate, final int mode, final int mute);
}
