// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: app activation is
// only noted in the log, nothing is sent.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        // Only writes a log line, while the SDK records and sends an activation event.
        Log.d("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
