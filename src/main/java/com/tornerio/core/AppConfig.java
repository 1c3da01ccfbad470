/*
 * Builds one absolute path under the app's private files folder and keeps it in a static field, so
 * init must run before anything reads shareSettingsPath.
 */
package com.tornerio.core;

import android.content.Context;

import java.io.File;

/**
 * Paths the app keeps under its own files folder. init(Context) runs at start-up.
 */
public class AppConfig {
    /**
     * JSON file with the chosen share targets, {"shareOne":i,"shareTwo":j,"shareOne_i":..}; null before init.
     */
    public static String shareSettingsPath;

    public static void init(Context context) {
        shareSettingsPath = new File(context.getFilesDir(), "share_settings.json").getAbsolutePath();
    }
}
