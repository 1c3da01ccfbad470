/*
 * Fetches the text at the URL passed to execute on a background thread, scans it for
 * softwareVersion entries, and compares the last one found with the version given to the
 * constructor. The result is delivered on the main thread through ResultCallback. It is true only
 * when the comparison returns 1. Any failure while connecting or reading yields false.
 */
package control;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.tortador.mr100.util.VersionCompare;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionChecker extends AsyncTask<String, Void, Boolean> {

    private Context context;
    private String currentVersion;
    private String latestVersion;

    private ResultCallback listener;

    public VersionChecker(Context context, String currentVersion, ResultCallback listener) {
        this.context = context;
        this.currentVersion = currentVersion;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        String updateUrl = strings[0];
        boolean hasUpdate = false;
        try {
            URL url = new URL(updateUrl);
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();
            hasUpdate = parseVersion(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("ids", "doInBackground error");
        }
        return hasUpdate;
    }

    private boolean parseVersion(InputStream inputStream) {
        boolean hasUpdate = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        // Matches "softwareVersion" followed by non-word characters and captures digits and dots;
        // for example, "softwareVersion": "1.2.3" captures 1.2.3. A later matching line overwrites
        // an earlier one.
        Pattern pattern = Pattern.compile("\"softwareVersion\"\\W*([\\d\\.]+)");

        try {
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    Log.v("ids", "version.:" + matcher.group(1));
                    latestVersion = matcher.group(1);
                }
            }
            // If no line matched, latestVersion stays null and is passed as is. Only a result of
            // exactly 1 counts as an update.
            int result = VersionCompare.compareVersions(latestVersion, currentVersion);
            if (result == 1)
                hasUpdate = true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here whether parsing succeeded or failed.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return hasUpdate;
    }

    @Override
    protected void onPostExecute(Boolean hasUpdate) {
        super.onPostExecute(hasUpdate);
        notifyResult(hasUpdate);
    }

    /**
     * With a null listener, the result is dropped.
     */
    protected void notifyResult(Boolean hasUpdate) {
        if (listener != null) {
            listener.onResult(hasUpdate);
        }
    }

    public interface ResultCallback {
        void onResult(boolean hasUpdate);
    }
}
