/*
 * Stand-in for Firebase's FirebaseApp, which is not served here: it keeps the application
 * context that the other Firebase stand-ins read.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new FirebaseApp(application);
        }
        return instance;
    }

    public static FirebaseApp getInstance() {
        // Before initializeApp this gives null, while Firebase throws IllegalStateException.
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }
}
