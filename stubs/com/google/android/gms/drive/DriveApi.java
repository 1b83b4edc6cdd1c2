// Stand-in for the Google Drive Android API (com.google.android.gms.drive, play-services-drive), which no registry
// serves and which Google has shut down: the app folder of the user's Drive is kept in memory for the life of the
// process; new contents are written through their stream and saved there as a file under a title.
package com.google.android.gms.drive;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public final class DriveApi {

    /** File title -> bytes. */
    private static final Map<String, byte[]> appFolder = new HashMap<>();

    private DriveApi() {
    }

    /** New, empty contents for a file of the app folder. */
    public static DriveContentsResult newDriveContents() {
        return new DriveContentsResult();
    }

    public static final class DriveContentsResult {

        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        private DriveContentsResult() {
        }

        public OutputStream getOutputStream() {
            return bytes;
        }

        /** Saves what was written as the app folder's file of that title, in place of an older one. */
        public void commit(String title) {
            synchronized (appFolder) {
                appFolder.put(title, bytes.toByteArray());
            }
        }
    }
}
