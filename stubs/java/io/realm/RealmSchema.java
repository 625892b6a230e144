package io.realm;

/**
 * Stand-in for Realm's RealmSchema (see RealmObject): the stored classes of a Realm file, looked
 * up by stored class name.
 */
public class RealmSchema {
    private final RealmStore store;

    RealmSchema(RealmStore store) {
        this.store = store;
    }

    public RealmObjectSchema get(String className) {
        return new RealmObjectSchema(store, className);
    }
}
