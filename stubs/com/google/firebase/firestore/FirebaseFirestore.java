// Stand-in for Firebase Firestore, which is not served here: keeps documents in memory as field maps under
// paths like users/{uid}/notes/{id}, and tells snapshot listeners of each collection about every change,
// on the main Looper as the real SDK does. No server, so no security rules and no offline state.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Every set() and delete() goes through write(), which lists each listened collection before and
 * after applying the changes, compares the two by path to build ADDED, REMOVED and MODIFIED
 * entries, and posts one snapshot for each changed collection to every live registration on the
 * main Looper; a registration removed before a posted event runs never sees it.
 */
public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Document path -> stored fields (normalized, unmodifiable). Sorted, so a collection lists by id. */
    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    /** Collection path -> its live snapshot listeners. */
    private final Map<String, List<Registration>> listeners = new HashMap<>();
    private Handler mainHandler;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, segment(collectionPath));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    // Store, for the reference classes

    synchronized Map<String, Object> read(String documentPath) {
        return documents.get(documentPath);
    }

    /** The documents directly in a collection, in id order. */
    synchronized LinkedHashMap<String, Map<String, Object>> list(String collectionPath) {
        String prefix = collectionPath + "/";
        LinkedHashMap<String, Map<String, Object>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(prefix).entrySet()) {
            String path = e.getKey();
            if (!path.startsWith(prefix)) break;
            if (path.indexOf('/', prefix.length()) < 0) result.put(path, e.getValue());
        }
        return result;
    }

    /**
     * Applies all writes at once (a null value deletes the document) and posts each changed collection's
     * differences to its listeners.
     */
    synchronized void write(Map<String, Map<String, Object>> writes) {
        Set<String> collections = new LinkedHashSet<>();
        for (String path : writes.keySet()) {
            String collection = parentOf(path);
            if (listeners.containsKey(collection)) collections.add(collection);
        }
        Map<String, LinkedHashMap<String, Map<String, Object>>> before = new HashMap<>();
        for (String collection : collections) before.put(collection, list(collection));

        for (Map.Entry<String, Map<String, Object>> w : writes.entrySet()) {
            if (w.getValue() == null) documents.remove(w.getKey());
            else documents.put(w.getKey(), w.getValue());
        }

        for (String collection : collections) {
            LinkedHashMap<String, Map<String, Object>> old = before.get(collection);
            LinkedHashMap<String, Map<String, Object>> now = list(collection);
            Set<String> paths = new java.util.TreeSet<>(old.keySet());
            paths.addAll(now.keySet());
            List<DocumentChange> changes = new ArrayList<>();
            for (String path : paths) {
                Map<String, Object> was = old.get(path);
                Map<String, Object> is = now.get(path);
                if (was == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(is)));
                } else if (is == null) {
                    changes.add(new DocumentChange(DocumentChange.Type.REMOVED, new QueryDocumentSnapshot(was)));
                } else if (!was.equals(is)) {
                    changes.add(new DocumentChange(DocumentChange.Type.MODIFIED, new QueryDocumentSnapshot(is)));
                }
            }
            if (changes.isEmpty()) continue;
            QuerySnapshot snapshot = new QuerySnapshot(now.values(), changes);
            for (Registration registration : listeners.get(collection)) post(registration, snapshot);
        }
    }

    /** Registers a listener; its first event lists every document already there as ADDED. */
    synchronized ListenerRegistration listen(String collectionPath, EventListener<QuerySnapshot> listener) {
        Registration registration = new Registration(collectionPath, listener);
        List<Registration> list = listeners.get(collectionPath);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(collectionPath, list);
        }
        list.add(registration);
        LinkedHashMap<String, Map<String, Object>> now = list(collectionPath);
        List<DocumentChange> changes = new ArrayList<>();
        for (Map<String, Object> data : now.values()) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(data)));
        }
        post(registration, new QuerySnapshot(now.values(), changes));
        return registration;
    }

    private synchronized void unlisten(Registration registration) {
        List<Registration> list = listeners.get(registration.collectionPath);
        if (list == null) return;
        list.remove(registration);
        if (list.isEmpty()) listeners.remove(registration.collectionPath);
    }

    private void post(final Registration registration, final QuerySnapshot snapshot) {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) registration.listener.onEvent(snapshot, null);
            }
        });
    }

    private final class Registration implements ListenerRegistration {
        final String collectionPath;
        final EventListener<QuerySnapshot> listener;
        volatile boolean active = true;

        Registration(String collectionPath, EventListener<QuerySnapshot> listener) {
            this.collectionPath = collectionPath;
            this.listener = listener;
        }

        @Override
        public void remove() {
            active = false;
            unlisten(this);
        }
    }

    // Paths and values

    /** A collection or document id: one non-empty path segment. */
    static String segment(String name) {
        // Any slash throws here, so collection("users/uid/notes") fails in this stub, unlike
        // Firestore, which accepts a slash-separated path with an odd number of segments; paths
        // must be built one segment at a time.
        if (name == null || name.isEmpty() || name.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Invalid path segment: '" + name + "'");
        }
        return name;
    }

    static String parentOf(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    /** Copies fields the way Firestore stores them: whole numbers as Long, fractions as Double. */
    static Map<String, Object> normalize(Map<?, ?> data) {
        Map<String, Object> copy = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            if (!(e.getKey() instanceof String)) {
                throw new IllegalArgumentException("Field names must be strings: " + e.getKey());
            }
            copy.put((String) e.getKey(), normalizeValue(e.getValue()));
        }
        return Collections.unmodifiableMap(copy);
    }

    private static Object normalizeValue(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) copy.add(normalizeValue(item));
            return Collections.unmodifiableList(copy);
        }
        if (value instanceof Map) return normalize((Map<?, ?>) value);
        // Timestamp, Date, GeoPoint, Blob, DocumentReference and FieldValue sentinels all throw in
        // this stub, unlike Firestore, which stores them.
        throw new IllegalArgumentException("Unsupported field value type: " + value.getClass().getName());
    }
}
