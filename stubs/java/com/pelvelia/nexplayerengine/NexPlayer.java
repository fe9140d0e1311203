// Stand-in for the NexPlayer engine SDK's player, which cannot be had. A plain player with no decoder:
// it reads the opened path as an HLS playlist for its content information (duration from #EXTINF,
// tracks from #EXT-X-STREAM-INF), keeps its state (0 none, 1 initialised or closed, 2 opened,
// 3 playing, 4 paused) and calls its IListener as a player would, on the main looper, where the
// time advances while it plays.
package com.pelvelia.nexplayerengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The calls must follow the state order the code checks: init sets state 1, and open then works
 * only from 1 and moves to 2 later, on the main looper. So start called in the same turn as open
 * still sees state 1 and returns -1; it should wait for onAsyncCmdComplete with error 0. The
 * listener must be set before open or start, since their posted callbacks use it without a null
 * check.
 */
public class NexPlayer {
    public interface IListener {
        void onAsyncCmdComplete(NexPlayer mp, int nCmd, int nErrorCode, int param1, int param2);
        void onStartVideoTask(NexPlayer mp);
        void onVideoRenderCreate(NexPlayer mp, int nWidth, int nHeight, Object data);
        void onStatusReport(NexPlayer mp, int property, int value);
        void onTime(NexPlayer mp, int time);
        void onEndOfContent(NexPlayer mp);
        void onError(NexPlayer mp, NexErrorCode nError);
    }

    public enum NexProperty {
        PREFER_BANDWIDTH,
        PREFER_AV,
        USERAGENT_STRING,
        SET_CEA608_TYPE
    }

    public enum NexErrorCode {
        NONE(0),
        SOURCE_OPEN_FAILED(0x10),
        HTTPDOWNLOADER_ERROR_ALREADY_DOWNLOADED(0x20);

        private final int code;

        NexErrorCode(int code) {
            this.code = code;
        }

        public int getIntegerCode() {
            return code;
        }

        public static NexErrorCode fromIntegerValue(int code) {
            for (NexErrorCode error : values()) {
                if (error.code == code) {
                    return error;
                }
            }
            return null;
        }
    }

    private static final int TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private IListener listener;
    private int state = 0;
    private int renderMode = 0;
    private NexContentInformation contentInfo = new NexContentInformation();
    private int frameRate = 0;
    private int position = 0;
    private long lastTick = 0;
    private int displayedAtLastQuery = 0;
    private int decodedAtLastQuery = 0;
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (state != 3) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            position = (int) Math.min(contentInfo.mMediaDuration, position + (now - lastTick));
            lastTick = now;
            listener.onTime(NexPlayer.this, position);
            if (position >= contentInfo.mMediaDuration) {
                listener.onEndOfContent(NexPlayer.this);
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    /** The "OPENGL" renderer gives render mode 32; any other keeps the mode asked for. */
    public boolean init(Context context, String model, String renderer, int logLevel, int renderMode) {
        this.renderMode = "OPENGL".equals(renderer) ? 32 : renderMode;
        this.state = 1;
        return true;
    }

    public boolean isInitialized() {
        return state > 0;
    }

    public int GetRenderMode() {
        return renderMode;
    }

    public void setListener(IListener listener) {
        this.listener = listener;
    }

    /**
     * Both setProperty overloads ignore the property and its value, so bandwidth, user agent and
     * caption settings have no effect here, unlike a real player, which applies them.
     */
    public void setProperty(NexProperty property, int value) {
    }

    public void setProperty(NexProperty property, String value) {
    }

    public int getState() {
        return state;
    }

    /** Type 0 opens a local file (completion command 1), any other a network stream (command 2). */
    public int open(final String path, String smiPath, String externalPDPath, final int type, int transportType, int bufferingTime) {
        if (state != 1) {
            return -1;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                int command = (type == 0) ? 1 : 2;
                try {
                    contentInfo = readPlaylist(path);
                    state = 2;
                    position = 0;
                    displayedAtLastQuery = 0;
                    decodedAtLastQuery = 0;
                    listener.onAsyncCmdComplete(NexPlayer.this, command, 0, 0, 0);
                } catch (Exception e) {
                    listener.onAsyncCmdComplete(NexPlayer.this, command, NexErrorCode.SOURCE_OPEN_FAILED.getIntegerCode(), 0, 0);
                }
            }
        });
        return 0;
    }

    /** Starts an opened content at the given position; in any other state it does nothing. */
    public int start(int startPosition) {
        if (state != 2) {
            return -1;
        }
        state = 3;
        position = startPosition;
        lastTick = SystemClock.uptimeMillis();
        final NexStreamInformation video = currentVideoStream();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onStartVideoTask(NexPlayer.this);
                listener.onVideoRenderCreate(NexPlayer.this, contentInfo.mVideoWidth, contentInfo.mVideoHeight, null);
                listener.onStatusReport(NexPlayer.this, 5, video != null ? video.mCurrTrackID : -1);
            }
        });
        handler.postDelayed(ticker, TICK_MS);
        return 0;
    }

    /** Moves while playing or paused; otherwise fails. Either way it completes with the position it is at. */
    public int seek(final int msec) {
        final int error = (state == 3 || state == 4) ? 0 : -1;
        if (error == 0) {
            position = Math.max(0, Math.min(msec, contentInfo.mMediaDuration));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAsyncCmdComplete(NexPlayer.this, 11, error, position, 0);
            }
        });
        return error;
    }

    public int pause() {
        if (state == 3) {
            state = 4;
            handler.removeCallbacks(ticker);
        }
        return 0;
    }

    public int resume() {
        if (state == 4) {
            state = 3;
            lastTick = SystemClock.uptimeMillis();
            handler.postDelayed(ticker, TICK_MS);
        }
        return 0;
    }

    public int stop() {
        if (state == 3 || state == 4) {
            state = 2;
            handler.removeCallbacks(ticker);
        }
        return 0;
    }

    public int close() {
        if (state > 1) {
            handler.removeCallbacks(ticker);
            state = 1;
        }
        return 0;
    }

    public void timePause() {
        pause();
    }

    public void timeResume() {
        resume();
    }

    public NexContentInformation getContentInfo() {
        return contentInfo;
    }

    /**
     * 13 and 14: the frame rate of the current track; 15 and 17: frames played since the last query
     * of the same index (each counted from the content's opening); 16 and 18: frames played in all.
     * Others give 0.
     */
    public int getContentInfoInt(int index) {
        // Frame counts here are worked out from the position rather than counted from decoded
        // video: 2500 ms at 30 fps gives (2500 × 30) / 1000 = 75. The long cast keeps the product
        // from overflowing int on long content.
        int frames = (int) ((long) position * frameRate / 1000);
        switch (index) {
            case 13:
            case 14:
                return frameRate;
            case 15:
                int displayed = frames - displayedAtLastQuery;
                displayedAtLastQuery = frames;
                return displayed;
            case 17:
                int decoded = frames - decodedAtLastQuery;
                decodedAtLastQuery = frames;
                return decoded;
            case 16:
            case 18:
                return frames;
            default:
                return 0;
        }
    }

    /** The content time ahead of the position that is available: all of it once opened. */
    public int getBufferStatus() {
        return state >= 2 ? contentInfo.mMediaDuration - position : 0;
    }

    public int setOutputPos(int x, int y, int width, int height) {
        return (state > 0 && width >= 0 && height >= 0) ? 0 : -1;
    }

    /**
     * The surface holder is ignored, so nothing is ever drawn to it, unlike a real player, which
     * renders video onto the given surface.
     */
    public void setDisplay(SurfaceHolder holder, int surfaceNumber) {
    }

    public void setRenderOption(int option) {
    }

    public void SetBitmap(Bitmap bitmap) {
    }

    public int DownloaderStart() {
        return 0;
    }

    public int DownloaderClose() {
        return 0;
    }

    public void SetExternalPDFileDownloadSize(long downloadedBytes, long totalBytes) {
    }

    private NexStreamInformation currentVideoStream() {
        int id = contentInfo.mCurrVideoStreamID;
        return (id >= 0 && id < contentInfo.mStreamNum) ? contentInfo.mArrStreamInformation[id] : null;
    }

    private static String attribute(String line, String name) {
        for (String part : line.substring(line.indexOf(':') + 1).split(",(?=[A-Z-]+=)")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1).replace("\"", "");
            }
        }
        return null;
    }

    private NexContentInformation readPlaylist(String path) throws Exception {
        InputStream in = path.matches("^[a-zA-Z]+://.*") ? new URL(path).openStream() : new FileInputStream(path);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        NexContentInformation info = new NexContentInformation();
        List<NexTrackInformation> tracks = new ArrayList<NexTrackInformation>();
        List<String> resolutions = new ArrayList<String>();
        List<String> frameRates = new ArrayList<String>();
        double seconds = 0;
        String line;
        boolean playlist = false;
        try {
            while ((line = reader.readLine()) != null) {
                playlist |= line.startsWith("#EXTM3U");
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    String bandwidth = attribute(line, "BANDWIDTH");
                    tracks.add(new NexTrackInformation(tracks.size(), 0, bandwidth == null ? 0 : Integer.parseInt(bandwidth), 1, 1, 0));
                    resolutions.add(attribute(line, "RESOLUTION"));
                    frameRates.add(attribute(line, "FRAME-RATE"));
                }
            }
        } finally {
            reader.close();
        }
        if (!playlist) {
            throw new IllegalArgumentException("not an HLS playlist: " + path);
        }
        info.mMediaDuration = (int) Math.round(seconds * 1000);
        info.mIsPausable = 1;
        info.mIsSeekable = 1;
        if (!tracks.isEmpty()) {
            NexStreamInformation stream = new NexStreamInformation();
            stream.mArrTrackInformation = tracks.toArray(new NexTrackInformation[0]);
            stream.mTrackCount = tracks.size();
            stream.mArrCustomAttribInformation = new NexCustomAttribInformation[0];
            stream.mName = new NexID3TagText("video".getBytes(StandardCharsets.UTF_8));
            stream.mType = 1;
            info.mArrStreamInformation = new NexStreamInformation[] { stream };
            info.mStreamNum = 1;
            info.mCurrVideoStreamID = 0;
            info.mMediaType = 3;
            info.mVideoBitRate = tracks.get(0).mBandWidth;
            if (resolutions.get(0) != null) {
                String[] size = resolutions.get(0).split("x");
                info.mVideoWidth = Integer.parseInt(size[0]);
                info.mVideoHeight = Integer.parseInt(size[1]);
            }
            frameRate = frameRates.get(0) == null ? 0 : (int) Double.parseDouble(frameRates.get(0));
        }
        return info;
    }
}
