// Stand-in for Firebase Cloud Storage's StorageException, which is not served here: the in-memory
// FirebaseStorage fails a task with it for a missing object ("Object does not exist at location ...") or a
// download larger than the allowed size.
package com.google.firebase.storage;

import com.google.firebase.FirebaseException;

public class StorageException extends FirebaseException {
    StorageException(String message) {
        super(message);
    }
}
