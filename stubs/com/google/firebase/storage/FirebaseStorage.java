/*
 * Stand-in for Firebase Cloud Storage, which is not served here: the folder named by the system
 * property firebase.storage.dir serves as the bucket, so gs://<bucket>/<path> is <folder>/<path>.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        // The bucket name is ignored, so any path under the folder is served. A url with no path
        // throws here, while Firebase gives the bucket's root.
        if (!url.startsWith("gs://") || url.indexOf('/', 5) < 0) {
            throw new IllegalArgumentException("Not a gs:// object url: " + url);
        }
        return new StorageReference(this, url.substring(url.indexOf('/', 5) + 1));
    }

    /** Files are read at once from the folder, so there is nothing to retry. */
    public void setMaxDownloadRetryTimeMillis(long millis) {
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
    }
}
