// Stand-in for Realm's configuration (io.realm): the in-memory store needs no schema, so the builder
// only keeps the calls this app makes.
package io.realm;

import android.content.Context;

public class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static class Builder {

        /**
         * The context is ignored; Realm's builder takes the app's files folder from it to place
         * the database file.
         */
        public Builder(Context context) {
        }

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
