package io.realm;

/**
 * Stand-in for Realm's RealmObject (io.realm:realm-android-library), the base class of the app's
 * stored models. Realm's native library cannot load on this JVM, so stubs/java/io/realm keeps the
 * objects in memory instead. A model is a plain Java class with a no-argument constructor; its
 * non-static, non-transient fields are its stored fields.
 */
public abstract class RealmObject {
}
