/*
 * Adapts a NexPlayer instance to the app's PlayerEngine interface, attaching it to a SurfaceView
 * or to a GLRenderer view inside a container, with a caption overlay on top. The Activity
 * constructor picks a surface pixel format and render mode and initializes the player. setup
 * registers the surface callbacks, adds the views and optionally sets up DRM managers. The surface
 * callbacks then open the content; the player's async command completions start playback, chain
 * queued seeks and forward events through PlayerEngineCallbacks. Video render callbacks wait for a
 * surface or GL size, then post an aspect-fitting output rectangle to the main handler, and stop
 * polls the player state until it has closed before removing the added views.
 */
package com.obteria.media;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelvelia.nexplayerengine.GLRenderer;
import com.pelvelia.nexplayerengine.NexCaptionRenderer;
import com.pelvelia.nexplayerengine.NexClosedCaption;
import com.pelvelia.nexplayerengine.NexContentInformation;
import com.pelvelia.nexplayerengine.NexID3TagInformation;
import com.pelvelia.nexplayerengine.NexID3TagPicture;
import com.pelvelia.nexplayerengine.NexID3TagText;
import com.pelvelia.nexplayerengine.NexPictureTimingInfo;
import com.pelvelia.nexplayerengine.NexPlayer;
import com.pelvelia.nexplayerengine.NexStreamInformation;
import com.pelvelia.nexplayerengine.NexTrackInformation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements three listener interfaces: SurfaceHolder.Callback for surface lifecycle,
 * GLRenderer.IListener for GL surface size, and NexPlayer.IListener for player events. UI work
 * triggered by player events is posted to m_handler rather than done in the callback.
 * surfaceReady, closing and glSizeKnown are volatile because wait loops poll them while other
 * callbacks set them.
 */
public class PlayerEngine_External02 extends PlayerEngine implements SurfaceHolder.Callback, GLRenderer.IListener, NexPlayer.IListener {
	public final static String name = "External02";
	public final static String displayName = "Pelvelia";
	private final static String shellTag = "NEXPLAYER-SHELL";
	private PlayerEngineCallbacks callbacks = null;
	private NexPlayer player = null;
	private Uri uri = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Set by surfaceCreated and onGLChangeSurfaceSize. surfaceDestroyed clears it except in render
	 * mode 16. onVideoRenderCreate polls it before attaching the display.
	 */
	private volatile boolean surfaceReady = false;
	private boolean keepAspectRatio = false;
	
	// shell status variables

    public int m_playingTime = 0;
    /**
     * Refreshed from the player's content info by printContentInformation, which getDuration and
     * getBitRate call every time.
     */
    public int m_contentDuration = 0;
    public int m_currentBitRate = 0;
    public int m_bufferedTime = 0;
    
	/**
	 * True while stop or the error task closes the player. It releases the wait loops in
	 * onVideoRenderCreate and makes that method skip output setup.
	 */
	private volatile boolean closing = false;
	/**
	 * Set only when open returns 0 in surfaceChanged. stop's close loop calls close while it is
	 * still true.
	 */
	private boolean opened = false;
	/**
	 * Set at end of content so later surfaceChanged calls do not reopen the finished content.
	 * start and the error task clear it.
	 */
	private boolean ended = false;
	private FrameLayout container = null;
	/**
	 * pixelFormat is the display's format as read at construction; surfaceFormat is derived from
	 * it and is what the holder is set to.
	 */
	private int pixelFormat = 0;
	private int surfaceFormat = 0;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	private int videoWidth = 0;
	private int videoHeight = 0;
	/**
	 * Passed to init and to GLRenderer. It is 1 for a 32-bit surface and 4 for RGB_565, and always
	 * 4 on the GL path.
	 */
	private int rendererMode = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int orientation = 0;
	private int viewWidth = 0;
	private int viewHeight = 0;
	/**
	 * Makes the output-positioning task post once per content. stop resets it so the next content
	 * is fitted again.
	 */
	private boolean renderStarted = false;
	/**
	 * True between onVideoRenderCreate finishing and onVideoRenderDelete. It lets surfaceCreated
	 * reattach the display to a recreated surface.
	 */
	private boolean videoRenderReady = false;
	private boolean useRenderOption = false;
	private boolean debugStatusEnabled = false;
	/**
	 * Starts at -1, so the first bitrate status report always counts as a change. setup resets it
	 * for each new content.
	 */
	private int lastBitRate = -1;
	/**
	 * Static, so enableIntegratedDrm affects every instance, including engines that are already
	 * set up.
	 */
	private static boolean integratedDrm = false;
	/**
	 * Used to start playback when the async open completes. seekTo also overwrites it, so an open
	 * that finishes after a seek starts at the seek target.
	 */
	private int startPosition = 0;
	private NexContentInformation contentInfo = null;
	
	/**
	 * Created when the class loads, so it binds to the looper of the loading thread. Every posted
	 * Runnable in this class runs there.
	 */
	public final static Handler m_handler = new Handler();
	
	AlertDialog errorDialog;
	
	static final int modeOne = 1;
	static final int modeTwo = 2;
	
	// For render mode 16
	private Bitmap frameBitmap = null;
	private Paint blackPaint = null;
	private Paint bitmapPaint = null;
	private int blankFrames = 0;
	
	/**
	 * Chosen first from the OS release string. After init it is replaced by whether the player
	 * actually reports render mode 32.
	 */
	private GLRenderer glRenderer = null;
	private boolean useGl = false;
	private Activity activity = null;
	private GLRenderer.IListener glListener = null;
	/**
	 * Last time reported by onTime. getCurrentPosition returns it without querying the player.
	 */
	private int position = 0;
	/**
	 * Guards adding the GL view and the caption renderer to the container once between a setup and
	 * the following stop.
	 */
	private boolean viewAdded = false;
	/**
	 * Tracks registration on surfaceHolder so that setup and stop each remove the callback only
	 * when it is actually registered.
	 */
	private boolean callbackRegistered = false;
	/**
	 * Set by onGLChangeSurfaceSize. In render mode 32, onVideoRenderCreate waits on it so
	 * positioning uses a real surface size.
	 */
	private volatile boolean glSizeKnown = false;
	private String osRelease = null;
	private int trackIndex = -1;
	private int streamIndex = -1;
	/**
	 * outputWidth, outputHeight, outputX and outputY record the last rectangle computed by the
	 * positioning task posted from onVideoRenderCreate.
	 */
	private int outputWidth = 0;
	private int outputHeight = 0;
	private int outputX = 0;
	private int outputY = 0;
	private TextView statusView = null;
	private HLSTsDRMManager hlsDrmManager = null;
	private SmoothStreamDRMManager smoothDrmManager = null;
	private boolean downloadRequested = false;
	private boolean downloadOpened = false;
	private int downloadId = 0;
	private int downloadEventState = 0;
	/**
	 * Download states written by the downloader callbacks: 1 once the download begins, 2 on a
	 * command failure, 3 when the player reports the content as already downloaded, and 0 after a
	 * downloader error.
	 */
	private int downloadState = 0;
	private long downloadedBytes = 0L;
	private long totalBytes = 0L;
	private boolean downloadFailed = false;
	/**
	 * Holds the first timed-metadata object received. Later callbacks copy their non-null fields
	 * into it.
	 */
	private NexID3TagInformation id3Info = null;
	
	@Override
	public void setUrl(String url) {
		// Uri.parse does not validate the string, so a malformed URL only shows up later, when the
		// content is opened.
		this.uri = Uri.parse(url);
		
        try {
            this.uri.getScheme(); 
        } catch (Exception ex) {
        }
	}
	
	public String getUrl() {
		// uri is null until setUrl runs, which setup does, so calling this before setup throws.
		return this.uri.toString();
	}
	
	@Override
	public String[] getSharedObjects() {
		// A fixed list of the native libraries this engine relies on; it does not vary with device
		// or CPU.
		return new String[] {
				"nexcal_aac_armv5",
				"nexcal_aac_armv6",
				"nexcal_aac_armv7",
				"nexcal_h264_armv5",
				"nexcal_h264_armv6",
				"nexcal_h264_armv7",
				"nexplayerengine"
		};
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
	public void show(boolean show) {
		// GONE rather than INVISIBLE, so both views give up their layout space while hidden.
		this.container.setVisibility(show ? View.VISIBLE : View.GONE);
		this.surfaceView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	@Override
	protected PlayerEngine createEngine(
			Activity activity,
			String url,
			VideoView videoView,
			SurfaceView surfaceView,
			FrameLayout container,
			PlayerEngineCallbacks callbacks) {

		// Returns a new, fully set-up engine built through the Activity constructor; the instance
		// this is called on stays unconfigured.
		return new PlayerEngine_External02(activity).setup(url, videoView, surfaceView, container, callbacks);
	}
	
	/**
	 * An instance made here has no player, activity or caption renderer. Only methods that touch
	 * no instance state, such as createEngine and the name getters, work on it.
	 */
	public PlayerEngine_External02() {		
	}

	// Not public: the engine lookup instantiates the one public, no-argument constructor.
	PlayerEngine_External02(Activity activity) {
		super();
        this.activity = activity;
        
        // Display size, orientation and pixel format are read once here, so later rotation or
        // display changes are not reflected in these fields.
        Display display = ((WindowManager)this.activity.getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.displayWidth = display.getWidth();
		this.displayHeight = display.getHeight();
		this.orientation = display.getOrientation();
		this.pixelFormat = display.getPixelFormat(); 
		
		// 32-bit display formats (5 is a 32-bit format without a public constant)
		if (this.pixelFormat == PixelFormat.RGBA_8888 ||
			this.pixelFormat == PixelFormat.RGBX_8888 || 
			this.pixelFormat == PixelFormat.RGB_888 || 
			this.pixelFormat == 5) {
			this.surfaceFormat = PixelFormat.RGBA_8888;
		} else {
			this.surfaceFormat = PixelFormat.RGB_565;
		}
        
        // One device model always gets a 16-bit surface, whatever its display format reports.
        if (android.os.Build.MODEL.equals("Milestone")) {
        	this.surfaceFormat = PixelFormat.RGB_565;
        }
        
		// NexPlayer//
		this.player = new NexPlayer();
		// Render mode follows the surface depth: 1 for RGBA_8888, 4 for RGB_565.
		if (this.surfaceFormat == PixelFormat.RGBA_8888) {
			this.rendererMode = 1;
		} else {
			this.rendererMode = 4;
		}
		
		this.osRelease = Build.VERSION.RELEASE;
		// Matches release strings by prefix: "4.1.2" or "2.3.6" selects GL, while "2.2" does not,
		// and neither does any release outside the 2.3, 3.x and 4.x prefixes.
		if (osRelease.startsWith("3.") || osRelease.startsWith("4.") || osRelease.startsWith("2.3")) {
			this.useGl = true;
		}
		
        if (this.useGl) {
        	// The GL path overrides the pixel-format choice above, forcing mode 4 and RGB_565.
        	this.rendererMode = 4;
        	this.surfaceFormat = PixelFormat.RGB_565;

    		// The GL branch passes "OPENGL" where the other branch passes the device model; the
    		// rest of the arguments are identical.
    		boolean init = this.player.init(this.activity, Build.MODEL, "OPENGL", -1, this.rendererMode);
    		if (!init) return; // IMPORTANT! Return immediately if initialization failed.
        } else {
        	boolean init = this.player.init(this.activity, Build.MODEL, Build.MODEL, -1, this.rendererMode);
    		if (!init) return; // IMPORTANT! Return immediately if initialization failed.
        }
		
		// render mode 32 is the OpenGL renderer
		this.useGl = (this.player.GetRenderMode() == 32);
		
		// The tuning properties and the listener are set only after a successful init.
		this.player.setProperty(NexPlayer.NexProperty.PREFER_BANDWIDTH, 100);
		this.player.setProperty(NexPlayer.NexProperty.PREFER_AV, 1);
		this.player.setListener(this);
		
		this.player.setProperty(NexPlayer.NexProperty.USERAGENT_STRING, "NexPlayer 5.x");

		// Created once per engine and reused across setup and stop cycles; stop and
		// setClosedCaptionEnabled only detach and reattach it.
		this.captionRenderer = new NexCaptionRenderer(this.activity, 10, 10);
		
	}
	
	/**
	 * Can be called again on the same engine. It resets position, duration and bitrate tracking,
	 * adopts the given views and re-adds any views that stop removed.
	 */
	@Override
	public PlayerEngine setup(
			String url,
			VideoView videoView,
			SurfaceView surfaceView,
			FrameLayout container,
			PlayerEngineCallbacks callbacks) {
		
		
		this.container = container;
		this.callbacks = callbacks;
		this.position = 0;
		this.m_contentDuration = 0;
		this.lastBitRate = -1;
		
		// Either branch ends with the argument stored, so each setup adopts the passed
		// SurfaceView.
		if( this.surfaceView == null ) {
			
			this.surfaceView = surfaceView;
		}
		else if( this.surfaceView != surfaceView ) {
			
			this.surfaceView = surfaceView;
		}
		
		if( this.surfaceHolder == null ) {
			
			this.surfaceHolder = this.surfaceView.getHolder();
		}
		else if( this.surfaceHolder != this.surfaceView.getHolder() ) {
			
			if( this.surfaceHolder != null ) {
				
				this.surfaceHolder.removeCallback(this);
				this.callbackRegistered = false;
			}
			
			this.surfaceHolder = this.surfaceView.getHolder();
		}
		
		// The type and format are applied only when registering, so a holder that is already
		// registered keeps its earlier format.
		if( this.surfaceHolder != null && this.callbackRegistered == false ) {

			this.surfaceHolder.addCallback(this);
			this.callbackRegistered = true;
			this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			this.surfaceHolder.setFormat(this.surfaceFormat);
		}
		
		// Forced true on every setup. It affects the posted positioning task,
		// onGLChangeSurfaceSize and bitmap-mode drawing.
		this.keepAspectRatio = true;
		
		this.setUrl(url);

		// The surface stays hidden until an open completes; onAsyncCmdComplete then shows it,
		// except in GL mode.
		this.surfaceView.setVisibility(View.INVISIBLE);
		
		if( this.viewAdded == false ) {

			// The GL renderer is created lazily with this engine as its size listener. It is kept
			// until stop drops it.
			if (this.useGl) {
				if (this.glRenderer == null) {
					this.glListener = this;
					this.glRenderer = new GLRenderer(this.activity, this.player, this.glListener, this.rendererMode);
				}
				
				this.container.addView(this.glRenderer);
			}
			
			this.viewAdded = true;
		}
		
		// The inherited hlsMode selects the manager: 0 sets up the HLS TS manager and registers
		// remote file IO, 1 sets up the smooth-streaming manager, and any other value sets up
		// neither.
		if( integratedDrmEnabled() ) {
			
			String libPath = "/data/data/com.pelvelia.nexplayersample/lib/libnexplayerengine.so";
			
			if (this.hlsMode == 0) {
				
				// Initialize HLS DRM manager
				this.hlsDrmManager = new HLSTsDRMManager();
				int initStatus = HLSTsDRMManager.initHlsDrmManager(libPath, url);
				if (initStatus != 0) {
					
				}
				
				int regStatus = HLSTsDRMManager.registerRemoteFileIO(libPath, url);
				if (regStatus != 0) {
					
				}
			}
			else if (this.hlsMode == 1) {
				
				this.smoothDrmManager = new SmoothStreamDRMManager();
				if (SmoothStreamDRMManager.initSmoothStreamDrmManager(libPath, url) != 0) {
					
				}
			}
		}
		
		// A repeated setup leaves the caption renderer where it already is.
		if( this.viewAdded == true && this.captionRenderer.getParent() == null ) {

			// Add Closed caption 
			this.container.addView(this.captionRenderer,
        			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
			// The CEA-608 caption type is set each time the renderer is attached here.
			this.player.setProperty(NexPlayer.NexProperty.SET_CEA608_TYPE, 1);
			
		}
		
		// Returns this so createEngine can chain construction and setup.
		return this;
	}

	@Override
	public void stop() {
		
		// Unregistering first stops surface callbacks during teardown from reaching
		// surfaceChanged, which could otherwise reopen the content.
		if( this.callbackRegistered == true ) {
			
			this.callbackRegistered = false;
			this.surfaceHolder.removeCallback( this );
		}
		
		if( this.player != null ) {
			
			try { 
				
				if( this.player.isInitialized() == true ) {
					
					int state = this.player.getState();
					
					// In states 3 or 4 the player is stopped before closing. Captions are blanked
					// and detached first, but only when enabled.
					if (state == 3 || state == 4) {
						
						if( this.closedCaptionEnabled == true ) {
							
							try {
								
								this.captionRenderer.makeBlankData();
								this.captionRenderer.invalidate();

								this.container.removeView( this.captionRenderer );
							}
							catch( NullPointerException exception ) {
							
							}
						}
						
						this.player.stop();
						this.opened = false;
					}
					
					// closing releases any onVideoRenderCreate wait loop and stops it from posting
					// output setup while the player shuts down.
					this.closing = true;
					boolean closeRequested = false;
					
					// Close the player and wait until it reaches state 1 (or 0)
					while (true) {
						
						// close is issued at most once: the first call sets closeRequested, and
						// opened is cleared after each poll. Later passes only sleep 100 ms and
						// re-read the state. For example, state 2 gives one close, then a poll
						// reading 1 ends the loop.
						if( state == 1 && this.opened == false ) {
							
							break;
						}
						else if( ( closeRequested == false && state == 2 ) || this.opened == true ) {

							closeRequested = true;
							this.player.close();
						}
						else if( state == 0 ){
							
							break;
						}
						
						Thread.sleep( 100 );
						
						state = this.player.getState();
						this.opened = false;
					}
					
					this.closing = false;
				}
			}
			catch( InterruptedException exception ) {
			
			}
		}

		// DRM managers are released only while integrated DRM is still enabled; each static uninit
		// call runs only if its manager was created.
		if( integratedDrmEnabled() ) {
			
			if( this.hlsDrmManager != null ) {
				
				HLSTsDRMManager.uninitHlsDrmManager();
				this.hlsDrmManager = null;
			}
			
			if( this.smoothDrmManager != null ) {
				
				SmoothStreamDRMManager.uninitSmoothStreamDrmManager();
				this.smoothDrmManager = null;
			}							
		}		
		
		if( this.container != null && this.viewAdded == true ) {

			this.viewAdded = false;

			// Only the GL view and the caption renderer go; the app's SurfaceView stays.
			if( this.glRenderer != null ) {
				this.container.removeView( this.glRenderer );
			}
			this.container.removeView( this.captionRenderer );
		}
		
		// The next content is fitted to the view again once it renders.
		this.renderStarted = false;
		
		// Dropping the renderer makes the next setup build a fresh GL view, since the old one has
		// been removed from the container.
		if( this.glRenderer != null ) {
			
			this.glRenderer = null;
		}
	}	
	
	@Override
	public void start(Activity activity, int startPosition) {
		// The activity is replaced so later content-resolver queries use the caller's current one.
		// Clearing ended lets surfaceChanged open content again.
		this.activity = activity;
		
		this.ended = false;
		this.startPosition = startPosition;
		this.player.start(startPosition);
	}

	/**
	 * Only one seek is in flight at a time; later targets overwrite pendingSeek. For example,
	 * seeking to 10 s starts at once; 20 s and then 30 s arriving before it completes leave 30 s
	 * queued, and 20 s is never issued.
	 */
	private int pendingSeek = -1;
	private boolean seekPending = false;
	@Override
	public void seekTo(int progress) {
		
		// Updated before the lock so that an open completing later starts at the seek target.
		this.startPosition = progress;
		
		// Uses the same monitor as the seek-completion case in onAsyncCmdComplete, so queueing and
		// draining cannot interleave.
		synchronized (this) {
			if (this.seekPending) {
				this.pendingSeek = progress;
			} else {
				this.pendingSeek = -1;
				this.seekPending = true;
				player.seek(progress);
			}
		}
		
		
	}

	@Override
	public void resume() {
		this.player.resume();
	}

	@Override
	public void pause() {
		this.player.pause();
	}
	
	@Override
	public int getCurrentPosition() {
		return this.position;
	}
	
	@Override
	public int getDuration() {
		// Each call re-reads the content info, so the duration is current, but it depends on the
		// player having content info.
		printContentInformation();
		
		return this.m_contentDuration;
	}
	
	@Override
	public int getBitRate() {
		printContentInformation();
		return this.m_currentBitRate;
	}
	
	/**
	 * Returns a bandwidth in units of 1024, or 0 when there is no info, no valid current stream or
	 * no matching track. A trackID of -1 means the stream's current track.
	 */
	private int computeBitRate(NexContentInformation contentInformation, int trackID) {
		
		int bandwidth = 0;
		
		if( contentInformation != null && this.urlType != ActiveCloakUrlType.ENVELOPE.getValue() ) {
			
			NexStreamInformation streamInformation = null;

			// The stream index is bounds-checked against mStreamNum and used directly as the array
			// index. The current video stream wins over audio, and audio over text.
			if( contentInformation.mCurrVideoStreamID >= 0 && contentInformation.mCurrVideoStreamID < contentInformation.mStreamNum ) {
				
			    streamInformation = contentInformation.mArrStreamInformation[contentInformation.mCurrVideoStreamID];
			}
			else if( contentInformation.mCurrAudioStreamID >= 0 && contentInformation.mCurrAudioStreamID < contentInformation.mStreamNum ) {
				
				streamInformation = contentInformation.mArrStreamInformation[contentInformation.mCurrAudioStreamID];
			}
			else if( contentInformation.mCurrTextStreamID >= 0 && contentInformation.mCurrTextStreamID < contentInformation.mStreamNum ) {
				
				streamInformation = contentInformation.mArrStreamInformation[contentInformation.mCurrTextStreamID];
			}
			
			if( streamInformation != null ) {
				
				int id = trackID;
				
				if( id == -1 ) {
					
					id = streamInformation.mCurrTrackID;
				}
				
				for( NexTrackInformation trackInformation : streamInformation.mArrTrackInformation ) {
					
					if( id == trackInformation.mTrackID ) {
						
						// For example, an mBandWidth of 2,048,000 gives 2,000.
						bandwidth = trackInformation.mBandWidth / 1024;
						break;
					}
				}
			}
		}
		else if( contentInformation != null ) {
			
			// For envelope URLs the stream tables are skipped and the content's video bitrate is used
			// instead.
			bandwidth = contentInformation.mVideoBitRate / 1024;
		}
		
		return bandwidth;
	}
	
	/**
	 * Records the new size, then opens the content when the player is in state 0, 1 or 2 and the
	 * content has not ended. Both the GL and non-GL paths rely on this callback to trigger the
	 * open.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		this.viewWidth = this.surfaceWidth;
		this.viewHeight = this.surfaceHeight;
		
		int state = this.player != null ? this.player.getState() : 0;
		
		if (this.uri != null && this.player != null && !this.ended && (state == 1 || state == 2 || state == 0)) {
			// If the URI resolves through a content provider, its _data column supplies a file
			// path; otherwise the decoded URI string is used as-is.
			String[] projection = {"_id", "_data", "_size"};
			Cursor cursor = this.activity.getContentResolver().query(this.uri, projection, null, null, null);
			
			String path;
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndex("_data"));
				cursor.close();
			} else {
				path = Uri.decode(this.uri.toString());
			}
			
			String scheme = this.uri.getScheme() != null ? this.uri.getScheme() : "";
			// rtsp, http and https open with the network type flag 1; every other scheme, or none (a
			// plain file path), opens with 0.
			if (!scheme.equalsIgnoreCase("rtsp") && !scheme.equalsIgnoreCase("https") && !scheme.equalsIgnoreCase("http")) {
				// Local content: strip the "file://" prefix
				if (scheme.equalsIgnoreCase("file")) {
					path = path.substring(7, path.length());
				}
				// A local open with network flag 0. opened is set only on a return of 0, which is
				// what stop's close loop checks.
				if (this.player.open(path, null, null, 0, 0, 0) == 0) {
					this.opened = true;
				}
			} else if (this.player != null && this.player.open(path, null, null, 1, 0, 0) == 0) {
				this.opened = true;
			}
		}
		
		// On 2.3 and 3.x in GL mode the SurfaceView is hidden again, since the GL view does the
		// rendering.
		if ((this.osRelease.startsWith("3.") || this.osRelease.startsWith("2.3")) && this.player.GetRenderMode() == 32) {
			this.surfaceView.setVisibility(View.INVISIBLE);
		}
	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		// In render mode 16 the surface stays marked ready, so a later onVideoRenderCreate does
		// not wait for it.
		if (this.player.GetRenderMode() != 16) {
			this.surfaceReady = false;
		}
	}
	
	/**
	 * Marks the surface usable and adopts a different holder along with its frame size. If a video
	 * renderer already exists outside bitmap and GL modes, the display is reattached, because the
	 * earlier surface is gone.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		this.surfaceReady = true;
		
		if (holder != null && holder != this.surfaceHolder) {
			this.surfaceHolder = holder;
			Rect frame = holder.getSurfaceFrame();
			this.viewWidth = frame.width();
			this.viewHeight = frame.height();
		}
		
		if (this.videoRenderReady && this.player.GetRenderMode() != 16 && this.player.GetRenderMode() != 32) {
			this.player.setDisplay(this.surfaceHolder, 0);
		}
	}
	
	/**
	 * Stops the player, notifies the caller, then marks the content ended so the next surface
	 * change does not reopen it.
	 */
	public void onEndOfContent(NexPlayer mp) {
		this.player.stop();

		if( this.callbacks != null ) {

			this.callbacks.onPlayerEngineVideoCompleted();
		}

		this.ended = true;
	}

	public void onStartVideoTask(NexPlayer mp) {
		if( this.callbacks != null ) {
	
			this.callbacks.onPlayerEngineVideoStart();
		}
	}

	public void onStartAudioTask(NexPlayer mp) {
		
	}

	public void onReadySurface(NexPlayer mp) {
		
	}

	public void onTime(NexPlayer mp, int time) {
		this.position = time;
	}

	/**
	 * A null error code is reported as 0. The caller is notified before cleanup, and the cleanup
	 * is posted to the handler.
	 */
	public void onError(NexPlayer mp, NexPlayer.NexErrorCode nError) {
    	
    	if (this.callbacks != null) {
    		
    		int error = 0;
    		if (nError != null) {
    			error = nError.getIntegerCode();
    		}
    		
    		this.callbacks.onPlayerEngineVideoError(error);
    	}
    	
 		// Stop or close the player after any error
 		m_handler.post(new Runnable() {
 			@Override
 			public void run() {
 				
 				if(player != null) {
 					
 					int state = player.getState();
 	            	// Stops from states 3 or 4. Otherwise it closes and resets the open and ended
 	            	// flags, with closing set around the close so render waits give up.
 	            	if (state == 3 || state == 4) {
 	            		player.stop();
 	            	}
 	            	else {	            	
 	            		closing = true;
 	            		player.close();
 	            		closing = false;
 	            		opened = false;
 	            		
 	            		ended = false;
 	            	}
 				}
 			}
 		});
	}

	public void onStateChanged(NexPlayer mp, int oldState, int newState) {
		
	}

	public void onSignalStatusChanged(NexPlayer mp, int nSignal, int nPercent) {
		
	}
	
	public void onRecordingErr(NexPlayer mp, int dwErrMsg) {
		
	}
	
	public void onRecording(NexPlayer mp, int nTextType, int dwParam) {
		
	}
	
	public void onRecordingEnd(NexPlayer mp, int reason) {
		
	}		

	public void onTimeshiftErr(NexPlayer mp, int dwErrMsg){
		
	}
	
	public void onTimeshift(NexPlayer mp, int nTextType, int dwParam) {
		
	}	
	
	public void onAudioRenderCreate(NexPlayer mp, int nChannels, int nSamplingRate) {
		
	}
	
	public void onAudioRenderDelete(NexPlayer mp) {
		
	}
	
	/**
	 * Records the video size, then waits in 10 ms steps until the surface (modes other than 16 and
	 * 32) or the GL size (mode 32) is ready, or until closing is set.
	 */
	public void onVideoRenderCreate(NexPlayer mp, int nWidth, int nHeight, Object data) {
		
		int renderMode = this.player.GetRenderMode();
		this.videoWidth = nWidth;
		this.videoHeight = nHeight;
		
        if (renderMode != 16 && renderMode != 32) {
	        try {
	        	while (!this.closing && !this.surfaceReady) {
	        		Thread.sleep(10);
	        	}
        		this.player.setDisplay(this.surfaceHolder, 0);
			} catch (InterruptedException e) {
			}
        }
		
        if (renderMode == 32) {
        	try {
	        	while (!this.closing && !this.glSizeKnown) {
	        		Thread.sleep(10);
	        	}
			} catch (InterruptedException e) {
			}
        }
        
		if (!this.closing) {
			// IMPORTANT: Set the output positioning on the current render engine
			if (this.renderStarted == false) {
				
				this.renderStarted = true;
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						
						int renderMode = player.GetRenderMode();
						// Aspect fit example: a 1280x720 surface and 640x480 video give a ratio of
						// 1.333 and a height of 960, which exceeds 720. The result is 960x720 at
						// left 160, top 0.
						float fvideoRatio = (float)videoWidth / (float)videoHeight;
						
						int top = (surfaceHeight - videoHeight) / 2;
						int left = (surfaceWidth - videoWidth) / 2;
						int outputWidth = videoWidth;
						int outputHeight = videoHeight;
						
						if (keepAspectRatio == true) {
							
							outputWidth = surfaceWidth;
							outputHeight = (int)(surfaceWidth / fvideoRatio); 
							if (outputHeight > surfaceHeight) {
								outputHeight = surfaceHeight;
								outputWidth = (int) (surfaceHeight * fvideoRatio);
							} 
							
							top = (surfaceHeight - outputHeight) / 2;
							left = (surfaceWidth - outputWidth) / 2;
						}
						
						// Bitmap mode 16 sets no output rectangle, because onVideoRenderRender
						// scales the bitmap onto the canvas itself.
						if (renderMode != 16) {
							player.setOutputPos(left, top, outputWidth, outputHeight);
							if (closedCaptionEnabled) {
								captionRenderer.setRenderArea(left, top, outputWidth, outputHeight);
							}
						}
						
				    	PlayerEngine_External02.this.outputWidth = outputWidth;
				    	PlayerEngine_External02.this.outputHeight = outputHeight;
				    	outputX = left;
				    	outputY = top;
					}
				});
			}
			
			// Mode 2 gets render option 1 or 0 from useRenderOption. Mode 16 allocates a frame
			// bitmap matching the surface depth, hands it to the player and blanks the surface.
			if (renderMode == 2) {
				if (this.useRenderOption == true) {
					this.player.setRenderOption(1);
				} else {
					this.player.setRenderOption(0);
				}
				
			} else if (renderMode == 16) {
				if (this.surfaceFormat == PixelFormat.RGBA_8888) {
					this.frameBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
				}
				else {
					this.frameBitmap = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.RGB_565);
				}
				this.bitmapPaint = new Paint();
				
				this.player.SetBitmap(this.frameBitmap);
				
				this.drawBlankFrame();
			}
			
			// Set only when not closing, so surfaceCreated reattaches the display only for a
			// renderer that finished setup.
			this.videoRenderReady = true;
		}
		
	}
	
	public void onVideoRenderDelete(NexPlayer mp) {
		this.videoRenderReady = false;
	}
	
	public void onVideoRenderCapture(NexPlayer mp, int width, int height, int nRotation, Object data) {
		
	}
	
	/**
	 * GL mode just requests a redraw. Bitmap mode locks the holder's canvas, clears it to black
	 * and draws the frame. A null canvas, such as when no surface exists, skips the frame.
	 */
	public void onVideoRenderRender(NexPlayer mp) {
		
		// Send request to render the current frame
        if (this.useGl) {
        	if (this.glRenderer != null) {
	       		this.glRenderer.requestRender();        		
        	}
        } 
        
		if (this.frameBitmap != null) {
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				if (this.blankFrames > 0) {
					--this.blankFrames;
					this.blackPaint.setColor(Color.BLACK);
					canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), this.blackPaint);						
				}
				Rect sourceRect = new Rect(0, 0, this.frameBitmap.getWidth(), this.frameBitmap.getHeight());
				canvas.drawColor(Color.BLACK);
				
				Rect destRect = null;
				// With keepAspectRatio false the frame is centred at its own pixel size; for
				// example, 320x240 on an 800x480 canvas lands at left 240, top 120. With true it
				// fills the whole canvas.
				if (keepAspectRatio == false) {
					int top = (canvas.getHeight() - this.frameBitmap.getHeight()) / 2;
					int left = (canvas.getWidth() - this.frameBitmap.getWidth()) / 2;
					
					destRect = new Rect(left, top, left + this.frameBitmap.getWidth(), top + this.frameBitmap.getHeight());
				} else {
					destRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				}
				
				canvas.drawBitmap(this.frameBitmap, sourceRect, destRect, this.bitmapPaint);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
	 	}        
        
	}

	public void onTextRenderInit(NexPlayer mp, int idx) {
		
	}

	public void onTextRenderRender(NexPlayer mp, int idx, final NexClosedCaption caption) {
		
		int textType = caption.getTextType();
		// Only text types 20, 21 and 17 are drawn, and only while captions are enabled. The
		// renderer is updated on the handler thread.
		if (textType == 20 || textType == 21 || textType == 17) {
			if (this.closedCaptionEnabled) {
				m_handler.post(new Runnable() {
					@Override
					public void run() {
						captionRenderer.SetData(caption);
						captionRenderer.invalidate();
					}
				});
			}
		}

	}

	/**
	 * Commands 1 and 2 that succeed show the surface outside GL mode, start playback at
	 * startPosition and refresh duration and bitrate. Failures go to onError. In both cases a task
	 * reads the content info.
	 */
	public void onAsyncCmdComplete(NexPlayer mp, int nCmd, int nErrorCode, int param1, int param2) {
		switch (nCmd) {

			case 1:
			case 2:
				if (nErrorCode == 0) {
					this.player.getContentInfoInt(1);
					
					try {
						m_handler.post(new Runnable() {
							@Override
							public void run() {
								if (player.GetRenderMode() == 32) {
									surfaceView.setVisibility(View.INVISIBLE);
								} else {
									surfaceView.setVisibility(View.VISIBLE);
								}
							}
						});
						
					} catch(Exception e) {
						e.printStackTrace();
					}
	
					this.player.start(this.startPosition);
					
					printContentInformation();
					
				} else {
					onError(mp, NexPlayer.NexErrorCode.fromIntegerValue(nErrorCode));
				}
				
        		m_handler.post(new Runnable() {
        			@Override
        			public void run() {
						if(player != null) {
							
							contentInfo = player.getContentInfo();
							
							try{
								// ID3 text is decoded as EUC-KR for media type 1. Throwable is
								// caught so a missing tag, which makes getTextData fail, does not
								// escape the handler task.
								if( contentInfo.mID3Tag != null && contentInfo.mMediaType == 1 ) {
									
									String artist = "";
									String title = "";
									String album = "";
										
									NexID3TagText tText = contentInfo.mID3Tag.getArtist();
									artist += new String( tText.getTextData(), 0, tText.getTextData().length, "EUC-KR" ) + "\n";
									
									tText = contentInfo.mID3Tag.getTitle();
									title += new String( tText.getTextData(), 0, tText.getTextData().length, "EUC-KR" ) + "\n";
									
									tText = contentInfo.mID3Tag.getAlbum();
									album += new String( tText.getTextData(), 0, tText.getTextData().length, "EUC-KR" ) + "\n";
								}
								
								if( contentInfo.mID3Tag != null && contentInfo.mID3Tag.getPicture() != null ) {
									
								}
							
							}catch( Throwable e ) {
								e.printStackTrace();
							}
						}
        			}
        		});
				
				break;
				
			// Commands 5 and 6 matter here only when they fail, in which case they are routed to
			// onError.
			case 5:
			case 6:
				if (nErrorCode != 0) {
					onError(mp, NexPlayer.NexErrorCode.fromIntegerValue(nErrorCode));
				}
				break;
				
			case 8:
				this.drawBlankFrame();
				break;
				
			// Seek completion clears seekPending and issues any queued target. The seek-completed
			// callback fires only when nothing is queued, so callers see one completion per burst
			// of seeks, with the position that the player reports in param1.
			case 11:
				synchronized(this) {
					this.seekPending = false;
					if( this.pendingSeek != -1 ) {
						
						this.player.seek(this.pendingSeek);
						this.seekPending = true;
						this.pendingSeek = -1;
					}
					else{
						if( this.callbacks != null ) {
							this.callbacks.onPlayerEngineSeekCompleted(param1);
						}
					}
				}
				
				break;

			// 33 pauses the timer; 34 resumes; 37 and 38 resume the timer and then playback.
			case 33:
				this.player.timePause();
				break;
				
			case 34: {
				this.player.resume();
			}				
			break;
			case 37:
				
				this.player.timeResume();
				this.player.resume();				
				break;	

			case 38:
				this.player.timeResume();
				this.player.resume();
				break;	
				
			default:
				break;
		}
	}
	
	public void onRTSPCommandTimeOut(NexPlayer mp) {
		// The timeout callbacks stop the player only in state 3; in any other state they do
		// nothing.
		if (mp.getState() == 3) {
			mp.stop();
		}
	}
	
	public void onPauseSupervisionTimeOut(NexPlayer mp) {
		if (mp.getState() == 3) {
			mp.stop();
		}
		
	}
	public void onDataInactivityTimeOut(NexPlayer mp) {
		if (mp.getState() == 3) {
			mp.stop();
		}
		
	}
	
	public void onBufferingBegin(NexPlayer mp) {
		
	}
	
	public void onBufferingEnd(NexPlayer mp) {
		
	}
	
	public void onBuffering(NexPlayer mp, int nPercent) {
		
	}
	
	public void onStatusReport(NexPlayer mp, int property, int value) {
		// Property 9 builds a stream, attribute and track dump only when debugStatusEnabled is
		// set; stream names and values go through decodeTagText.
		if (property == 9) {
			if (this.debugStatusEnabled) {
					
				final NexContentInformation info = mp.getContentInfo();
				
				String baseInfo = "";
				baseInfo += "  [Video]  Codec:" + info.mVideoCodec + "   W:" + info.mVideoWidth + "   H:" + info.mVideoHeight + "\n";
				baseInfo += "  [Audio]  Codec:" + info.mAudioCodec + "   SR:" + info.mAudioSamplingRate + "   CN:" + info.mAudioNumOfChannel + "\n";
				baseInfo += "    AVType:" + info.mMediaType + "   TotalTime:" + info.mMediaDuration + "   Pause:" + info.mIsPausable + "   Seek:" + info.mIsSeekable + "\n";
				baseInfo += "    Stream Num:" + info.mStreamNum + "\n";
				
				for (int i = 0; i < info.mStreamNum; i++) {
					if (info.mCurrAudioStreamID == info.mArrStreamInformation[i].mID) {
						baseInfo += "    Audio current Stream ID:" + info.mCurrAudioStreamID + "   Track  ID:" + info.mArrStreamInformation[i].mCurrTrackID + "   AttrID:" + info.mArrStreamInformation[i].mCurrCustomAttrID + "\n";
					}
				}
				
				for (int i = 0; i < info.mStreamNum; i++) {
					if (info.mCurrVideoStreamID == info.mArrStreamInformation[i].mID) {
						baseInfo += "    Video current Stream ID:" + info.mCurrVideoStreamID + "   Track  ID:" + info.mArrStreamInformation[i].mCurrTrackID + "   AttrID:" + info.mArrStreamInformation[i].mCurrCustomAttrID + "\n";
					}
				}
				
				for (int i = 0; i < info.mStreamNum; i++) {
					baseInfo += "    Stream [" + i + "]: ID: " + info.mArrStreamInformation[i].mID + " Name : " + this.decodeTagText(info.mArrStreamInformation[i].mName) + "Lang:" + this.decodeTagText(info.mArrStreamInformation[i].mLanguage)
							+ " Type:" + info.mArrStreamInformation[i].mType + "\n";
					
					for (int j = 0; j < info.mArrStreamInformation[i].mAttrCount; j++) {
						baseInfo += "        Attr [" + j + "]: ID: " + info.mArrStreamInformation[i].mArrCustomAttribInformation[j].mID + "  " + this.decodeTagText(info.mArrStreamInformation[i].mArrCustomAttribInformation[j].mName) + ":" + this.decodeTagText(info.mArrStreamInformation[i].mArrCustomAttribInformation[j].mValue)
								+ "\n";
					}
					
					for (int k = 0; k < info.mArrStreamInformation[i].mTrackCount; k++) {
						baseInfo += "        Track [" + k + "]: ID: " 
								+ info.mArrStreamInformation[i].mArrTrackInformation[k].mTrackID + "/" + info.mArrStreamInformation[i].mArrTrackInformation[k].mCustomAttribID  
								+ " BW : " + info.mArrStreamInformation[i].mArrTrackInformation[k].mBandWidth
								+ " Type : " + info.mArrStreamInformation[i].mArrTrackInformation[k].mType  + "\n";
					}
				}
			}
		}
		else if( property == 5 ) {
			
			// Property 5 reports a bitrate change at most once per distinct value, under
			// statusLock. For example, values 3, 3, 4 give two notifications. The value is passed
			// to computeBitRate as a track ID.
			synchronized (this.statusLock) {
				
				if( this.lastBitRate != value ) {
					
					this.lastBitRate = value;
					
					if(mp != null) {
						
						NexContentInformation contentInformation = mp.getContentInfo();
						this.callbacks.onPlayerEngineBitRateChanged(this.computeBitRate(contentInformation, value));
					}
				}
			}
		}
	}
	
	public void onDebugInfo(NexPlayer mp, int logType, String logMsg) {
	}
	
	/**
	 * Requires an initialized player with content info; it sets the duration and the current-track
	 * bitrate.
	 */
	public void printContentInformation() {
		NexContentInformation info =  this.player.getContentInfo();
		
        this.m_contentDuration = info.mMediaDuration;
        this.m_currentBitRate = this.computeBitRate(info, -1);
	}
	
	private void drawBlankFrame() {
		Paint p = new Paint();
		
		if (!this.useGl) {
			// Fill the surface with black twice, once per buffer
			Canvas canvas = this.surfaceHolder.lockCanvas();
			if (canvas != null) {
				Rect bg = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				p.setColor(Color.BLACK);
				canvas.drawRect(bg, p);
				this.surfaceHolder.unlockCanvasAndPost(canvas);
			}
			
			canvas = this.surfaceHolder.lockCanvas();
			if (canvas != null) {
				Rect bg = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
				p.setColor(Color.BLACK);
				canvas.drawRect(bg, p);
				this.surfaceHolder.unlockCanvasAndPost(canvas);
			}
		} else {
			// In GL mode the clear is requested through the renderer's flag and a redraw rather
			// than by locking a canvas.
			this.glRenderer.mClearScreen = true;
			this.glRenderer.requestRender();
		}
	}
	
	/**
	 * Returns "(null)" for a null tag and keeps "(null)" if EUC-KR decoding is unsupported.
	 */
	private String decodeTagText(NexID3TagText text) {
		String decodedString = "(null)";

		try {
			if( text != null ) {
				decodedString = new String( text.getTextData(), 0, text.getTextData().length, "EUC-KR" );
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return decodedString;
	}

	/**
	 * Stores the GL surface size and sets glSizeKnown and surfaceReady, releasing the waits in
	 * onVideoRenderCreate. It then repositions the output and captions, and redraws only once the
	 * state reaches 3.
	 */
	public void onGLChangeSurfaceSize(int width, int height) {

		surfaceWidth = width;
		surfaceHeight = height;

		viewWidth = surfaceWidth;
		viewHeight = surfaceHeight;
		
		this.glSizeKnown = true;
		this.surfaceReady = true;

		if (!this.keepAspectRatio) {
			int top = (surfaceHeight - videoHeight) / 2;
			int left = (surfaceWidth - videoWidth) / 2;
			player.setOutputPos(left, top, videoWidth, videoHeight);
			if (this.closedCaptionEnabled) {
				this.captionRenderer.setRenderArea(left, top, videoWidth,videoHeight);
			}
			
			if (this.useGl && player.getState() >= 3) {
				glRenderer.requestRender();
			}
		} else {
			// Fits by the smaller scale: a 1920x1080 surface with 640x480 video gives min(3.0,
			// 2.25) = 2.25, so 1440x1080 at left 240, top 0.
			float fScaleFactor = Math.min((float)surfaceWidth / (float)videoWidth, (float)surfaceHeight / (float)videoHeight);
			
			//Calculate scaled view size
			int scaledViewWidth = (int)(videoWidth * fScaleFactor);
			int scaledViewHeight = (int)(videoHeight * fScaleFactor);
			int top = (surfaceHeight - scaledViewHeight) / 2;
			int left = (surfaceWidth - scaledViewWidth) / 2;
			player.setOutputPos(left, top, scaledViewWidth, scaledViewHeight);
			if (this.closedCaptionEnabled) {
				this.captionRenderer.setRenderArea(left, top, scaledViewWidth, scaledViewHeight);
			}
			
			if (this.useGl && player.getState() >= 3) {
				this.glRenderer.requestRender();
			}
		}
	}
	
	@Override
	public boolean supportsHls() {
		return true;
	}
	
	@Override
	public boolean supportsIis() {
		return true;
	}

	@Override
	public boolean supportsHttps() {
		return true;
	}
	
	/**
	 * The static switch read by setup, stop and integratedDrmEnabled; changing it between setup
	 * and stop means the managers created in setup are not released.
	 */
	public static void enableIntegratedDrm(boolean enable) {
		integratedDrm = enable;
	}
	
	public static boolean integratedDrmEnabled() {
		return integratedDrm;
	}
	
	public static boolean supportsIntegratedDrm() {
		return true;
	}
	
	@Override
	public int getVideoHeight() {
		return this.videoHeight;
	}

	@Override
	public int getVideoWidth() {
		return this.videoWidth;
	}

	@Override
	public boolean isPlaying() {
		// Only state 3 counts as playing.
		int state = this.player.getState();
		boolean result = false;
		
		if (state == 3) {
			result = true;
		}
		
		return result;
	}

	@Override
	public void play() {
		int state = this.player.getState();
		
		// Resumes from any state other than 3; it does not open or start content.
		if (state != 3) {
			this.player.resume();
		}
	}

	/**
	 * Reports through onError, which also posts a player stop or close, then closes the downloader
	 * and resets byte counts and state.
	 */
	public void onDownloaderError(NexPlayer mp, int errorCode, int param) {
		this.onError(mp, NexPlayer.NexErrorCode.fromIntegerValue(errorCode));
		
		this.player.DownloaderClose();
		this.downloadState = 0;

		this.downloadedBytes = 0;
		this.totalBytes = 0;

		this.downloadFailed = true;
	}

	public void onDownloaderAsyncCmdComplete(NexPlayer np, int cmd, int errorCode, int param) {
		
		switch (cmd) {
		
			// On success the download starts. The already-downloaded error sets state 3, and any
			// other error sets state 2.
			case 2097153: {
				
				NexPlayer.NexErrorCode error = NexPlayer.NexErrorCode.fromIntegerValue(errorCode);
				
				if (errorCode == 0) {

					this.player.DownloaderStart();
				} else if (NexPlayer.NexErrorCode.HTTPDOWNLOADER_ERROR_ALREADY_DOWNLOADED == error) {
					this.downloadState = 3;
				} else {
					this.downloadState = 2;
				}
			}
			break;
		
			case 2097155: {
				
				if (errorCode != 0) {
					this.downloadState = 2;
				}
			}
			break;
		
			// Closes the downloader and clears the byte counts.
			case 2097156: {
				this.player.DownloaderClose();
				this.downloadedBytes = 0;
				this.totalBytes = 0;
			}
			break;
			
			default:
				break;
		
		}
	}

	public void onDownloaderEventBegin(NexPlayer np, int downloadId, int totalDownloadSize) {
		this.totalBytes = totalDownloadSize;
		this.downloadState = 1;
	}

	public void onDownloaderEventProgress(NexPlayer np, int downloadId, int downloadPercentage, long downloadedBytes, long totalBytes) {
		this.downloadedBytes = downloadedBytes;
		this.totalBytes = totalBytes;
		// Progress is passed to the player so it knows how much of the file is available.
		this.player.SetExternalPDFileDownloadSize(this.downloadedBytes, this.totalBytes);
	}

	public void onDownloaderEventComplete(NexPlayer np, int downloadId) {
		this.player.DownloaderClose();
		// On completion the downloaded count is set to the total before the final size report.
		this.downloadedBytes = this.totalBytes;
		this.player.SetExternalPDFileDownloadSize(this.downloadedBytes, this.totalBytes);
	}

	public void onDownloaderEventState(NexPlayer np, int downloadId, int state) {
		this.downloadEventState = state;
	}
	
	/**
	 * Maps an encoding flag to a charset name: 1 gives UTF-16, 32 gives UTF-16LE, and any other
	 * value, such as 0, gives EUC-KR.
	 */
	public String getTextEncodingType(int textEncoding)
	{
		String encode = null;
		if(textEncoding == 1)
		{
			encode = "UTF-16";
		}
		else if(textEncoding == 32)
		{
			encode = "UTF-16LE";
		}
		else
		{
			encode = "EUC-KR";
		}
		return encode;
	}

	/**
	 * The first tag object becomes the accumulator. Each later tag overwrites only its non-null
	 * fields, so a title from an earlier tag survives a newer tag without one.
	 */
	public void onTimedMetaRenderRender(NexPlayer mp, NexID3TagInformation mID3TagInfo) {

		if(id3Info == null)
		{
			this.id3Info = mID3TagInfo;
		}
		
		NexID3TagText pTText = mID3TagInfo.getTitle();
		if(pTText != null)
		{
			this.id3Info.setTitle(pTText);
		}	
		
		pTText = mID3TagInfo.getAlbum();
		if(pTText != null)
		{
			this.id3Info.setAlbum(pTText);
		}
		pTText = mID3TagInfo.getArtist();
		if(pTText != null)
		{
			this.id3Info.setArtist(pTText);
		}
		pTText = mID3TagInfo.getDate();
		if(pTText != null)
		{
			this.id3Info.setDate(pTText);
		}
		pTText = mID3TagInfo.getSessionInfo();
		if(pTText != null)
		{
			this.id3Info.setSessionInfo(pTText);
		}
		pTText = mID3TagInfo.getTrackNumber();
		if(pTText != null)
		{
			this.id3Info.setTrackNumber(pTText);
		}
		pTText = mID3TagInfo.getYear();
		if(pTText != null)
		{
			this.id3Info.setYear(pTText);
		}
		pTText = mID3TagInfo.getLyric();
		if(pTText != null)
		{
			this.id3Info.setLyric(pTText);
		}
		NexID3TagPicture pTPicture = mID3TagInfo.getPicture();
		if(pTPicture != null)
		{
			this.id3Info.setPicture(pTPicture);
		}
	}

	@Override
	public void setCancelRead(int flag) {
		
		if( this.player != null && this.player.isInitialized() == true ) {
			
			// Forwarded to the static HLS DRM manager only once the player is initialized.
			HLSTsDRMManager.setCancelRead(flag);
		}
	}
	
	@Override
	public int setOutputPos(int x, int y, int width, int height) {
		
		// Returns the player's result, or 0 when the player is not initialized. The caption area
		// follows the rectangle, and GL mode redraws.
		int retVal = 0;
		
		if( this.player != null && this.player.isInitialized() == true ) {
			
			retVal = this.player.setOutputPos(x, y, width, height);
			
			if (this.closedCaptionEnabled) {
				this.captionRenderer.setRenderArea(x, y, width, height);
			}
			
			if (this.useGl && this.glRenderer != null) {
				glRenderer.requestRender();
			}
		}
		
		return retVal;
	}
	
	@Override
	public int getBufferStatus() {
		
		// The player's buffer bitmask, or 0 when the player is not initialized.
		int bitMask = 0;
    	
    	if( this.player != null && this.player.isInitialized() == true ) {
    		
    		bitMask = this.player.getBufferStatus();
    	}
    	
    	return bitMask;
	}
	
	@Override
	public Map getDiagnosticInfo() {
		
		Map info = new HashMap();
		
		// Reads six content-info values, indices 13 to 18, and stores each under one key in the
		// order shown.
		int averageDecodedFPS = this.player.getContentInfoInt(13);
		int averageDisplayedFPS = this.player.getContentInfoInt(14);
		int droppedFramesCount = this.player.getContentInfoInt(15);
		int droppedFramesTotalCount = this.player.getContentInfoInt(16);
		int decodedFramesCount = this.player.getContentInfoInt(17);
		int decodedFramesTotalCount = this.player.getContentInfoInt(18);
		
		info.put(AverageDecodedFramesPerSecond, new Integer(averageDecodedFPS));
		info.put(AverageDisplayedFramesPerSecond, new Integer(averageDisplayedFPS));
		info.put(DisplayedFramesCountInInterval, new Integer(droppedFramesCount));
		info.put(DisplayedFramesTotal, new Integer(droppedFramesTotalCount));
		info.put(DecodedFramesCountInInterval, new Integer(decodedFramesCount));
		info.put(DecodedFramesTotal, new Integer(decodedFramesTotalCount));
		
		return info;
	}
	
	/**
	 * Guards lastBitRate in onStatusReport.
	 */
	private Object statusLock = new Object();
	/**
	 * Defaults to true, so setup attaches the caption renderer and sets the CEA-608 type unless
	 * captions are disabled first.
	 */
	private boolean closedCaptionEnabled = true;
	private NexCaptionRenderer captionRenderer = null;
	
	@Override
	public void setClosedCaptionEnabled( boolean enable ) {
		
		this.closedCaptionEnabled = enable;
		
		// Disabling blanks, redraws and detaches the renderer. If no container is set yet, the
		// NullPointerException is swallowed and only the flag changes. Enabling reattaches the
		// renderer only if it has no parent.
		if( this.closedCaptionEnabled == false ) {
			
			try {
				
				this.captionRenderer.makeBlankData();
				this.captionRenderer.invalidate();

				this.container.removeView( this.captionRenderer );
			}
			catch( NullPointerException exception ) {
				
			}
		}
		else if( this.captionRenderer.getParent() == null ) {
			
			this.container.addView( this.captionRenderer,
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT );
		}
	}
	
	public void onPictureTimingInfo(NexPlayer mp, NexPictureTimingInfo[] info)
	{
		try 
		{
			String infoText = "";
			// infoText ends up holding the line for the last entry with a positive
			// mFullTimestampFlag. Exceptions, such as a null array, are printed rather than
			// thrown.
			for(int index = 0; index < info.length; index++)
			{
				if(info[index].mFullTimestampFlag > 0)
				{
					infoText = "onPictureTimingInfo["+ index + "]   " + info[index].mHours + " : " + info[index].mMinutes + " : " + info[index].mSeconds;
				} 
			}
		} 
		catch (Exception e) 
		{		
			e.printStackTrace();
		}
	}
	
}
