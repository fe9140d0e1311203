/*
 * Plays the content named by the intent's "url" extra. onCreate puts one SurfaceView in a
 * FrameLayout, then runs one chain of calls inside a single try: create the agent with a device ID
 * listener, provision it, acquire the license through a content manager, and open the media player
 * on that surface as HLS. The license request listener and the event listener are shared by the
 * content manager and the player, and they only print what they receive. printStatus reads the
 * player that this chain sets, so onCreate must have reached the player's creation first.
 */
package com.obteria.media.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.obteria.media.ActiveCloakAgent;
import com.obteria.media.ActiveCloakContentManager;
import com.obteria.media.ActiveCloakDeviceIdChangedListener;
import com.obteria.media.ActiveCloakEventListener;
import com.obteria.media.ActiveCloakEventType;
import com.obteria.media.ActiveCloakMediaPlayer;
import com.obteria.media.ActiveCloakSendUrlRequestListener;
import com.obteria.media.ActiveCloakSendUrlRequestReason;
import com.obteria.media.ActiveCloakUrlType;

/**
 * An app's Activity that plays the HLS content named by the "url" extra: it creates the agent,
 * provisions it, acquires the license, opens the media player on its SurfaceView and prints the
 * events that come back.
 */
public class ExampleActivity extends Activity {
    /**
     * Made into bytes with the platform's default charset; the same bytes go to provision on every
     * launch.
     */
    private static final byte[] PROVISIONING_DATA = "example client provisioning data".getBytes();

    /**
     * Stays null if any earlier step of onCreate throws; printStatus then gets a
     * NullPointerException, which its catch prints.
     */
    private ActiveCloakMediaPlayer player;

    private final ActiveCloakEventListener events = new ActiveCloakEventListener() {
        @Override
        public void onEvent(ActiveCloakEventType type, int result1, int result2, int result3, String string) {
            System.out.println("event: " + type.name() + " (" + type + ") " + result1 + " " + result2 + " " + result3);
        }
    };

    /** Lets the SDK send each license request itself. */
    private final ActiveCloakSendUrlRequestListener requests = new ActiveCloakSendUrlRequestListener() {
        @Override
        public boolean sendUrlRequest(ActiveCloakSendUrlRequestReason reason, String url, String header, byte[] body) {
            System.out.println("license request: " + reason + " to " + url);
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The surface gets its own FrameLayout because setupDisplay takes both the surface and the
        // layout that holds it.
        FrameLayout layout = new FrameLayout(this);
        SurfaceView surface = new SurfaceView(this);
        layout.addView(surface);
        setContentView(layout);
        // Null when the intent carries no "url" extra.
        String url = getIntent().getStringExtra("url");
        try {
            ActiveCloakAgent agent = new ActiveCloakAgent(this, new ActiveCloakDeviceIdChangedListener() {
                @Override
                public void deviceIdChanged(String previousDeviceId, String deviceId) {
                    System.out.println("device ID changed from " + previousDeviceId + " to " + deviceId);
                }
            });
            System.out.println("version: " + ActiveCloakAgent.getVersionString());
            // Provisioning comes before acquireLicense; on a revoked agent that call reports
            // PROVISION_NEEDED and sends no request.
            agent.provision(PROVISIONING_DATA);
            System.out.println("provisioned: " + agent.isProvisioned() + ", device ID " + agent.getDeviceId());

            new ActiveCloakContentManager(agent).acquireLicense(url, requests, events, "");

            player = new ActiveCloakMediaPlayer(agent);
            player.setupDisplay(surface, layout);
            player.open(requests, events, ActiveCloakUrlType.HLS, url);
        } catch (Exception e) {
            System.out.println("failed: " + e);
        }
    }

    /** Prints where playback stands. */
    public void printStatus() {
        try {
            System.out.println("playing: " + player.isPlaying() + ", position " + player.getPosition() + " of " + player.getDuration() + " ms");
        } catch (Exception e) {
            System.out.println("failed: " + e);
        }
    }
}
