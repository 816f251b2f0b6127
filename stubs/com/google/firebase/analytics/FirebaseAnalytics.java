// Stand-in for Firebase Analytics (Firebase's servers can't be reached here): each event and
// each of its params is written to android.util.Log under the tag "FirebaseAnalytics".
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "Event: " + name);
        for (String key : params.keySet()) {
            Object value = params.get(key);
            Log.i("FirebaseAnalytics", name + ": " + key + "=" + value + " (" + value.getClass().getSimpleName() + ")");
        }
    }
}
