// Stand-in for Firebase Firestore's QuerySnapshot, which is not served here: the documents of a collection of
// the in-memory FirebaseFirestore, in id order, and the changes since the listener's last event.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents = new ArrayList<>();
    private final List<DocumentChange> changes;

    QuerySnapshot(Collection<Map<String, Object>> documents, List<DocumentChange> changes) {
        for (Map<String, Object> data : documents) this.documents.add(new QueryDocumentSnapshot(data));
        this.changes = Collections.unmodifiableList(changes);
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return Collections.unmodifiableList(documents).iterator();
    }
}
