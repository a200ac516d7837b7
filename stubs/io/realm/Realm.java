// Stand-in for the Realm database (io.realm): a small in-memory object store with only the members
// this app calls. Objects live as long as the process; every instance shares the one store.
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<RealmObject>> STORE = new HashMap<>();

    private boolean inTransaction;

    /**
     * The configuration is ignored and each call makes a new instance, where Realm returns a
     * cached instance for the thread and configuration.
     */
    public static Realm getInstance(RealmConfiguration configuration) {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** Instances hold nothing of their own; the store lives as long as the process. */
    public void close() {
    }

    /**
     * The flag belongs to this instance and a nested call is accepted, while Realm throws
     * IllegalStateException when a write transaction is already open and makes other threads wait
     * for it.
     */
    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            E object = clazz.newInstance();
            objects(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    List<RealmObject> objects(Class<?> clazz) {
        synchronized (STORE) {
            List<RealmObject> objects = STORE.get(clazz);
            if (objects == null) {
                objects = new ArrayList<>();
                STORE.put(clazz, objects);
            }
            return objects;
        }
    }

    void delete(RealmObject object) {
        checkInTransaction();
        objects(object.getClass()).remove(object);
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }
}
