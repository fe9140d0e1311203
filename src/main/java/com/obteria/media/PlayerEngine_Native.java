/*
 * Wraps one platform MediaPlayer for each start call. setup stores the surface, the callbacks and
 * the token as the URL. start builds a new player, connects its listeners to the callbacks and
 * prepares it asynchronously. The prepared and paused flags are shared between the prepared
 * listener and the control methods, so a pause or play issued before preparation decides whether
 * playback begins. Every control method except stop dereferences the player, so start must run
 * first; stop releases the player and sets it back to null.
 */
package com.obteria.media;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The default engine: plays the session's URL with the platform's android.media.MediaPlayer on the
 * given SurfaceView. The platform player reports no bit rate and no frame counts, so those read 0
 * and an empty map.
 */
public class PlayerEngine_Native extends PlayerEngine {
	public final static String name = "Native";
	public final static String displayName = "Android MediaPlayer";
	private PlayerEngineCallbacks callbacks = null;
	private MediaPlayer player = null;
	private String url = null;
	private SurfaceView surfaceView = null;
	/**
	 * True only between the prepared callback and the next start or stop; getDuration and
	 * setClosedCaptionEnabled ask the player for data only while it is set.
	 */
	private boolean prepared = false;
	// A pause made before the content is prepared holds: the prepared content waits for play.
	private boolean paused = false;
	/**
	 * Holds the last percentage from the buffering listener; each start resets it to 0, and
	 * getBufferStatus returns it.
	 */
	private int bufferPercent = 0;

	public PlayerEngine_Native() {
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public String[] getSharedObjects() {
		return new String[0];
	}

	@Override
	public void setUrl(String newUrl) {
		this.url = newUrl;
	}

	@Override
	public boolean supportsHttps() {
		return true;
	}

	@Override
	public boolean supportsIis() {
		return false;
	}

	@Override
	public boolean supportsHls() {
		return true;
	}

	@Override
	public PlayerEngine setup(String token, VideoView videoView, SurfaceView surfaceView, FrameLayout displayLayout,
			PlayerEngineCallbacks callbacks) {
		this.surfaceView = surfaceView;
		this.callbacks = callbacks;
		// The token becomes the URL that start passes to setDataSource.
		setUrl(token);
		return this;
	}

	@Override
	protected PlayerEngine createEngine(Activity activity, String token, VideoView videoView, SurfaceView surfaceView,
			FrameLayout displayLayout, PlayerEngineCallbacks callbacks) {
		return new PlayerEngine_Native().setup(token, videoView, surfaceView, displayLayout, callbacks);
	}

	/**
	 * Prepares the URL asynchronously; once prepared, playback starts at startTime (in ms) unless it
	 * was paused meanwhile.
	 * A URL the player cannot take is reported as a video error.
	 */
	@Override
	public void start(Activity activity, final int startTime) {
		// Cleared so a restart does not carry over the prepared state, a pause or a buffer level
		// from the previous session.
		this.prepared = false;
		this.paused = false;
		this.bufferPercent = 0;
		this.player = new MediaPlayer();
		this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				// A startTime of 0 plays from the beginning; 5000 seeks to 5 s before playback
				// starts.
				if (startTime > 0) {
					mp.seekTo(startTime);
				}
				// A pause() made while preparing leaves paused true, so the player stays idle and
				// no video-start callback is sent until play or resume.
				if (!paused) {
					mp.start();
					callbacks.onPlayerEngineVideoStart();
				}
			}
		});
		this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				callbacks.onPlayerEngineVideoCompleted();
			}
		});
		this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				callbacks.onPlayerEngineVideoError(what);
				// Returning true marks the error as handled, so the platform player does not also
				// call the completion listener.
				return true;
			}
		});
		this.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				callbacks.onPlayerEngineSeekCompleted(mp.getCurrentPosition());
			}
		});
		this.player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				bufferPercent = percent;
			}
		});
		try {
			if (this.surfaceView != null) {
				this.player.setDisplay(this.surfaceView.getHolder());
			}
			this.player.setDataSource(this.url);
			// Returns at once; the prepared or error listener reports the outcome later.
			this.player.prepareAsync();
		} catch (IOException e) {
			// Only an IOException from these calls becomes an error callback, reported with
			// MEDIA_ERROR_IO.
			callbacks.onPlayerEngineVideoError(MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	@Override
	public void show(boolean show) {
		this.surfaceView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	public void seekTo(int pos) {
		this.player.seekTo(pos);
	}

	@Override
	public void pause() {
		this.paused = true;
		this.player.pause();
	}

	@Override
	public void resume() {
		this.paused = false;
		this.player.start();
	}

	@Override
	public void stop() {
		// A second stop, or one before start, does nothing to the player; prepared is cleared
		// either way.
		if (this.player != null) {
			this.player.stop();
			this.player.release();
			this.player = null;
		}
		this.prepared = false;
	}

	@Override
	public int getCurrentPosition() {
		return this.player.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		// Reports 0 before preparation instead of asking the player.
		return this.prepared ? this.player.getDuration() : 0;
	}

	@Override
	public int getBitRate() {
		return 0;
	}

	@Override
	public int getVideoHeight() {
		return this.player.getVideoHeight();
	}

	@Override
	public int getVideoWidth() {
		return this.player.getVideoWidth();
	}

	@Override
	public Map getDiagnosticInfo() {
		return new HashMap();
	}

	@Override
	public boolean isPlaying() {
		return this.player.isPlaying();
	}

	@Override
	public void play() {
		this.paused = false;
		if (!this.player.isPlaying()) {
			this.player.start();
		}
	}

	/**
	 * Nothing reads content outside the platform player, so there is no read to cancel.
	 */
	@Override
	public void setCancelRead(int NonZero) {
	}

	/**
	 * Places the SurfaceView at the rectangle within its FrameLayout.
	 */
	@Override
	public int setOutputPos(int left, int top, int width, int height) {
		// Sizes are in pixels and the margins place the view. For example, (100, 50, 640, 360)
		// gives a 640 by 360 view that sits 100 px from the left and 50 px from the top. These are
		// FrameLayout params, so the margins take effect in a FrameLayout parent.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		this.surfaceView.setLayoutParams(params);
		return 0;
	}

	@Override
	public int getBufferStatus() {
		return this.bufferPercent;
	}

	/**
	 * Selects or deselects the content's timed-text tracks.
	 */
	@Override
	public void setClosedCaptionEnabled(boolean enabled) {
		// Before preparation the loop sees no tracks and changes nothing.
		MediaPlayer.TrackInfo[] tracks = this.prepared ? this.player.getTrackInfo() : new MediaPlayer.TrackInfo[0];
		for (int i = 0; i < tracks.length; i++) {
			// The array index is the track index that selectTrack and deselectTrack expect.
			if (tracks[i].getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
				if (enabled) {
					this.player.selectTrack(i);
				} else {
					this.player.deselectTrack(i);
				}
			}
		}
	}
}
