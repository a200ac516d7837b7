// Stand-in for Realm's migration error (io.realm): the in-memory store has no schema and never throws it.
package io.realm.exceptions;

public class RealmMigrationNeededException extends RuntimeException {
}
