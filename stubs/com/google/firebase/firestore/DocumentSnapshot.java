// Stand-in for Firebase Firestore's DocumentSnapshot, which is not served here: the fields of one document
// of the in-memory FirebaseFirestore at the time it was read (none when the document does not exist).
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final Map<String, Object> data;

    DocumentSnapshot(Map<String, Object> data) {
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    /** The field's value (Long, Double, Boolean, String, List or Map), or null when absent. */
    public Object get(String field) {
        // Reads the name as one top-level key, while Firestore's get(String) follows a dotted path
        // such as "a.b" into nested maps.
        return data == null ? null : data.get(field);
    }
}
