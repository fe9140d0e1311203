/*
 * Robolectric tests of ActiveCloakMediaPlayer on the Native engine, whose playback Robolectric's
 * ShadowMediaPlayer simulates from the media info registered in setUp. setUp resets process-wide
 * state, chooses the engine before any open, and builds the display, agent, playlist and a 10000
 * ms media info. open() plays the content and idles the main looper so the prepare and start
 * callbacks run. The tests cover licensing, the URL limit, controls, stream settings, engine
 * events, the external display restriction and engine selection. newProcess and AUDIO are shared
 * with External02Test.
 */
package com.obteria.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    /**
     * Two audio renditions in group "a", English (en, the default) and Deutsch (de), then 1280x720
     * variants at 25 frames per second and 640x360; streamSettings relies on Deutsch being the
     * second option and en being selected first.
     */
    static final String AUDIO = "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Deutsch\",LANGUAGE=\"de\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2048000,RESOLUTION=1280x720,FRAME-RATE=25\nhi.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1024000,RESOLUTION=640x360\nlo.m3u8\n";

    private HttpServer server;
    private Activity activity;
    private ActiveCloakAgent agent;
    private ActiveCloakMediaPlayer player;
    private String content;
    private ShadowMediaPlayer.MediaInfo media;

    /** Resets the process-wide SDK state that a new app process would start without. */
    static void newProcess() throws Exception {
        // urlRequestCount is static, so without this reset the ten-URL limit checked in
        // openAcquiresTheLicenseAndPlaysOnTheNativeEngine would also count opens from earlier
        // tests.
        Field count = ActiveCloakAgent.class.getDeclaredField("urlRequestCount");
        count.setAccessible(true);
        count.setInt(null, 0);
        // Dropping the cache makes the next open build its engine again; tests that switch engines
        // call newProcess first.
        PlayerEngine.engineCache = null;
        PlayerEngine.loadSpecificEngine("");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** These tests play on the Native engine, chosen before the first open. */
    @Before
    public void setUp() throws Exception {
        newProcess();
        PlayerEngine.loadSpecificEngine("Native");
        server = Host.server();
        activity = Host.activity();
        FrameLayout layout = new FrameLayout(activity);
        SurfaceView surface = new SurfaceView(activity);
        layout.addView(surface);
        activity.setContentView(layout);
        agent = new ActiveCloakAgent(activity, null);
        agent.provision("client data".getBytes());
        player = new ActiveCloakMediaPlayer(agent);
        player.setupDisplay(surface, layout);
        content = Host.playlist(activity, "movie", Host.url(server, "/license"), 10, AUDIO);
        // MediaInfo(10000, 0) is a 10000 ms duration with no preparation delay. Registering it for
        // the playlist path is what lets ShadowMediaPlayer accept that data source; it throws
        // IllegalArgumentException for one it has no info for.
        media = new ShadowMediaPlayer.MediaInfo(10000, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(content), media);
    }

    private void open() throws Exception {
        player.open(Host.sender(false), Host.EVENTS, ActiveCloakUrlType.HLS, content);
        // Runs the posted prepare and start work so the player is playing when open() returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void openAcquiresTheLicenseAndPlaysOnTheNativeEngine() throws Exception {
        // sender(true) records the license challenge, whose body names the playlist's key ID,
        // kid-movie.
        player.open(Host.sender(true), Host.EVENTS, ActiveCloakUrlType.HLS, content);
        assertTrue(Host.requests.get(0).contains("<KeyId>kid-movie</KeyId>"));
        assertTrue(player.isOpen());
        ShadowLooper.idleMainLooper();
        // No LICENSE_UPDATED is expected here, unlike the sender(false) opens in
        // engineEventsReachTheApp.
        assertEquals(Arrays.asList(ActiveCloakEventType.PLAYBACK_STARTED), Host.eventTypes());
        assertTrue(player.isPlaying());
        assertTrue(PlayerEngine.engineCache.get(null) instanceof PlayerEngine_Native);
        player.close();
        assertFalse(player.isOpen());
        // Nine more opens, URLs 2 to 10, bring the count to ten, and the eleventh must fail with
        // the limit message; the count relies on newProcess having reset urlRequestCount.
        for (int i = 2; i <= 10; i++) {
            player.open(Host.sender(true), Host.EVENTS, ActiveCloakUrlType.ENVELOPE, content, null, 0, 0L);
        }
        try {
            player.open(Host.sender(true), Host.EVENTS, ActiveCloakUrlType.HLS, content);
            fail();
        } catch (ActiveCloakException e) {
            assertTrue(e.getMessage().startsWith("The pass stub allows a maximum of 10 content URLs"));
        }
    }

    @Test
    public void playbackControlsAndQueries() throws Exception {
        try {
            // Before any open, play fails with result 4124, the same code getPosition gives after
            // close.
            player.play();
            fail();
        } catch (ActiveCloakException e) {
            assertEquals(4124, e.getResult());
        }
        final MediaPlayer[] created = new MediaPlayer[1];
        // Captures the MediaPlayer the engine creates, so its buffering listener can be read by
        // reflection and fired with 40 percent.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created[0] = mediaPlayer);
        open();
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(created[0], "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(created[0], 40);
        assertEquals(40, player.getBufferStatus());
        // Reopening is expected to reset the buffer status to 0.
        open();
        assertEquals(0, player.getBufferStatus());
        assertEquals(10000, player.getDuration());
        player.pause();
        assertFalse(player.isPlaying());
        player.play();
        assertTrue(player.isPlaying());
        player.seekTo(4000);
        // The seek completes once the looper runs and is reported as POSITION_CHANGED with the
        // target in result1.
        ShadowLooper.idleMainLooper();
        assertEquals(4000, player.getPosition());
        assertEquals(Arrays.asList(ActiveCloakEventType.POSITION_CHANGED, 4000, 0, 0, ""), Arrays.asList(Host.events.get(Host.events.size() - 1)));
        // The Native engine is expected to report 0 for bitrate and video size, and no
        // diagnostics.
        assertEquals(0, player.getBitRate());
        assertEquals(0, player.getVideoWidth());
        assertEquals(0, player.getVideoHeight());
        assertTrue(player.getDiagnosticInfo().isEmpty());
        assertEquals(0, player.setOutputPos(10, 20, 300, 200));
        player.setClosedCaptionEnabled(true);
        player.close();
        try {
            player.getPosition();
            fail();
        } catch (ActiveCloakException e) {
            assertEquals(4124, e.getResult());
        }
    }

    @Test
    public void streamSettings() throws Exception {
        player.setMaxBitrate(3000);
        player.setMinBitrate(500);
        // The position after open is expected to equal the 3000 passed here; the maximum bitrate
        // of 3000 and minimum of 500 are set beforehand.
        player.open(Host.sender(false), Host.EVENTS, ActiveCloakUrlType.HLS, content, "data", 3000, 1500);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, player.getPosition());
        List options = player.getAvailableAudioOptions();
        assertEquals("Deutsch", ((ActiveCloakAudioOption) options.get(1)).getLanguageName());
        assertEquals("en", player.getSelectedAudioLocale());
        // Switching to de raises AUDIOLANGUAGE_CHANGED; fr matches no option, so it throws and
        // leaves de selected.
        player.setSelectedAudioLocale("de");
        assertEquals("de", player.getSelectedAudioLocale());
        assertTrue(Host.eventTypes().contains(ActiveCloakEventType.AUDIOLANGUAGE_CHANGED));
        try {
            player.setSelectedAudioLocale("fr");
            fail();
        } catch (ActiveCloakException e) {
            assertEquals("de", player.getSelectedAudioLocale());
        }
        // With only the default display attached, no external display restriction applies.
        assertFalse(player.getOutputRestrictions().isExternalDisplayRestricted());
    }

    @Test
    public void engineEventsReachTheApp() throws Exception {
        // Robolectric raises error what = 100, extra = 0 when playback reaches 2000 ms. 3 s of
        // idling get past it, and the 100 arrives as result1 of PLAYBACK_ERROR.
        media.scheduleErrorAtOffset(2000, 100, 0);
        open();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(ActiveCloakEventType.LICENSE_UPDATED, ActiveCloakEventType.PLAYBACK_STARTED,
                ActiveCloakEventType.PLAYBACK_ERROR), Host.eventTypes());
        assertEquals(100, Host.events.get(2)[1]);

        // A 1000 ms media info replaces the first for the same path, so the 2 s idled after the
        // reopen run past the end and finish with PLAYBACK_COMPLETED.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(content), new ShadowMediaPlayer.MediaInfo(1000, 0));
        open();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(ActiveCloakEventType.PLAYBACK_COMPLETED, Host.events.get(Host.events.size() - 1)[0]);
    }

    @Test
    public void externalDisplayRestrictionPausesPlayback() throws Exception {
        // The display is added before open, so the restriction is enforced at open and
        // PLAYBACK_STARTED never arrives.
        ShadowDisplayManager.addDisplay("w640dp-h480dp");
        open();
        assertTrue(player.getOutputRestrictions().isExternalDisplayRestricted());
        // The pause came before the content was prepared, and it holds.
        assertEquals(Arrays.asList(ActiveCloakEventType.LICENSE_UPDATED, ActiveCloakEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED),
                Host.eventTypes());
        try {
            player.play();
            fail();
        } catch (ActiveCloakException e) {
            assertEquals(4124, e.getResult());
        }
        final MediaPlayer[] created = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            // EMULATE makes the shadow throw IllegalStateException, as a real MediaPlayer does,
            // when a call is made in a state that doesn't allow it.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            created[0] = mediaPlayer;
        });
        Host.events.clear();
        player.open(Host.sender(false), Host.EVENTS, ActiveCloakUrlType.HLS, content);
        // The player is released right after open and before the looper runs, so the work run next
        // hits a released player. The exception text comes back in the string slot of
        // EXTERNAL_DISPLAY_RESTRICTION_FAILURE, and the player stays open.
        created[0].release();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(ActiveCloakEventType.EXTERNAL_DISPLAY_RESTRICTION_FAILURE), Host.eventTypes());
        assertTrue(((String) Host.events.get(0)[4]).startsWith("java.lang.IllegalStateException"));
        assertTrue(player.isOpen());
    }

    @Test
    public void engineChoiceAndIntegratedDrm() throws Exception {
        // A partial name picks an engine: "ext" gives External02 and, below, "nat" gives Native.
        PlayerEngine.loadSpecificEngine("ext");
        open();
        assertTrue(PlayerEngine.engineCache.get(null) instanceof PlayerEngine_External02);
        // "ext" also names External01, which is missing: the choice still stands.
        assertEquals("ext", PlayerEngine.getCurrentPlayerName());
        player.close();
        // The engine is cached, so choosing another one needs the cache cleared first.
        newProcess();
        PlayerEngine.loadSpecificEngine("nat");
        open();
        assertTrue(PlayerEngine.engineCache.get(null) instanceof PlayerEngine_Native);

        assertEquals("Native", PlayerEngine.getDefaultPlayerName());
        assertTrue(PlayerEngine.doesPlayerClassExist("External02"));
        assertFalse(PlayerEngine.doesPlayerClassExist("Obteria"));
        PlayerEngine.loadSpecificEngine("Native");
        assertEquals("Native", PlayerEngine.getCurrentPlayerName());
        assertFalse(PlayerEngine.supportsIntegratedDrm());
        PlayerEngine.loadSpecificEngine("External02");
        assertTrue(PlayerEngine.supportsIntegratedDrm());
        PlayerEngine.enableIntegratedDrm(false);
        assertFalse(PlayerEngine.integratedDrmEnabled());
        PlayerEngine.enableIntegratedDrm(true);
        assertTrue(PlayerEngine.integratedDrmEnabled());
        // instantiateClass gives an engine class for External02 but null for Native.
        assertEquals("External02", PlayerEngine.instantiateClass("External02").getName());
        assertNull(PlayerEngine.instantiateClass("Native"));
        PlayerEngine engine = PlayerEngine.loadEngine(activity, content, 0, null, new SurfaceView(activity), new FrameLayout(activity), player);
        assertTrue(engine instanceof PlayerEngine_External02);
        // Loaded again without a stop: the cached engine is set up on the new surface.
        SurfaceView other = new SurfaceView(activity);
        // A second load without a stop returns the cached engine and adds it as a callback of the
        // new surface's holder.
        assertSame(engine, PlayerEngine.loadEngine(activity, content, 0, null, other, new FrameLayout(activity), player));
        assertTrue(shadowOf(other).getFakeSurfaceHolder().getCallbacks().contains(engine));
    }
}
