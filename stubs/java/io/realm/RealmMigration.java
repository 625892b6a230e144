package io.realm;

/**
 * Stand-in for Realm's RealmMigration (see RealmObject): Realm.getInstance runs it when the
 * stored schema version of a Realm file is lower than its configuration's.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
