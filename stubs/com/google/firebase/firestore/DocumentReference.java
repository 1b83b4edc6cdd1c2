// Stand-in for Firebase Firestore's DocumentReference, which is not served here: a document path in the
// in-memory FirebaseFirestore. set() replaces the whole document, as set() without merge does.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + FirebaseFirestore.segment(collectionPath));
    }

    public Task<Void> set(Map<String, Object> data) {
        firestore.write(Collections.singletonMap(path, FirebaseFirestore.normalize(data)));
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(firestore.read(path)));
    }

    /** Deletes only this document, not the collections under it. */
    public Task<Void> delete() {
        firestore.write(Collections.<String, Map<String, Object>>singletonMap(path, null));
        return Tasks.forResult(null);
    }
}
