// Stand-in for Firebase Cloud Storage, which is not served here: keeps each object's bytes in memory under its
// path (e.g. users/{uid}/images/{id}) for the life of the process.
package com.google.firebase.storage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    /** Object path -> bytes. Sorted, so a listing comes in name order. */
    private final TreeMap<String, byte[]> objects = new TreeMap<>();

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    // Store, for StorageReference

    synchronized void put(String path, byte[] bytes) {
        objects.put(path, bytes.clone());
    }

    /** A copy of the object's bytes, or null when there is none. */
    synchronized byte[] get(String path) {
        byte[] bytes = objects.get(path);
        return bytes == null ? null : bytes.clone();
    }

    synchronized boolean remove(String path) {
        return objects.remove(path) != null;
    }

    /** Paths of the objects directly under a folder path ("" is the root). */
    synchronized List<String> children(String folder) {
        String prefix = folder.isEmpty() ? "" : folder + "/";
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : objects.tailMap(prefix).entrySet()) {
            String path = e.getKey();
            if (!path.startsWith(prefix)) break;
            if (path.indexOf('/', prefix.length()) < 0) result.add(path);
        }
        return result;
    }
}
