/*
 * Wraps the cast framework's SessionManager for one activity. initialize must run first: it reads
 * any session already running and registers a DeviceSessionListener. That listener sends starts
 * and resumes, and ends and suspensions, through onSessionChanged, which rewrites the shared
 * castSession field and then tells the optional ConnectionListener. isConnected and the inner
 * Player both read that same field, so they reflect the last session event.
 */
package aplicaciones.paleta.legiondorama.casty;

import android.app.Activity;
import android.support.v7.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

/**
 * The cast session of one activity: created with create(activity).initialize(), it follows the
 * device session, tells its ConnectionListener when a device connects or disconnects, links the
 * activity's MediaRouteButton and loads media on the connected device through getPlayer().
 */
public class CastSessionManager {

    public interface ConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private final Activity activity;
    /**
     * Player is an inner class, so loadMedia reads castSession at call time rather than a copy
     * taken when the Player was created.
     */
    private final Player player = new Player();
    private SessionManager sessionManager;
    /**
     * Null means no device. Set by initialize and by every connect or disconnect event.
     */
    private CastSession castSession;
    private ConnectionListener connectionListener;

    private CastSessionManager(Activity activity) {
        this.activity = activity;
    }

    public static CastSessionManager create(Activity activity) {
        return new CastSessionManager(activity);
    }

    /**
     * Joins the app's cast context; throws when the device has no cast framework.
     */
    public CastSessionManager initialize() {
        sessionManager = CastContext.getSharedInstance(activity).getSessionManager();
        // Picks up a session that was already running, so isConnected is correct before any
        // callback arrives.
        castSession = sessionManager.getCurrentCastSession();
        sessionManager.addSessionManagerListener(new DeviceSessionListener());
        return this;
    }

    public boolean isConnected() {
        return castSession != null;
    }

    public Player getPlayer() {
        return player;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setUpMediaRouteButton(MediaRouteButton button) {
        CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), button);
    }

    /** Plays media on the connected device; with no device it does nothing. */
    public class Player {
        public void loadMedia(CastMediaInfo mediaInfo) {
            if (castSession != null && castSession.getRemoteMediaClient() != null) {
                // Autoplay is true and the start position is 0, so playback begins at once from
                // the start of the video.
                castSession.getRemoteMediaClient().load(mediaInfo.toMediaInfo(), true, 0);
            }
        }
    }

    private void onSessionChanged(boolean connected) {
        // On connect the current session is read again from the manager rather than from the
        // callback's argument. On disconnect the field is cleared, which makes isConnected false
        // and turns loadMedia into a no-op.
        castSession = connected ? sessionManager.getCurrentCastSession() : null;
        // The connection state is updated even when no ConnectionListener has been set.
        if (connectionListener != null) {
            if (connected) {
                connectionListener.onConnected();
            } else {
                connectionListener.onDisconnected();
            }
        }
    }

    private class DeviceSessionListener implements SessionManagerListener {
        @Override
        public void onSessionStarted(Session session, String sessionId) {
            onSessionChanged(true);
        }

        @Override
        public void onSessionResumed(Session session, boolean wasSuspended) {
            onSessionChanged(true);
        }

        @Override
        public void onSessionEnded(Session session, int error) {
            onSessionChanged(false);
        }

        @Override
        public void onSessionSuspended(Session session, int reason) {
            onSessionChanged(false);
        }

        /**
         * Starting, failed and ending callbacks leave the state unchanged. Only the four callbacks
         * above move it.
         */
        @Override
        public void onSessionStarting(Session session) { }

        @Override
        public void onSessionStartFailed(Session session, int error) { }

        @Override
        public void onSessionResuming(Session session, String sessionId) { }

        @Override
        public void onSessionResumeFailed(Session session, int error) { }

        @Override
        public void onSessionEnding(Session session) { }
    }
}
