// Stand-in for Fabric's io.fabric.sdk.android.Fabric: only its logger, which writes to
// android.util.Log.
package io.fabric.sdk.android;

public class Fabric {
    private static final Logger logger = new Logger();

    public static Logger getLogger() {
        return logger;
    }

    public static class Logger {
        public void d(String tag, String text) {
            // Always logs here, while Fabric's default logger first checks the log level.
            android.util.Log.d(tag, String.valueOf(text));
        }
    }
}
