// Stand-in for Firebase Analytics: the real SDK can't be had here; records nothing, sends nothing.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
    public static FirebaseAnalytics getInstance(Context context) {
        // New object on every call; Firebase returns one shared instance.
        return new FirebaseAnalytics();
    }
}
