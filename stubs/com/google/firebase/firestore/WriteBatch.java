// Stand-in for Firebase Firestore's WriteBatch, which is not served here: collects sets and deletes and
// applies them to the in-memory FirebaseFirestore together on commit().
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final Map<String, Map<String, Object>> writes = new LinkedHashMap<>();
    private boolean committed;

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public synchronized WriteBatch set(DocumentReference document, Map<String, Object> data) {
        checkOpen();
        writes.put(document.path, FirebaseFirestore.normalize(data));
        return this;
    }

    public synchronized WriteBatch delete(DocumentReference document) {
        checkOpen();
        writes.put(document.path, null);
        return this;
    }

    public synchronized Task<Void> commit() {
        checkOpen();
        committed = true;
        firestore.write(writes);
        return Tasks.forResult(null);
    }

    private void checkOpen() {
        if (committed) throw new IllegalStateException("A write batch can no longer be used after commit().");
    }
}
