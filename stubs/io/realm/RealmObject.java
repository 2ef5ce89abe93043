// Stand-in for Realm Java's RealmObject, the base of the stored models. The type parameter lets
// asFlowable() give the model's own type (the app calls it as findFirstAsync().asFlowable()).
// A model is managed once the in-memory store (io.realm.Realm) holds it; an object from
// findFirstAsync() that matched nothing stays bound to its query until a stored object matches.
package io.realm;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;

import java.util.IdentityHashMap;

public abstract class RealmObject<E> {

    transient boolean managed;
    transient RealmQuery<?> query;

    /** False only for a findFirstAsync() result while no stored object matches its query. */
    public final boolean isLoaded() {
        return query == null || query.findFirst() != null;
    }

    /** False for a findFirstAsync() result that matched nothing when it was made. */
    public final boolean isValid() {
        return query == null;
    }

    /**
     * Emits the object (for a pending findFirstAsync() result: the stored object its query
     * matches, once there is one), then again after each transaction that changed a stored value
     * of it or of an object it links to.
     */
    @SuppressWarnings("unchecked")
    public final Flowable<E> asFlowable() {
        // An unmanaged object is emitted here too, while Realm throws IllegalArgumentException for
        // it.
        return Flowable.create(emitter -> {
            Runnable check = new Runnable() {
                private Object last;
                private Object snapshot;

                @Override
                public synchronized void run() {
                    Object current;
                    Realm.LOCK.lock();
                    try {
                        current = query == null ? RealmObject.this : query.findFirst();
                        if (current == null || (current == last && Realm.sameValues(snapshot, current))) {
                            return;
                        }
                        snapshot = Realm.detach(current, new IdentityHashMap<>());
                    } finally {
                        Realm.LOCK.unlock();
                    }
                    last = current;
                    emitter.onNext((E) current);
                }
            };
            Realm.addListener(check);
            emitter.setCancellable(() -> Realm.removeListener(check));
            check.run();
        }, BackpressureStrategy.LATEST);
    }
}
