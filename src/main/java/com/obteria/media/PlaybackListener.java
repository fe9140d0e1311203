package com.obteria.media;

// Callback for download status reports. Provides the content's id, URL
// type and URL, its download state, progress and byte counts.
abstract class PlaybackListener {
    /**
     * Subclasses must implement this; the class itself adds no other behaviour or defaults.
     */
    abstract void onPlaybackInfo(final String contentId, final int urlType,
            final String url, final String statusMessage, final int downloadState,
            final float percent, final long totalBytes, final long downloadedBytes, final int priority, final int retryLimit);
}
