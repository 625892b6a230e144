package io.realm;

import io.realm.annotations.RealmClass;
import io.realm.annotations.RealmField;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the Realm stand-in (see RealmObject): the objects of one Realm file, kept in memory by
 * the file's path. An empty file stands on disk for each Realm so that deleting it (as
 * AppController.compactRealm does) empties that Realm, and so that writeCopyTo refuses an
 * existing file as Realm does.
 */
final class RealmStore {
    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final List<RealmObject> objects = new ArrayList<>();
    long schemaVersion;

    /**
     * The store of this file. A file not opened yet in this process, or deleted since, starts
     * empty at schemaVersion.
     */
    static synchronized RealmStore open(File file, long schemaVersion) {
        RealmStore store = STORES.get(file.getAbsolutePath());
        if (store == null || !file.exists()) {
            if (store == null) {
                store = new RealmStore();
                STORES.put(file.getAbsolutePath(), store);
            }
            store.objects.clear();
            store.schemaVersion = schemaVersion;
            touch(file);
        }
        return store;
    }

    private static void touch(File file) {
        try {
            File directory = file.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create the Realm file " + file, e);
        }
    }

    /** Writes copies of this store's objects, and its schema version, into a new file. */
    synchronized void copyTo(File file) {
        if (file.exists()) {
            throw new IllegalArgumentException("The destination file already exists: " + file);
        }
        RealmStore target = open(file, schemaVersion);
        List<RealmObject> copies = new ArrayList<>();
        for (RealmObject object : objects) {
            RealmObject copy = newObject(object.getClass());
            for (Field field : fields(object.getClass())) {
                setField(field, copy, getField(field, object));
            }
            copies.add(copy);
        }
        synchronized (target) {
            target.objects.clear();
            target.objects.addAll(copies);
        }
    }

    /** The stored values of every object, so that a failed transaction can put them back. */
    synchronized Map<RealmObject, Object[]> snapshot() {
        Map<RealmObject, Object[]> values = new HashMap<>();
        for (RealmObject object : objects) {
            List<Field> fields = fields(object.getClass());
            Object[] objectValues = new Object[fields.size()];
            for (int i = 0; i < objectValues.length; i++) {
                objectValues[i] = getField(fields.get(i), object);
            }
            values.put(object, objectValues);
        }
        return values;
    }

    synchronized void restore(Map<RealmObject, Object[]> values) {
        objects.retainAll(values.keySet());
        for (Map.Entry<RealmObject, Object[]> entry : values.entrySet()) {
            List<Field> fields = fields(entry.getKey().getClass());
            for (int i = 0; i < fields.size(); i++) {
                setField(fields.get(i), entry.getKey(), entry.getValue()[i]);
            }
        }
    }

    static <E> E newObject(Class<E> modelClass) {
        try {
            Constructor<E> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an object of " + modelClass, e);
        }
    }

    /** The stored class name: @RealmClass's name, else the simple name. */
    static String className(Class<?> modelClass) {
        RealmClass annotation = modelClass.getAnnotation(RealmClass.class);
        return annotation != null && !annotation.name().isEmpty() ? annotation.name() : modelClass.getSimpleName();
    }

    /** The stored fields of a model class, from the class up to RealmObject. */
    static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /** The field stored under this name (@RealmField's name, else the Java name), or null. */
    static Field findField(Class<?> modelClass, String fieldName) {
        for (Field field : fields(modelClass)) {
            RealmField annotation = field.getAnnotation(RealmField.class);
            String name = annotation != null && !annotation.name().isEmpty() ? annotation.name() : field.getName();
            if (name.equals(fieldName)) {
                return field;
            }
        }
        return null;
    }

    static Object getField(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setField(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object defaultValue(Class<?> type) {
        if (!type.isPrimitive()) {
            return null;
        }
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return (char) 0;
        }
        return java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0);
    }
}
