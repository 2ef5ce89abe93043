// Stand-in for Realm Java (io.realm.Realm), whose engine is Android native code only: an in-memory
// object store for the process. It keeps the model objects themselves, one table per class;
// queries match fields by reflection on their Java names; copyToRealmOrUpdate replaces the stored
// object with the same @PrimaryKey in place; copyFromRealm returns detached deep copies. Writes
// take effect at once (a transaction that throws keeps what it wrote so far). After each
// transaction, live objects (RealmObject.asFlowable) whose object graph changed are emitted again.
package io.realm;

import android.content.Context;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * No call here checks the thread, while Realm throws when an instance is used off the thread that
 * opened it.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    static final ReentrantLock LOCK = new ReentrantLock();
    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();
    private static final List<Runnable> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();
    private static Context application;
    private static RealmConfiguration defaultConfiguration;

    private boolean closed;

    private Realm() {
    }

    /** The store lives as long as the application: a new application starts with an empty one. */
    public static void init(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LOCK.lock();
        try {
            if (app != application) {
                application = app;
                TABLES.clear();
                LISTENERS.clear();
            }
        } finally {
            LOCK.unlock();
        }
    }

    public static void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    /**
     * Each call gives a new instance, and the configuration's schema version and migration are
     * never applied. Realm instead caches a reference-counted instance per thread and runs the
     * configured migration when the schema version changed.
     */
    public static Realm getDefaultInstance() {
        if (application == null || defaultConfiguration == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` and `Realm.setDefaultConfiguration()` first.");
        }
        return new Realm();
    }

    /**
     * Only this instance is marked closed, while Realm counts opens of its per-thread instance and
     * closes it at the last close().
     */
    public void close() {
        closed = true;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz, null);
    }

    /**
     * Any thread may write here, the main thread included, whatever allowWritesOnUiThread says,
     * while Realm refuses main-thread writes unless that is set.
     */
    public void executeTransaction(Transaction transaction) {
        checkOpen();
        LOCK.lock();
        try {
            transaction.execute(this);
        } finally {
            LOCK.unlock();
        }
        for (Runnable listener : LISTENERS) {
            listener.run();
        }
    }

    /**
     * This also works outside executeTransaction, while Realm throws an IllegalStateException when
     * no write transaction is open.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        if (primaryKey(object.getClass()) == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        LOCK.lock();
        try {
            return store(object, new IdentityHashMap<>());
        } finally {
            LOCK.unlock();
        }
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        checkOpen();
        if (object == null || !object.managed) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        LOCK.lock();
        try {
            return detach(object, new IdentityHashMap<>());
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Unmanaged items are copied here without error, while Realm refuses them with an
     * IllegalArgumentException.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        LOCK.lock();
        try {
            for (E object : objects) {
                copies.add(detach(object, done));
            }
        } finally {
            LOCK.unlock();
        }
        return copies;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    // ---- store internals, called with LOCK held ----

    static List<Object> table(Class<?> type) {
        return TABLES.computeIfAbsent(type, t -> new ArrayList<>());
    }

    static void addListener(Runnable listener) {
        LISTENERS.add(listener);
    }

    static void removeListener(Runnable listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Puts an unmanaged object (and the objects it links to) into the store and returns the stored
     * one. An object whose primary key is already stored updates that stored object in place.
     * Managed objects and plain values come back unchanged.
     */
    @SuppressWarnings("unchecked")
    static <E> E store(E object, Map<Object, Object> stored) {
        if (!(object instanceof RealmObject) || ((RealmObject<?>) object).managed) {
            return object;
        }
        Object done = stored.get(object);
        if (done != null) {
            return (E) done;
        }
        Class<?> type = object.getClass();
        Field key = primaryKey(type);
        RealmObject<?> target = null;
        if (key != null) {
            Object id = read(key, object);
            for (Object candidate : table(type)) {
                if (Objects.equals(read(key, candidate), id)) {
                    target = (RealmObject<?>) candidate;
                    break;
                }
            }
        }
        if (target == null) {
            target = (RealmObject<?>) newInstance(type);
            target.managed = true;
            table(type).add(target);
        }
        stored.put(object, target);
        for (Field field : fields(type)) {
            Object value = read(field, object);
            if (value instanceof RealmList) {
                List<Object> items = new ArrayList<>();
                for (Object item : (RealmList<?>) value) {
                    items.add(store(item, stored));
                }
                RealmList<Object> list = (RealmList<Object>) read(field, target);
                if (list == null || !list.managed) {
                    list = new RealmList<>();
                    list.managed = true;
                    write(field, target, list);
                }
                list.items.clear();
                list.items.addAll(items);
            } else {
                write(field, target, store(value, stored));
            }
        }
        return (E) target;
    }

    /** A deep copy that belongs to no store. */
    @SuppressWarnings("unchecked")
    static <E> E detach(E value, Map<Object, Object> copies) {
        if (value instanceof byte[]) {
            return (E) ((byte[]) value).clone();
        }
        if (!(value instanceof RealmObject) && !(value instanceof RealmList)) {
            return value;
        }
        Object done = copies.get(value);
        if (done != null) {
            return (E) done;
        }
        if (value instanceof RealmList) {
            RealmList<Object> copy = new RealmList<>();
            copies.put(value, copy);
            for (Object item : (RealmList<?>) value) {
                copy.items.add(detach(item, copies));
            }
            return (E) copy;
        }
        Object copy = newInstance(value.getClass());
        copies.put(value, copy);
        for (Field field : fields(value.getClass())) {
            write(field, copy, detach(read(field, value), copies));
        }
        return (E) copy;
    }

    /** True when both object graphs hold the same stored values. */
    static boolean sameValues(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof RealmList && b instanceof RealmList) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!sameValues(x.get(i), y.get(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof RealmObject && a.getClass() == b.getClass()) {
            for (Field field : fields(a.getClass())) {
                if (!sameValues(read(field, a), read(field, b))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof byte[] && b instanceof byte[]) {
            return Arrays.equals((byte[]) a, (byte[]) b);
        }
        return a.equals(b);
    }

    /** The stored fields of a model class: instance fields that are neither transient nor @Ignore. */
    static List<Field> fields(Class<?> type) {
        return FIELDS.computeIfAbsent(type, t -> {
            List<Field> result = new ArrayList<>();
            for (Class<?> c = t; c != null && c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                            || field.isAnnotationPresent(Ignore.class) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    result.add(field);
                }
            }
            return result;
        });
    }

    static Field field(Class<?> type, String name) {
        for (Field field : fields(type)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '" + type.getSimpleName() + "'.");
    }

    private static Field primaryKey(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A RealmObject needs a constructor without arguments: " + type, e);
        }
    }
}
