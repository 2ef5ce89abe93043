// Stand-in for Realm Java's RealmQuery: equality conditions on fields (by Java field name) over one
// table of the in-memory store (io.realm.Realm) or over the items of a RealmList.
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {
    private final Class<?> type;
    private final RealmList<E> list;
    private final List<String> fieldNames = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<?> type, RealmList<E> list) {
        this.type = type;
        this.list = list;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        // A query over a RealmList checks no field name here, so a wrong name fails only when
        // findFirst() reads a candidate; Realm rejects it at once.
        if (type != null) {
            Realm.field(type, fieldName);
        }
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    /** The first stored object that matches, or null. */
    @SuppressWarnings("unchecked")
    public E findFirst() {
        Realm.LOCK.lock();
        try {
            List<?> source = list != null ? list.items : Realm.table(type);
            for (Object candidate : source) {
                if (matches(candidate)) {
                    return (E) candidate;
                }
            }
            return null;
        } finally {
            Realm.LOCK.unlock();
        }
    }

    /**
     * The matching stored object, or, when none matches yet, an object bound to this query: not
     * loaded, not valid, and its asFlowable() emits the stored object once one matches.
     */
    @SuppressWarnings("unchecked")
    public E findFirstAsync() {
        // A match is returned at once and already loaded, while Realm always returns an object
        // that loads later.
        E found = findFirst();
        if (found != null) {
            return found;
        }
        RealmObject<?> pending = (RealmObject<?>) Realm.newInstance(type);
        pending.query = this;
        return (E) pending;
    }

    private boolean matches(Object candidate) {
        for (int i = 0; i < fieldNames.size(); i++) {
            Object value = Realm.read(Realm.field(candidate.getClass(), fieldNames.get(i)), candidate);
            if (!Objects.equals(value, values.get(i))) {
                return false;
            }
        }
        return true;
    }
}
