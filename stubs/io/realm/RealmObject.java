// Stand-in for Realm's base class of stored objects (io.realm).
package io.realm;

public abstract class RealmObject {
}
