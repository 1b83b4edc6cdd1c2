// Stand-in for Firebase Firestore's CollectionReference, which is not served here: a collection path in the
// in-memory FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CollectionReference {
    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(firestore, path + "/" + FirebaseFirestore.segment(documentId));
    }

    /** All documents of the collection, each also listed as ADDED in getDocumentChanges(). */
    public Task<QuerySnapshot> get() {
        List<Map<String, Object>> documents = new ArrayList<>(firestore.list(path).values());
        List<DocumentChange> changes = new ArrayList<>();
        for (Map<String, Object> data : documents) {
            changes.add(new DocumentChange(DocumentChange.Type.ADDED, new QueryDocumentSnapshot(data)));
        }
        return Tasks.forResult(new QuerySnapshot(documents, changes));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return firestore.listen(path, listener);
    }
}
