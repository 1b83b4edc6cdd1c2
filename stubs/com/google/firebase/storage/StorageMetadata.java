// Stand-in for Firebase Cloud Storage's StorageMetadata, which is not served here: the content type given to
// putBytes on the in-memory FirebaseStorage.
package com.google.firebase.storage;

public class StorageMetadata {
    final String contentType;

    StorageMetadata(String contentType) {
        this.contentType = contentType;
    }

    public static class Builder {
        private String contentType;

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public StorageMetadata build() {
            return new StorageMetadata(contentType);
        }
    }
}
