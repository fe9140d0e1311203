/*
 * Robolectric tests that drive ActiveCloakMediaPlayer on the engine cached under the null key,
 * PlayerEngine_External02, after newProcess has cleared any earlier engine choice. Each test
 * starts from fresh process state with a local HTTP server, an activity whose FrameLayout holds
 * one SurfaceView, a provisioned agent, a player bound to that display and a 10-second keyed
 * playlist file. open() starts playback, fires the surface callbacks by hand and returns the
 * cached engine. field() and nexPlayer() read private engine state by reflection, so tests can
 * assert on it or call the engine's callbacks directly. Time moves only when a test idles
 * Robolectric's main looper, so the positions and frame counts asserted follow the idle durations.
 */
package com.obteria.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.pelvelia.nexplayerengine.NexClosedCaption;
import com.pelvelia.nexplayerengine.NexID3TagInformation;
import com.pelvelia.nexplayerengine.NexID3TagText;
import com.pelvelia.nexplayerengine.NexPlayer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class External02Test {
    private HttpServer server;
    private Activity activity;
    private FrameLayout layout;
    private SurfaceView surface;
    private ActiveCloakMediaPlayer player;
    private String content;

    @Before
    public void setUp() throws Exception {
        // Clears the static URL counter and the engine cache that earlier tests may have left, so
        // the engine is built anew, as in a fresh app process.
        MediaPlayerTest.newProcess();
        server = Host.server();
        activity = Host.activity();
        layout = new FrameLayout(activity);
        surface = new SurfaceView(activity);
        layout.addView(surface);
        activity.setContentView(layout);
        ActiveCloakAgent agent = new ActiveCloakAgent(activity, null);
        agent.provision("client data".getBytes());
        player = new ActiveCloakMediaPlayer(agent);
        player.setupDisplay(surface, layout);
        // A 10-second playlist of ten 1-second segments, keyed to this server's /license URL, with
        // MediaPlayerTest.AUDIO's two audio options and its 1280x720 and 640x360 variants; the
        // 10000 ms duration asserted below matches it.
        content = "file://" + Host.playlist(activity, "movie", Host.url(server, "/license"), 10, MediaPlayerTest.AUDIO);
    }

    @After
    public void tearDown() {
        // stop(0) shuts the server down without waiting for open exchanges; setUp binds a new
        // server on a free port for each test.
        server.stop(0);
    }

    /** Opens the URL on the default engine and lets the host create the surface, as the window would. */
    private PlayerEngine_External02 open(String url) throws Exception {
        player.open(Host.sender(false), Host.EVENTS, ActiveCloakUrlType.HLS, url);
        // Robolectric's fake surface holder never creates a surface by itself, so the callbacks
        // the window would send are fired here.
        changeSurface();
        // The engine in use is cached under the null key; the cast throws ClassCastException if a
        // different engine was chosen.
        return (PlayerEngine_External02) PlayerEngine.engineCache.get(null);
    }

    private void changeSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Each registered callback, the engine among them, is told the surface was created and
            // then changed to 1280x720, the box the output rectangle is fitted into later.
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 1, 1280, 720);
        }
        // Runs whatever the callbacks posted to the main looper before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private static Object field(PlayerEngine_External02 engine, String name) throws Exception {
        // getDeclaredField needs the exact private name, so renaming an engine field makes these
        // tests throw NoSuchFieldException.
        Field field = PlayerEngine_External02.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    private static NexPlayer nexPlayer(PlayerEngine_External02 engine) throws Exception {
        return (NexPlayer) field(engine, "player");
    }

    @Test
    public void playsFileContentOnTheDefaultEngineAndReportsItsStatus() throws Exception {
        open(content);
        assertTrue(PlayerEngine_External02.integratedDrmEnabled());
        // Exactly these three events, in this order; any extra event at open fails the comparison.
        assertEquals(Arrays.asList(ActiveCloakEventType.LICENSE_UPDATED, ActiveCloakEventType.PLAYBACK_STARTED,
                ActiveCloakEventType.BITRATE_CHANGED), Host.eventTypes());
        // Each event is stored as {type, result1, result2, result3, string}, so [3] is result3 of
        // the third event, BITRATE_CHANGED.
        assertEquals(2000, Host.events.get(2)[3]);
        assertTrue(player.isPlaying());
        assertEquals(10000, player.getDuration());
        assertEquals(2000, player.getBitRate());
        assertEquals(1280, player.getVideoWidth());
        assertEquals(720, player.getVideoHeight());
        // Idling 2 s of the main looper moves playback to 2000 ms; the buffer status of 8000
        // equals the 10000 ms duration less those 2000 ms.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2000, player.getPosition());
        assertEquals(8000, player.getBufferStatus());
        // 25 frames per second, the playlist's FRAME-RATE, times 2 s gives the 50 decoded frames.
        assertEquals(25, player.getDiagnosticInfo().get(PlayerEngine.AverageDecodedFramesPerSecond));
        assertEquals(50, player.getDiagnosticInfo().get(PlayerEngine.DecodedFramesTotal));
        assertEquals(0, player.setOutputPos(0, 0, 640, 360));
        player.pause();
        assertFalse(player.isPlaying());
        // Paused for a further second, the position is expected to stay at 2000.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2000, player.getPosition());
        player.play();
        assertTrue(player.isPlaying());
        // 2 s played plus 9 s idled passes the 10-second end, so the last event must be
        // PLAYBACK_COMPLETED and playback stops.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals(ActiveCloakEventType.PLAYBACK_COMPLETED, Host.events.get(Host.events.size() - 1)[0]);
        assertFalse(player.isPlaying());
        player.close();
        // After close the layout must hold only the test's own surface, so any view the player
        // added to it has to be removed.
        assertEquals(1, layout.getChildCount());
        assertSame(surface, layout.getChildAt(0));

        // A plain file path, with no scheme, plays as local content.
        Host.events.clear();
        open(content.substring(7));
        assertTrue(player.isPlaying());
    }

    @Test
    public void contentUriPlaysAndLeavesNoClosedCursorToTheActivity() throws Exception {
        ShadowContentResolver.registerProviderInternal("movies", new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                // The cursor takes its columns from the caller's projection, and
                // MatrixCursor.addRow throws IllegalArgumentException unless the row length equals
                // the column count, so the player must ask for exactly three columns.
                MatrixCursor cursor = new MatrixCursor(projection);
                cursor.addRow(new Object[] { 1, content.substring(7), 0 });
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // The engine is loaded and started directly for the content URI, without player.open.
        PlayerEngine engine = PlayerEngine.loadEngine(null, activity, "content://movies/1", ActiveCloakUrlType.HLS.getValue(), null, surface, layout, player);
        engine.start(activity, 0);
        changeSurface();
        assertTrue(engine.isPlaying());
        // An activity requeries the cursors that it manages when it restarts; a closed one throws.
        assertTrue(shadowOf(activity).getManagedCursors().isEmpty());
    }

    @Test
    public void closeDetachesTheEngineAndReopenFitsAndCountsTheNewContent() throws Exception {
        open(content);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // 2 s at 25 frames per second give the 50 frames counted in the interval.
        assertEquals(50, player.getDiagnosticInfo().get(PlayerEngine.DecodedFramesCountInInterval));
        player.close();
        Host.events.clear();
        // Surface callbacks after close must yield no events, which shows the closed engine no
        // longer acts on them.
        changeSurface();
        assertTrue(Host.events.isEmpty());

        // A 4-second playlist whose only variant is 1920x800, wider than the 1280x720 surface;
        // AUDIO is not added here.
        String wide = Host.playlist(activity, "wide", Host.url(server, "/license"), 4,
                "#EXT-X-STREAM-INF:BANDWIDTH=1024000,RESOLUTION=1920x800,FRAME-RATE=25\nwide.m3u8\n");
        PlayerEngine_External02 engine = open("file://" + wide);
        assertEquals(4000, player.getDuration());
        // Fitting 1920x800 into 1280x720 keeps the aspect ratio: width 1280, height 1280 × 800 /
        // 1920 = 533.3 truncated to 533, x 0, and y (720 − 533) / 2 = 93.5 truncated to 93.
        assertEquals(Arrays.asList(1280, 533, 0, 93), Arrays.asList(field(engine, "outputWidth"),
                field(engine, "outputHeight"), field(engine, "outputX"), field(engine, "outputY")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // 25 frames shown in a 1-second interval, the variant's FRAME-RATE.
        assertEquals(25, player.getDiagnosticInfo().get(PlayerEngine.DisplayedFramesCountInInterval));
    }

    @Test
    public void seeksOneAtATimeKeepingTheLastTarget() throws Exception {
        open(content);
        Host.events.clear();
        // Three seeks issued before the looper runs must end in one POSITION_CHANGED event
        // carrying the last target, 5000; the earlier targets produce no event.
        player.seekTo(2000);
        player.seekTo(3000);
        player.seekTo(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(ActiveCloakEventType.POSITION_CHANGED, 5000, 0, 0, ""), Arrays.asList(Host.events.get(0)));
        assertEquals(1, Host.events.size());

        // After the end of content the player can't move, but the seek still completes where it stays.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Host.events.clear();
        // From 5000 ms, 6 s more passes the 10000 ms end, so the report carries 10000 rather than
        // the 1000 asked for.
        player.seekTo(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(ActiveCloakEventType.POSITION_CHANGED, 10000, 0, 0, ""), Arrays.asList(Host.events.get(0)));
    }

    @Test
    public void externalDisplayAddedDuringPlaybackPausesItWhileTheSessionIsOpen() throws Exception {
        PlayerEngine_External02 engine = open(content);
        // A second display is added while playing; the restriction event is expected once the
        // looper runs.
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        ShadowLooper.idleMainLooper();
        assertEquals(ActiveCloakEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED, Host.events.get(Host.events.size() - 1)[0]);
        // The engine's underlying player must report state 4 after the enforcement.
        assertEquals(4, nexPlayer(engine).getState());
        assertTrue(player.getOutputRestrictions().isExternalDisplayRestricted());
        try {
            // Play stays refused with result 4124, the same code MediaPlayerTest gets from a play
            // before any open.
            player.play();
            fail();
        } catch (ActiveCloakException e) {
            assertEquals(4124, e.getResult());
        }
        player.close();
        Host.events.clear();
        // With the player closed, a further display must raise no event, so the display watch ends
        // with the session.
        ShadowDisplayManager.addDisplay("w320dp-h240dp");
        ShadowLooper.idleMainLooper();
        assertTrue(Host.events.isEmpty());
    }

    @Test
    public void opensNetworkContentAndReportsErrors() throws Exception {
        File playlist = new File(content.substring(7));
        // HttpServer routes a request to the context with the longest matching path, so
        // /movie.m3u8 gets the playlist file here instead of Host's catch-all "/" answer.
        server.createContext("/movie.m3u8", exchange -> {
            // The declared length is the file's size, matching the bytes written next.
            exchange.sendResponseHeaders(200, playlist.length());
            exchange.getResponseBody().write(java.nio.file.Files.readAllBytes(playlist.toPath()));
            exchange.close();
        });
        PlayerEngine_External02 engine = open(Host.url(server, "/movie.m3u8"));
        assertTrue(player.isPlaying());
        // The engine's timeout callbacks are called directly; a data inactivity timeout is
        // expected to stop playback.
        engine.onDataInactivityTimeOut(nexPlayer(engine));
        assertFalse(player.isPlaying());
        player.play();
        // Nothing is asserted after the pause supervision timeout; play is called again before the
        // RTSP command timeout, which must also stop playback.
        engine.onPauseSupervisionTimeOut(nexPlayer(engine));
        player.play();
        engine.onRTSPCommandTimeOut(nexPlayer(engine));
        assertFalse(player.isPlaying());

        Host.events.clear();
        // The downloader error code, 0x20, is passed on as result1 of a PLAYBACK_ERROR event.
        engine.onDownloaderError(nexPlayer(engine), 0x20, 0);
        assertEquals(Arrays.asList(ActiveCloakEventType.PLAYBACK_ERROR, 0x20, 0, 0, ""), Arrays.asList(Host.events.get(0)));
        ShadowLooper.idleMainLooper();
        // Once the looper runs, the underlying player is expected in state 1.
        assertEquals(1, nexPlayer(engine).getState());

        Host.events.clear();
        // Host answers /file/100 with 100 zero bytes, which are not a playlist, and the open is
        // expected to report PLAYBACK_ERROR with 0x10.
        open(Host.url(server, "/file/100"));
        assertEquals(Arrays.asList(ActiveCloakEventType.PLAYBACK_ERROR, 0x10, 0, 0, ""), Arrays.asList(Host.events.get(0)));
        // engine still refers to the engine returned by the first open; its mapping from encoding
        // numbers to charset names is checked here.
        assertEquals("UTF-16", engine.getTextEncodingType(1));
        assertEquals("UTF-16LE", engine.getTextEncodingType(32));
        assertEquals("EUC-KR", engine.getTextEncodingType(0));
    }

    @Test
    public void closedCaptionsAndTimedMetadata() throws Exception {
        PlayerEngine_External02 engine = open(content);
        int views = layout.getChildCount();
        // Disabling captions takes one view out of the layout, and enabling them puts it back; the
        // caption rendered in between must not change the count.
        player.setClosedCaptionEnabled(false);
        assertEquals(views - 1, layout.getChildCount());
        engine.onTextRenderRender(nexPlayer(engine), 0, new NexClosedCaption(20, "hello".getBytes()));
        player.setClosedCaptionEnabled(true);
        assertEquals(views, layout.getChildCount());

        NexID3TagInformation first = new NexID3TagInformation();
        NexID3TagText title = new NexID3TagText("Title".getBytes());
        first.setTitle(title);
        engine.onTimedMetaRenderRender(nexPlayer(engine), first);
        NexID3TagInformation second = new NexID3TagInformation();
        NexID3TagText artist = new NexID3TagText("Artist".getBytes());
        second.setArtist(artist);
        // The second tag carries only an artist; the asserts expect the first tag to keep its
        // title and hold that same artist object afterwards.
        engine.onTimedMetaRenderRender(nexPlayer(engine), second);
        assertSame(title, first.getTitle());
        assertSame(artist, first.getArtist());
    }
}
