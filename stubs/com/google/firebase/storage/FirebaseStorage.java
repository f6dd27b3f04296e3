/*
 * Stand-in for Firebase Cloud Storage, which is not served here: the folder named by the system
 * property firebase.storage.dir serves as the bucket, so gs://<bucket>/<path> is <folder>/<path>.
 */
package com.google.firebase.storage;

public class FirebaseStorage {

    private static final FirebaseStorage instance = new FirebaseStorage();

    private long maxDownloadRetryTimeMillis = 600000;
    private long maxOperationRetryTimeMillis = 120000;

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        if (!url.startsWith("gs://") || url.indexOf('/', 5) < 0) {
            throw new IllegalArgumentException("Not a gs:// object url: " + url);
        }
        return new StorageReference(this, url.substring(url.indexOf('/', 5) + 1));
    }

    public void setMaxDownloadRetryTimeMillis(long millis) {
        maxDownloadRetryTimeMillis = millis;
    }

    public void setMaxOperationRetryTimeMillis(long millis) {
        maxOperationRetryTimeMillis = millis;
    }
}
