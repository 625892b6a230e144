package io.realm;

/**
 * Stand-in for Realm's DynamicRealm (see RealmObject): the view of a Realm file handed to a
 * migration, by stored class and field names.
 */
public class DynamicRealm {
    private final RealmSchema schema;

    DynamicRealm(RealmStore store) {
        schema = new RealmSchema(store);
    }

    public RealmSchema getSchema() {
        return schema;
    }
}
