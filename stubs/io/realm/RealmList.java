// Stand-in for Realm Java's RealmList: a list field of a model. Once its owner is in the in-memory
// store (io.realm.Realm), objects added to it are stored too (an object whose primary key is
// already stored updates that stored object) and the list holds the stored ones.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    final List<E> items = new ArrayList<>();
    boolean managed;

    public RealmList() {
    }

    @Override
    public E get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public E set(int index, E element) {
        return items.set(index, adopt(element));
    }

    @Override
    public void add(int index, E element) {
        items.add(index, adopt(element));
        modCount++;
    }

    @Override
    public E remove(int index) {
        modCount++;
        return items.remove(index);
    }

    /**
     * This also works on an unmanaged list, while Realm throws UnsupportedOperationException
     * there; the same holds for sort().
     */
    public RealmQuery<E> where() {
        return new RealmQuery<>(null, this);
    }

    /** The items in ascending order of the named field, nulls first. */
    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String fieldName) {
        List<E> sorted;
        Realm.LOCK.lock();
        try {
            sorted = new ArrayList<>(items);
            Collections.sort(sorted, (a, b) -> {
                Comparable<Object> x = (Comparable<Object>) Realm.read(Realm.field(a.getClass(), fieldName), a);
                Object y = Realm.read(Realm.field(b.getClass(), fieldName), b);
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return x.compareTo(y);
            });
        } finally {
            Realm.LOCK.unlock();
        }
        return new RealmResults<>(sorted);
    }

    /**
     * Adding to a managed list needs no open transaction here, unlike Realm, which throws outside
     * one.
     */
    private E adopt(E element) {
        if (!managed) {
            return element;
        }
        Realm.LOCK.lock();
        try {
            return Realm.store(element, new IdentityHashMap<>());
        } finally {
            Realm.LOCK.unlock();
        }
    }
}
