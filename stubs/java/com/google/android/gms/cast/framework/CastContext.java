package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * Stand-in for the Cast framework's CastContext (com.google.android.gms:play-services-cast-framework;
 * a cast device is not rebuilt here, and the served versions take androidx types): the app's one
 * cast context. No cast device is ever found, so no session ever starts.
 */
public class CastContext {
    private static CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new CastContext();
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
