// Stand-in for Realm's query results (io.realm): a list of stored objects; removing from it deletes
// from the store.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    /**
     * The list is fixed when the query runs, so objects stored later never appear in it, unlike
     * Realm's results, which update themselves.
     */
    private final List<E> items;

    RealmResults(Realm realm, List<E> items) {
        this.realm = realm;
        this.items = items;
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E remove(int location) {
        E object = items.get(location);
        realm.delete(object);
        return items.remove(location);
    }

    public boolean deleteAllFromRealm() {
        for (E object : items) {
            realm.delete(object);
        }
        boolean deleted = !items.isEmpty();
        items.clear();
        return deleted;
    }

    public RealmResults<E> sort(final String fieldName, Sort sortOrder) {
        List<E> sorted = new ArrayList<>(items);
        Comparator<E> byField = new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                Comparable<Object> x = (Comparable<Object>) RealmQuery.fieldValue(a, fieldName);
                Object y = RealmQuery.fieldValue(b, fieldName);
                return x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
            }
        };
        Collections.sort(sorted, sortOrder == Sort.DESCENDING ? Collections.reverseOrder(byField) : byField);
        return new RealmResults<>(realm, sorted);
    }
}
