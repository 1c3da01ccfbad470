// Stand-in for the Facebook SDK's com.facebook.FacebookSdk (sign-in service): keeps the
// application context that the app hands over at start-up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static Context getApplicationContext() {
        // Returns null before sdkInitialize, while the SDK throws instead.
        return applicationContext;
    }
}
