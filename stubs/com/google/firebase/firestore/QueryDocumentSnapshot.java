// Stand-in for Firebase Firestore's QueryDocumentSnapshot, which is not served here: a DocumentSnapshot taken
// from a collection read or listener event, so it always exists.
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(Map<String, Object> data) {
        super(data);
    }
}
