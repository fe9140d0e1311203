package com.obteria.media;

import android.app.Activity;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * This class is an abstract class that needs to be extended by
 * a class that implements a media player that can be used to
 * playback content.
 *
 * @hide
 */
public abstract class PlayerEngine {

    /**
     * Calls a static method of the current player's class by reflection. Returns false when no
     * class matches, the method is missing, or the call fails. The lookup instantiates each
     * candidate engine.
     */
    public static boolean supportsIntegratedDrm() {
        Class engineClass = findEngineClass(getCurrentPlayerName());
        boolean supports = false;
        if (engineClass != null ) {
            Method method;
            try {
                method = engineClass.getDeclaredMethod("supportsIntegratedDrm");
                supports = (boolean) method.invoke(null);
            } catch (SecurityException e) {
                // Ignore
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalArgumentException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }

        }
        return supports;
    }

    /**
     * Same lookup as supportsIntegratedDrm; a missing class or method makes this do nothing.
     */
    public static void enableIntegratedDrm(boolean enable) {
        Class engineClass = findEngineClass(getCurrentPlayerName());
        if (engineClass != null ) {
            Method method;
            try {
                method = engineClass.getDeclaredMethod("enableIntegratedDrm", boolean.class);
                method.invoke(null, enable);
            } catch (SecurityException e) {
                // Ignore
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalArgumentException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }

        }
    }
    /**
     * Returns false under the same conditions as supportsIntegratedDrm.
     */
    public static boolean integratedDrmEnabled() {
        Class engineClass = findEngineClass(getCurrentPlayerName());
        boolean enabled = false;
        if (engineClass != null ) {
            Method method;
            try {
                method = engineClass.getDeclaredMethod("integratedDrmEnabled");
                enabled = (boolean) method.invoke(null);
            } catch (SecurityException e) {
                // Ignore
            } catch (NoSuchMethodException e) {
                // Ignore
            } catch (IllegalArgumentException e) {
                // Ignore
            } catch (IllegalAccessException e) {
                // Ignore
            } catch (InvocationTargetException e) {
                // Ignore
            }

        }
        return enabled;
    }

    public static String AverageDecodedFramesPerSecond   = "average_decoded_fps";
    public static String AverageDisplayedFramesPerSecond = "average_displayed_fps";
    public static String DisplayedFramesCountInInterval = "displayed_frames_count";
    public static String DisplayedFramesTotal           = "total_displayed_frames";
    public static String DecodedFramesCountInInterval = "decoded_frames_count";
    public static String DecodedFramesTotal           = "total_decoded_frames";

    // HLS mode and URL type of the last loaded engine
    protected static int hlsMode = -1;
    /**
     * Both are overwritten by every loadEngine call and stay -1 until the first one. hlsMode is 1
     * only for IIS URLs.
     */
    protected static int urlType = -1;

    /**
     * Null or empty means no forced engine. Otherwise it is matched case-insensitively as a
     * substring of the short names, so "ext" selects both External01 and External02.
     */
    static String forcedEngineName = "";
    /**
     * Created on first load and keyed by requested player name, so each name gets one engine
     * instance that later loads reuse.
     */
    static Map engineCache = null;

    /*
    * Logging string identifier
    */
    private static String logTag = "PlayerEngine";

    /**
     *
     * Callbacks the player engine uses to pass events back to the user
     *
     */
    public interface PlayerEngineCallbacks {

        /**
         * Called to indicate when the video engine has begun rendering
         * frames.
         */
        public void onPlayerEngineVideoStart();

        /**
         * Called to indicate when the video engine has updated the bit rate
         * being used to fetch the stream.
         * @param bitRateInKbps bit rate currently being used to fetch stream
         */
        public void onPlayerEngineBitRateChanged(int bitRateInKbps);

        /**
         * Called to indicate when the video engine has completed playing a video
         */
        public void onPlayerEngineVideoCompleted();

        /**
         * Called to indicate when the video engine has encountered an error
         * during playback.
         *
         * @param what is the type of error
         */
        public void onPlayerEngineVideoError(int what);

        /**
         * Called to indicate when the video engine has completed seek to
         * a new position.
         * @param position the position of the stream after the seek
         */
        public void onPlayerEngineSeekCompleted(int position);
    }


    /**
     * Constructor.
     */
    public PlayerEngine() {
        super();
    }

    /**
     * entry point to get the name of the engine
     *
     * @return the name of the player engine
     */
    public abstract String getName();

    /**
     * entry point to get the display name of the engine
     *
     * @return the display name of the player engine
     */
    public abstract String getDisplayName();

    /**
     * get a list of shared object names this engine needs
     *
     * @return an array of strings of names of shared objects this engine needs
     */
    public abstract String[] getSharedObjects();

    /**
     * update all the urls in the engine
     *
     * @param newUrl new url to replace current url
     */
    public abstract void setUrl(String newUrl);

    /**
     * indicates whether this player supports https urls
     *
     * @return true if player supports https urls, false otherwise
     */
    public abstract boolean supportsHttps();

    /**
     * indicates whether this player supports iis/smooth streaming urls
     *
     * @return true if player supports iis/smooth streaming urls, false otherwise
     */
    public abstract boolean supportsIis();

    /**
     * indicates whether this player supports hls urls
     *
     * @return true if player supports hls urls, false otherwise
     */
    public abstract boolean supportsHls();

    /**
     * set up the engine for playing
     *
     * @param token session token
     * @param videoView the video view to play using
     * @param callbacks the callbacks for the player to return status/etc.
     * @return an engine capable of playing using the passed in paramters
     */
    public abstract PlayerEngine setup(
            String token,
            VideoView videoView,
            SurfaceView surfaceView,
            FrameLayout displayLayout,
            PlayerEngineCallbacks callbacks);
    /**
     * Create an engine set up to play the video in a view in the activity
     * passed in.
     *
     * @return an engine capable of playing using the passed in paramters
     */
    protected abstract PlayerEngine createEngine(
            Activity activity,
            String token,
            VideoView videoView,
            SurfaceView surfaceView,
            FrameLayout displayLayout,
            PlayerEngineCallbacks callbacks);

    /**
     * Start the player.
     *
     * @param activity the activity
     * @param startTime start value for playback
     */
    public abstract void start(Activity activity, int startTime);

    /**
     * show or hide the video view
     */
    public abstract void show(boolean show);

    /**
     * seek to a particular location in the video
     *
     * @param pos position to seek to
     */
    public abstract void seekTo(int pos);

    /**
     * Pause the player.
     */
    public abstract void pause();

    /**
     * Resume playing the video.
     */
    public abstract void resume();

    /**
     * Stop the player.
     */
    public abstract void stop();

    /**
     * Get the current position.
     */
    public abstract int getCurrentPosition();

    /**
     * Get the duration of the session's content.
     */
    public abstract int getDuration();

    /**
     * Get the current bitrate.
     */
    public abstract int getBitRate();

    /**
     * Get the height of the video.
     */
    public abstract int getVideoHeight();

    /**
     * Get the width of the video.
     */
    public abstract int getVideoWidth();

    /**
     * Get the diagnostic information from player.
     */
    public abstract Map getDiagnosticInfo();

    /**
     * Check if player is playing.
     */
    public abstract boolean isPlaying();

    /**
     * start playing the video
     */
    public abstract void play();


    /**
     * Set a flag to all player implementations that indicates read is cancelled
     * @param isCancel set to nonzero if read is cancelled
     */
    public abstract void setCancelRead(int isCancel);

    /**
     * Set the output display location and size.
     *
     * @param left x coordinate of top left corner of placement rectangle, in pixels.
     * @param top y coordinate of top left corner of placement rectangle, in pixels.
     * @param width width of rectangle, in pixels.
     * @param height height of rectangle, in pixels.
     * @return the result code
     */
    public abstract int setOutputPos(int left, int top, int width, int height);

    /**
     * Gets the current buffer status.
     * @return buffer status
     */
    public abstract int getBufferStatus();

    /**
     * Sets an indicator of whether or not closed captions are enabled.
     * @param enabled true to enable closed captions, false to disable closed captions.
     */
    public abstract void setClosedCaptionEnabled(boolean enabled);

    /**
     * Force the engine with the given name to be used.
     *
     * @param name part of the engine name, or empty for the default
     */
    public static void loadSpecificEngine(String name) {
        // Affects only later lookups. An engine already cached under a name is still returned for
        // that name.
        forcedEngineName = name;
    }

    /**
     * get a list of the engine classes that exist and match the passed in name.
     *
     * @param name engine name to match, or null for all engines
     * @return list of matching engine classes
     */
    private static ArrayList findEngineClasses(String name) {
        // Two filters apply: the forced name as a substring of the short name, then getName equal
        // to name unless name is null.
        ArrayList<String> validEngineNames = new ArrayList<String>();

        // get a list of the current engines
        String listOfEngines[] = new String[]{
                "External01",
                "External02",
                "Native",
                "Obteria"
        };

        // imply engine class names
        for (String engineName : listOfEngines ) {
            // The order of this list sets priority, since findEngineClass and instantiateClass
            // take the first match.
            String fullyQualifiedEngineName = "com.obteria.media.PlayerEngine_" + engineName;
            if (forcedEngineName == null || forcedEngineName.length() == 0) {
                validEngineNames.add(fullyQualifiedEngineName);
            } else {
                if (engineName.toLowerCase().contains(forcedEngineName.toLowerCase())) {
                    validEngineNames.add(fullyQualifiedEngineName);
                }
            }
        }
        ArrayList validEngineClasses = new ArrayList();
        for (String engineName : validEngineNames) {
            try {
                Class theClass = Class.forName(engineName);
                // Each candidate is instantiated just to read its name, so its constructor runs on
                // every lookup. A class that cannot be instantiated is skipped.
                PlayerEngine engine = instantiateClass(theClass);
                if (engine != null) {
                    if (name == null) {
                        validEngineClasses.add(theClass);
                    }
                    else if (engine.getName().equals(name))
                    {
                        validEngineClasses.add(theClass);
                    }
                }
            } catch (ClassNotFoundException e) {
                // The forced name is dropped only when this missing class was its one match.
                if (validEngineNames.size() == 1) {
                    forcedEngineName = null;
                }
            }
        }
        return validEngineClasses;
    }

    /**
     * get the name of the default player
     *
     * @return name of default player
     */
    public static String getDefaultPlayerName() {
        return "Native";
    }

    /**
     * get the name of the current player
     *
     * @return name of forced player, or the default player if none is forced
     */
    public static String getCurrentPlayerName() {
        // A null or empty forced name falls back to the default "Native".
        if (forcedEngineName != null &&
                forcedEngineName.length() != 0) {
            return forcedEngineName;
        } else {
            return getDefaultPlayerName();
        }
    }

    /**
     * Load the current player engine.
     */
    public static PlayerEngine loadEngine(
            Activity activity,
            String session,
            int urlType,
            VideoView videoView,
            SurfaceView surfaceView,
            FrameLayout displayLayout,
            PlayerEngineCallbacks callbacks) {
        // The current player name also serves as the cache key.
        return loadEngine(
                getCurrentPlayerName(),
                activity,
                session,
                urlType,
                videoView,
                surfaceView,
                displayLayout,
                callbacks);
    }

    /**
     * Load the engine with the requested name, reusing a cached one if present.
     */
    public static PlayerEngine loadEngine(
            String requestedPlayerName,
            Activity activity,
            String token,
            int urlType,
            VideoView videoView,
            SurfaceView surfaceView,
            FrameLayout displayLayout,
            PlayerEngineCallbacks callbacks) {
        // Save the url type
        PlayerEngine.urlType = urlType;

        // Save the HLS mode
        PlayerEngine.hlsMode = (urlType == ActiveCloakUrlType.IIS.getValue())? 1: 0;

        // The static urlType and hlsMode are already updated even if no engine is found below.
        PlayerEngine outputEngine = null;
        if (engineCache == null) {
            engineCache = new HashMap();
        }

        // is this a currently loaded engine in the cache?
        if (engineCache.containsKey(requestedPlayerName)) {
            // A cached engine is set up again with the new token, views and callbacks. The
            // activity is not passed on this path; createEngine runs only once per name.
            outputEngine = (PlayerEngine)engineCache.get(requestedPlayerName);
            outputEngine.setup(
                    token,
                    videoView,
                    surfaceView,
                    displayLayout,
                    callbacks);
        }
        else {
            // get the engine and find a class for it
            PlayerEngine engine = instantiateClass(requestedPlayerName);
            // With no matching class, nothing is cached and null is returned.
            if (engine != null) {
                // create a new engine with the new parameters
                outputEngine = engine.createEngine(
                        activity,
                        token,
                        videoView,
                        surfaceView,
                        displayLayout,
                        callbacks);
                // cache the engine
                engineCache.put(requestedPlayerName, outputEngine);
            }
        }
        return outputEngine;
    }

    /**
     * find the first engine class for the the passed in engine name. If no engine name is passed,
     * then it returns the first engine class found.
     *
     * @param name
     * @return the class to load for an engine with the passed in name
     */
    private static Class findEngineClass(String name) {
        ArrayList validClasses = findEngineClasses(name);
        if (validClasses.size() > 0) {
            return (Class)validClasses.get(0);
        } else {
            return null;
        }
    }

    /**
     * Return an instance of the first engine class with the passed in name.
     */
    public static PlayerEngine instantiateClass(String name) {
        // A null name skips the getName check, so the first existing class that passes the
        // forced-name filter is used.
        ArrayList validEngines = findEngineClasses(name);
        Class validEngine = null;
        if (validEngines.size() > 0) {
            validEngine = (Class)validEngines.get(0);
        }
        return instantiateClass(validEngine);
    }

    /**
     * See if class exists for the given playerName
     * @param playerName
     * @return true if class exists, false otherwise
     */
    public static boolean doesPlayerClassExist(String playerName) {
        // The forced name is swapped only so the substring filter uses playerName, then restored.
        // The check leaves the forced choice as it was.
        String oldForceName = forcedEngineName;
        forcedEngineName = playerName;
        ArrayList validEngines = findEngineClasses(playerName);
        forcedEngineName = oldForceName;

        return (validEngines.size() > 0);
    }

    /**
     * instantiate an instance of the passed in class
     *
     * @param validEngine
     * @return an instance of the class requested
     */
    public static PlayerEngine instantiateClass(Class validEngine) {
        PlayerEngine engine = null;
        if (validEngine != null) {
            try {
                // Only the first public constructor is tried, with no arguments. Java does not
                // specify the order getConstructors returns, so engine classes need a single
                // public no-argument constructor. Otherwise this yields null.
                Constructor[] constructors = validEngine.getConstructors();
                engine = (PlayerEngine)constructors[0].newInstance();
            } catch (IllegalArgumentException e) {
                engine = null;
            } catch (SecurityException e) {
                engine = null;
            } catch (InstantiationException e) {
                engine = null;
            } catch (IllegalAccessException e) {
                engine = null;
            } catch (InvocationTargetException e) {
                engine = null;
            }
        }
        return engine;
    }
}
