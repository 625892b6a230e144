package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cast framework's SessionManager (see CastContext): keeps the listeners, which
 * are never told of a session, as no cast device is ever found.
 */
public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new ArrayList<>();

    SessionManager() {
    }

    /** Null: no session is ever started. */
    public CastSession getCurrentCastSession() {
        return null;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.add(listener);
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    /** No session is ever started, so there is none to end. */
    public void endCurrentSession(boolean stopCasting) {
    }
}
