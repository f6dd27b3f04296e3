/*
 * Stand-in for a Firebase Cloud Storage object reference (not served here): the object is a file
 * under the folder named by the system property firebase.storage.dir.
 */
package com.google.firebase.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public FirebaseStorage getStorage() {
        return storage;
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        // The file is read at once, so the task is already complete on return, while Firebase
        // completes it later on another thread.
        String bucket = System.getProperty("firebase.storage.dir");
        File file = new File(bucket == null ? "" : bucket, path);
        if (bucket == null || !file.isFile()) {
            return Tasks.forException(new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND,
                    "Object does not exist at location: " + path));
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN,
                    "The object is larger than " + maxDownloadSizeBytes + " bytes"));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(new StorageException(StorageException.ERROR_UNKNOWN, e.getMessage()));
        }
    }
}
