// Stand-in for Firebase Cloud Storage's StorageReference, which is not served here: a path in the in-memory
// FirebaseStorage, with the reads and writes this app makes on it.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** A reference below this one; empty segments of the relative path are dropped. */
    public StorageReference child(String pathString) {
        StringBuilder joined = new StringBuilder(path);
        for (String segment : pathString.split("/")) {
            if (segment.isEmpty()) continue;
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return new StorageReference(storage, joined.toString());
    }

    /** The last segment of the path ("" for the root). */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores a copy of the bytes. The metadata is accepted and not kept: nothing here reads it back. */
    public UploadTask putBytes(byte[] bytes, StorageMetadata metadata) {
        storage.put(path, bytes);
        // The returned task has already succeeded, while Storage finishes an upload only after
        // sending the bytes.
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    /** Fails when the object is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] bytes = storage.get(path);
        if (bytes == null) return Tasks.forException(notFound());
        if (bytes.length > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException("The object at location " + path + " has "
                    + bytes.length + " bytes, more than the allowed " + maxDownloadSizeBytes + "."));
        }
        return Tasks.forResult(bytes);
    }

    public Task<Void> delete() {
        if (!storage.remove(path)) return Tasks.forException(notFound());
        return Tasks.forResult(null);
    }

    /** The objects directly under this path; an empty folder gives an empty list. */
    public Task<ListResult> listAll() {
        List<StorageReference> items = new ArrayList<>();
        for (String child : storage.children(path)) items.add(new StorageReference(storage, child));
        return Tasks.forResult(new ListResult(items));
    }

    private StorageException notFound() {
        return new StorageException("Object does not exist at location: " + path);
    }
}
