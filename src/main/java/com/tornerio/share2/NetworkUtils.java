/*
 * Network and package checks. checkNetwork starts a PingThread that runs the system ping command
 * against a public host and reports reachability to a callback; isPackageInstalled asks
 * PackageManager for a package, and getConnectivityFlag calls a no-argument ConnectivityManager
 * method by name through reflection.
 */
package com.tornerio.share2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

public class NetworkUtils {
    public interface PingCallback {
        void onPingResult(boolean result);
    }

    private static void startPingCheck(PingCallback callback) {
        new PingThread(callback).start();
    }

    /**
     * The callback runs on this background thread, not the caller's, so a callback that touches
     * views must hand its work to the main thread.
     */
    public static class PingThread extends Thread {
        private PingCallback callback;

        public PingThread(PingCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            // Stays -1 (unreachable) if ping cannot be started or waiting for it is interrupted.
            int status = -1;
            String result = null;
            try {
                String ip = "www.google.com";  // ping的地址，可以换成任何一种可靠的外网
                // Three echo requests with a one-second reply wait each; waitFor blocks until the
                // command exits, and only exit status 0 counts as reachable.
                Process p = Runtime.getRuntime().exec("ping -c 3 -W 1 " + ip);// ping网址3次

                status = p.waitFor();
                if (status == 0) {
                    result = "successful~";
                } else {
                    result = "failed~ cannot reach the IP address" + "  status:" + status;
                }
                // Output is read only after the process has ended, and is used just for the log
                // line below.
                InputStream input = p.getInputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(input));
                StringBuffer stringBuffer = new StringBuffer();
                String content = "";
                while ((content = in.readLine()) != null) {
                    stringBuffer.append(content);
                }
                Log.i("TTT", "result content : " + stringBuffer.toString());
            } catch (IOException e) {
                result = "failed~ IOException";
            } catch (InterruptedException e) {
                result = "failed~ InterruptedException";
            } finally {
                Log.i("TTT", "result = " + result);
            }
            // Any status other than 0 reports false, including a failed exec or an interrupted
            // wait.
            if (callback != null) {
                if (status == 0) {
                    callback.onPingResult(true);
                } else {
                    callback.onPingResult(false);
                }
            }

        }
    }


    public static void checkNetwork(PingCallback callback) {
        startPingCheck(callback);
    }

    /**
     * Looks the package up with GET_ACTIVITIES; NameNotFoundException is the only failure treated
     * as not installed.
     */
    public static boolean isPackageInstalled(String packagename, Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * 通过反射调用ConnectivityManager中名为methodName的无参方法，返回其布尔结果
     */
    public static boolean getConnectivityFlag(String methodName, Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Class c = cm.getClass();

        try {
            // Any failure gives false: a missing or non-public method, an exception inside it, a
            // non-Boolean result failing the cast, or a null result failing to unbox.
            Method m = c.getMethod(methodName, null);
            return (Boolean) m.invoke(cm, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
