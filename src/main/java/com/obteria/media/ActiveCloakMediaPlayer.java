package com.obteria.media;

import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Wraps one DRM session and one player engine. A non-zero mSessionId means a session is open.
 * mEngine is set only once open reaches loadEngine. Engine callbacks are forwarded to the listener
 * registered in open.
 */
public class ActiveCloakMediaPlayer implements PlayerEngine.PlayerEngineCallbacks {

    /**
     * Starts with no session id, no engine and no output restriction. The views from setupDisplay
     * are what open later hands to the engine.
     */
    public ActiveCloakMediaPlayer(ActiveCloakAgent agent) {
        mAgent = agent;
        mDrmBridge = new CloakBridge();
        mExternalDisplayRestricted = false;
    }

    /**
     * Only stores the references. They take effect on the next open, which passes them to
     * loadEngine.
     */
    public void setupDisplay(SurfaceView surfaceView, FrameLayout displayLayout) {
        mSurfaceView = surfaceView;
        mDisplayLayout = displayLayout;
    }

    public void open(final ActiveCloakSendUrlRequestListener urlRequestListener,
                     final ActiveCloakEventListener eventListener,
                     final ActiveCloakUrlType urlType, final String url)
            throws ActiveCloakException, IOException {
        // Opens with no session data, a start value of 0 and position 0, so playback starts from
        // the beginning.
        open(urlRequestListener, eventListener, urlType, url, null, 0, 0);
    }

    public void open(final ActiveCloakSendUrlRequestListener urlRequestListener,
                     final ActiveCloakEventListener eventListener,
                     final ActiveCloakUrlType urlType, final String url,
                     final String sessionData, int startTime, int startPositionValue)
            throws ActiveCloakException, IOException {
        // The int position is read as unsigned 32 bits. For example, -1 becomes 4294967295 and
        // 0x80000000 becomes 2147483648, never a negative long. So only 0 skips setStartPosition.
        open(urlRequestListener, eventListener, urlType, url, sessionData,
                startTime, startPositionValue & 0x00000000FFFFFFFFL);
    }

    /**
     * Opens a session for the given URL and loads a player engine to play it.
     *
     * @param urlRequestListener the listener for URL requests
     * @param eventListener the listener for events
     * @param urlType the type of URL being requested
     * @param url the content URL
     * @param sessionData optional data passed along when opening the session
     * @param startTime start value passed to the player engine
     * @param startPosition initial playback position, or 0 to start at the beginning
     * @throws ActiveCloakException an internal error occurred
     * @throws IOException IO Error during opening
     */
    public void open(final ActiveCloakSendUrlRequestListener urlRequestListener,
                     final ActiveCloakEventListener eventListener,
                     final ActiveCloakUrlType urlType, final String url,
                     final String sessionData, int startTime, long startPosition)
            throws ActiveCloakException, IOException {

        // Registers the event listener
        mEventListener = eventListener;

        // Any previous engine and session are released before new ones are made, so reopening does
        // not leave the old ones running.
        mDrmBridge.setOption(0, 0L);
        close();

        // reset restriction on external/Hdmi output
        mExternalDisplayRestricted = false;

        if (mAgent.isPassStub()) {
            mAgent.logWarning();
            mAgent.incrementUrlRequestCount();
        }

        // Sets the URL type
        mDrmBridge.setIntParam(
                14,
                urlType.ordinal());

        // HLS, envelope and IIS content is played with the bundled DRM
        int playReadyBundled = 0;
        // The same three types decide the enableIntegratedDrm call further down; change both lists
        // together.
        if (urlType == ActiveCloakUrlType.HLS ||
                urlType == ActiveCloakUrlType.ENVELOPE ||
                urlType == ActiveCloakUrlType.IIS) {
            playReadyBundled = 1;
        }

        mDrmBridge.setIntParam(
                17,
                playReadyBundled);

        // Pass the start position option
        if (startPosition > 0) {
            // Set on the bridge before openSession so the new session picks it up. A position of 0
            // sets nothing here.
            setStartPosition(startPosition);
        }

        // Open the session
        SessionToken session = mDrmBridge.openSession(
                url,
                new DataListener() {
                    @Override
                    public void onData(
                            long sessionId, Object userData,
                            String url, String header, byte[] body)
                            throws ActiveCloakException {
                        // Save our session id if it is not known yet
                        if (ActiveCloakMediaPlayer.this.mSessionId == 0) {
                            // Only the first id seen is kept; a non-zero id is never overwritten
                            // here.
                            ActiveCloakMediaPlayer.this.mSessionId = sessionId;
                        }

                        // Let the user send the request, otherwise send it ourselves
                        if (!urlRequestListener.sendUrlRequest(ActiveCloakSendUrlRequestReason.LicenseAcquisition, url, header, body)) {
                            // A false return means the user listener did not send the request, so
                            // the bridge sends the body itself. A true return leaves sending to
                            // the user. The reason passed is always LicenseAcquisition.
                            ActiveCloakMediaPlayer.this.mDrmBridge.sendUrlRequest(sessionId, url, header, body);
                        }
                    }
                },
                new EventListener() {
                    @Override
                    public void onEvent(
                            long sessionId, ActiveCloakEventType evt,
                            EventInfo info, MediaEventData data) {

                        // The flag is set before pausing. From here until the next open resets it,
                        // every guarded getter and control throws 4124.
                        if (evt == ActiveCloakEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED) {

                            try {
                                // remember restriction enforced on external/Hdmi output
                                ActiveCloakMediaPlayer.this.mExternalDisplayRestricted = true;

                                // pause video playing
                                if (ActiveCloakMediaPlayer.this.mEngine != null) {
                                    ActiveCloakMediaPlayer.this.mEngine.pause();
                                }

                            } catch (Exception e) {
                                // If pausing fails, mEngine is cleared and the user sees a
                                // restriction failure event with the exception text in its string.
                                // The restriction flag stays set.
                                ActiveCloakMediaPlayer.this.mEngine = null;
                                evt = ActiveCloakEventType.EXTERNAL_DISPLAY_RESTRICTION_FAILURE;
                                data = new MediaEventData(
                                        0,
                                        0, 0, 0, e.toString());
                            }

                        }

                        // Call the user callback
                        eventListener.onEvent(
                                evt, data.getResult1(), data.getResult2(), data.getResult3(), data.getString());
                    }
                },
                sessionData);

        if (mSessionId == 0) {
            mSessionId = session.getExpiry();
        }

        // Enable integrated DRM on the player engine for HLS, envelope and IIS content
        try {
            // Any failure in this reflective call is ignored and opening carries on.
            Class clazz = PlayerEngine.instantiateClass((String) null).getClass();
            Method method = clazz.getDeclaredMethod("enableIntegratedDrm", boolean.class);
            // The target is null, so this reaches enableIntegratedDrm only as a static method of
            // the class found.
            method.invoke(null,
                    urlType == ActiveCloakUrlType.HLS ||
                            urlType == ActiveCloakUrlType.ENVELOPE ||
                            urlType == ActiveCloakUrlType.IIS);
        } catch (Exception e) {
        }

        // Must have an activity to play in
        if (mAgent.getActivity() == null) {
            // Checked after the session is opened, so this exception leaves mSessionId set; close
            // releases it.
            throw new ActiveCloakException("Player agent must be associated with an activity.");
        }

        // load the engine
        mEngine = PlayerEngine.loadEngine(
                null,
                mAgent.getActivity(),
                session.getToken(),
                urlType.getValue(),
                null,
                mSurfaceView,
                mDisplayLayout,
                this);
        // loadEngine can return a cached engine that close left with cancel set to 1, so the flag
        // is cleared before starting.
        mEngine.setCancelRead(0);

        // startTime goes to the engine, while startPosition went to the bridge before the session
        // was opened.
        mEngine.start(mAgent.getActivity(), startTime);
    }

    /**
     * Open only means a session id is known. The engine may be null, for example after a failed
     * pause on restriction or when open threw after the session was made.
     */
    public boolean isOpen() {
        return mSessionId != 0;
    }

    /**
     * Stops the player engine and disposes the session, if one exists.
     */
    public void close() throws ActiveCloakException {
        // The cancel flag goes to 1 before stop, so reads in progress see it before the engine
        // stops.
        if (mEngine != null) {
            mEngine.setCancelRead(1);
            mEngine.stop();
            mEngine = null;
        }
        if (mSessionId != 0) {
            mDrmBridge.disposeSession(mSessionId);
            mSessionId = 0;
        }
    }

    /**
     * Queries the current total bit rate.
     * <p>
     * The session must be open for this call to be made.
     *
     * @return the content bit rate
     * @throws ActiveCloakException the session is not open
     */
    public int getBitRate() throws ActiveCloakException {
        // Throws 4124 when there is no session, no engine, or output is restricted. The same guard
        // fronts every engine call below.
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }
        return mEngine.getBitRate();
    }

    /**
     * Queries the duration of the content currently being played.
     * <p>
     * The session must be open for this call to be made.
     *
     * @return the content duration
     * @throws ActiveCloakException the session is not open
     */
    public long getDuration() throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        return mEngine.getDuration();
    }

    /**
     * Queries the current position.
     * <p>
     * The session must be open for this call to be made.
     *
     * @return the current position
     * @throws ActiveCloakException the session is not open
     */
    public long getPosition() throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        return mEngine.getCurrentPosition();
    }

    /**
     * Queries the current output protection status.
     * <p>
     * The session must be open for this call to be made.
     *
     * @return the {@link ActiveCloakOutputRestrictions}
     * @throws ActiveCloakException the session is not open
     */
    public ActiveCloakOutputRestrictions getOutputRestrictions() throws ActiveCloakException {
        // Needs only the session, so it still answers without an engine or while output is
        // restricted.
        if (mSessionId == 0) {
            throw new ActiveCloakException(4124);
        }
        return mDrmBridge.getOutputRestrictions(mSessionId);
    }

    /**
     * Queries the height of the current media content.
     * <p>
     * The session must be open for this call to be made.
     *
     * @return the height of the media content in pixels
     * @throws ActiveCloakException the session is not open
     */
    public int getVideoHeight() throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        return mEngine.getVideoHeight();
    }

    /**
     * Queries the width of the current media content
     * <p>
     * The session must be open for this call to be made.
     *
     * @return the width of the media content in pixels
     * @throws ActiveCloakException the session is not open
     */
    public int getVideoWidth() throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        return mEngine.getVideoWidth();
    }

    /**
     * Queries additional debugging information.
     * @return the map of information
     * @throws ActiveCloakException the session is not open
     */
    public Map getDiagnosticInfo()  throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        return mEngine.getDiagnosticInfo();
    }

    /**
     * Queries the playing state of the multimedia content
     * <p>
     * The session must be open for this call to be made.
     *
     * @return true if currently playing, otherwise false
     * @throws ActiveCloakException the session is not open
     */
    public boolean isPlaying() throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        return mEngine.isPlaying();
    }

    /**
     * Control playback by pausing the multimedia content
     * <p>
     * The session must be open for this call to be made.
     *
     * @throws ActiveCloakException the session is not open
     */
    public void pause() throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        mEngine.pause();
    }

    /**
     * Control playback by starting the multimedia content
     * <p>
     * The session must be open for this call to be made.
     *
     * @throws ActiveCloakException the session is not open
     */
    public void play() throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        mEngine.play();
    }

    /**
     * Control playback by jumping to a new time
     * <p>
     * The session must be open for this call to be made.
     *
     * @param startTime the new start time
     * @throws ActiveCloakException the session is not open
     */
    public void seekTo(int startTime) throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        mEngine.seekTo(startTime);
    }

    /**
     * Sets the maximum bit rate to be used.
     *
     * @param maxKilobits the maximum video bit rate in kilobits
     * @throws ActiveCloakException the parameter could not be set
     */
    public void setMaxBitrate(int maxKilobits) throws ActiveCloakException {
        mDrmBridge.setIntParam(
                8,
                maxKilobits);
    }

    /**
     * Sets the minimum bit rate to be used.
     *
     * @param minKilobits the minimum video bit rate in kilobits
     * @throws ActiveCloakException the parameter could not be set
     */
    public void setMinBitrate(int minKilobits) throws ActiveCloakException {
        mDrmBridge.setIntParam(
                7,
                minKilobits);
    }

    /**
     * Sets the position to begin playing media.
     *
     * @param startPosMilliseconds the position to set
     * @throws ActiveCloakException the parameter could not be set
     */
    private void setStartPosition(long startPosMilliseconds) throws ActiveCloakException {
        mDrmBridge.setLongParam(
                16,
                startPosMilliseconds);
    }

    /**
     * Set the output display location and size.
     *
     * @param left x coordinate of top left corner of placement rectangle, in pixels.
     * @param top y coordinate of top left corner of placement rectangle, in pixels.
     * @param width width of rectangle, in pixels.
     * @param height height of rectangle, in pixels.
     * @return the result code of the player engine
     */
    public int setOutputPos(int left, int top, int width, int height) throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }

        // Forward the request to the engine.
        return mEngine.setOutputPos(left, top, width, height);
    }

    /**
     * Gets the current buffer status.
     * @return buffer status
     * @throws ActiveCloakException the session is not open
     */
    public int getBufferStatus()  throws ActiveCloakException {
        if (mSessionId == 0 || mEngine == null || mExternalDisplayRestricted) {
            throw new ActiveCloakException(4124);
        }
        return mEngine.getBufferStatus();
    }

    /**
     * Set the audio language to current to specified locale.
     * @param locale language locale to set as current.
     * @throws ActiveCloakException the locale could not be set
     */
    public void setSelectedAudioLocale(String locale) throws ActiveCloakException {
        // No session check here. With no session, id 0 is passed to the bridge.
        mDrmBridge.setSelectedAudioLocale(mSessionId, locale);
    }

    /**
     * Get language locale for current audio option.
     * @return language locale representing current selection
     * @throws ActiveCloakException the locale could not be read
     */
    public String getSelectedAudioLocale() throws ActiveCloakException {
        return mDrmBridge.getSelectedAudioLocale(mSessionId);
    }

    /**
     * Get list of available audio options locales.
     * @return list of available audio option locales
     * @throws ActiveCloakException the locales could not be read
     */
    public List getAvailableAudioOptions() throws ActiveCloakException {
        return mDrmBridge.getAvailableAudioOptions(mSessionId);
    }

    /**
     * Set an indicator of whether or not closed captions are enabled.
     * @param enabled true to enable closed captions, false to disable closed captions.
     */
    public void setClosedCaptionEnabled(boolean enabled) {
        // With no engine the setting is dropped; it is not kept for a later open.
        if (mEngine != null) {
            mEngine.setClosedCaptionEnabled(enabled);
        }
    }


    //
    // PlayerEngineCallbacks interface. Translate player engine callbacks
    // and send out to events if the user registered an event listener.
    //
    public void onPlayerEngineVideoStart() {
        // send out start event
        if (mEventListener != null) {
            mEventListener.onEvent(ActiveCloakEventType.PLAYBACK_STARTED, 0, 0, 0, "");
        }
    }

    public void onPlayerEngineBitRateChanged(int bitrateKbps) {
        // send out bitrate_changed event
        if (mEventListener != null) {
            // The bit rate travels in the third result field.
            mEventListener.onEvent(ActiveCloakEventType.BITRATE_CHANGED, 0, 0, bitrateKbps, "");
        }
    }

    public void onPlayerEngineVideoCompleted() {
        // send out complete event
        if (mEventListener != null) {
            mEventListener.onEvent(ActiveCloakEventType.PLAYBACK_COMPLETED, 0, 0, 0, "");
        }
    }

    public void onPlayerEngineVideoError(int what) {
        // send out error event
        if (mEventListener != null) {
            // The engine error code travels in the first result field.
            mEventListener.onEvent(ActiveCloakEventType.PLAYBACK_ERROR, what, 0, 0, "");
        }
    }

    public void onPlayerEngineSeekCompleted(int position) {
        // send out seek_completed event
        if (mEventListener != null) {
            // The position after the seek travels in the first result field.
            mEventListener.onEvent(ActiveCloakEventType.POSITION_CHANGED, position, 0, 0, "");
        }
    }


    // Agent associated with this media player
    private ActiveCloakAgent mAgent;

    // Session id for this generic ActiveCloak client
    private long mSessionId;

    // the drm bridge
    private CloakBridge mDrmBridge;

    // the player engine
    private PlayerEngine mEngine;

    // View to be rendered on
    private SurfaceView mSurfaceView;

    // Layout of video display
    private FrameLayout mDisplayLayout;

    // Internal callback to be invoked on events
    private ActiveCloakEventListener mEventListener;

    // flag is true when external/hdmi output is restricted
    private boolean mExternalDisplayRestricted;
}
