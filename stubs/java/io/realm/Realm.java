package io.realm;

import android.content.Context;

import java.io.File;
import java.util.Map;

/**
 * Stand-in for Realm (io.realm:realm-android-library): its native library cannot load on this JVM.
 * Objects live in memory, one store per Realm file (see RealmStore); a transaction that throws is
 * undone; opening a file whose stored schema version is lower than the configuration's runs the
 * configuration's migration first.
 */
public class Realm {
    private static File realmDirectory;
    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;
    private final RealmStore store;

    private Realm(RealmConfiguration configuration, RealmStore store) {
        this.configuration = configuration;
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** Realm files go to the app's files directory; the default configuration is "default.realm". */
    public static synchronized void init(Context context) {
        realmDirectory = context.getFilesDir();
        defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File getRealmDirectory() {
        if (realmDirectory == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
        }
        return realmDirectory;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return getInstance(configuration);
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        RealmStore store = RealmStore.open(configuration.getRealmFile(), configuration.getSchemaVersion());
        synchronized (store) {
            if (store.schemaVersion < configuration.getSchemaVersion()) {
                if (configuration.getMigration() == null) {
                    throw new IllegalStateException("Migration is required: schema version " + store.schemaVersion
                            + " of " + configuration.getRealmFile() + " is lower than " + configuration.getSchemaVersion());
                }
                configuration.getMigration().migrate(new DynamicRealm(store), store.schemaVersion, configuration.getSchemaVersion());
                store.schemaVersion = configuration.getSchemaVersion();
            }
        }
        return new Realm(configuration, store);
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    /** Copies this Realm's objects into a new Realm file; the file must not exist yet. */
    public void writeCopyTo(File destination) {
        store.copyTo(destination);
    }

    /** Nothing to release: the objects stay in memory for the next instance of this file. */
    public void close() {
    }

    /** Runs the transaction; if it throws, every stored object is put back as it was, then it rethrows. */
    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            Map<RealmObject, Object[]> before = store.snapshot();
            try {
                transaction.execute(this);
            } catch (RuntimeException | Error e) {
                store.restore(before);
                throw e;
            }
        }
    }

    public <E extends RealmObject> E createObject(Class<E> modelClass) {
        E object = RealmStore.newObject(modelClass);
        synchronized (store) {
            store.objects.add(object);
        }
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> modelClass) {
        return new RealmQuery<>(store, modelClass);
    }
}
