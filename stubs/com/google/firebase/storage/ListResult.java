// Stand-in for Firebase Cloud Storage's ListResult, which is not served here: the objects directly under a
// path of the in-memory FirebaseStorage, in name order.
package com.google.firebase.storage;

import java.util.Collections;
import java.util.List;

public class ListResult {
    /**
     * Holds no prefixes, so folders under the path are not listed, unlike Storage's
     * ListResult.getPrefixes().
     */
    private final List<StorageReference> items;

    ListResult(List<StorageReference> items) {
        this.items = Collections.unmodifiableList(items);
    }

    public List<StorageReference> getItems() {
        return items;
    }
}
