package io.realm;

import java.io.File;

/**
 * Stand-in for Realm's RealmConfiguration (see RealmObject): which Realm file to open (name in the
 * directory that Realm.init gives), its schema version and its migration.
 */
public class RealmConfiguration {
    private final File realmDirectory;
    private final String name;
    private final long schemaVersion;
    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        realmDirectory = builder.realmDirectory;
        name = builder.name;
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public File getRealmDirectory() {
        return realmDirectory;
    }

    File getRealmFile() {
        return new File(realmDirectory, name);
    }

    long getSchemaVersion() {
        return schemaVersion;
    }

    RealmMigration getMigration() {
        return migration;
    }

    public static class Builder {
        private final File realmDirectory;
        private String name = "default.realm";
        private long schemaVersion = 0;
        private RealmMigration migration;

        public Builder() {
            realmDirectory = Realm.getRealmDirectory();
        }

        /**
         * Realm throws IllegalArgumentException for a null or empty name, a negative schema
         * version or a null migration; these stub setters take any value.
         */
        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
