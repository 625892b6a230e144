package com.google.android.gms.cast.framework;

/**
 * Stand-in for the Cast framework's Session (see CastContext): a connection to a cast device,
 * which never exists here.
 */
public abstract class Session {
    Session() {
    }
}
