package io.realm;

import java.lang.reflect.Field;

/**
 * Stand-in for Realm's RealmObjectSchema (see RealmObject): one stored class of a Realm file. The
 * objects in memory are instances of the model's Java class, so a field added or removed here
 * starts over at its default value (zero, false or null) in every stored object of the class.
 */
public class RealmObjectSchema {
    private final RealmStore store;
    private final String className;

    RealmObjectSchema(RealmStore store, String className) {
        this.store = store;
        this.className = className;
    }

    public RealmObjectSchema addField(String fieldName, Class<?> fieldType) {
        resetField(fieldName);
        return this;
    }

    public RealmObjectSchema removeField(String fieldName) {
        resetField(fieldName);
        return this;
    }

    private void resetField(String fieldName) {
        for (RealmObject object : store.objects) {
            if (!RealmStore.className(object.getClass()).equals(className)) {
                continue;
            }
            Field field = RealmStore.findField(object.getClass(), fieldName);
            if (field != null) {
                RealmStore.setField(field, object, RealmStore.defaultValue(field.getType()));
            }
        }
    }
}
