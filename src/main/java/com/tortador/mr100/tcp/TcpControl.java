/*
 * Acts as a shared front for TcpService. startService launches the service by intent, and
 * setTcpService supplies the running service object. Until a service is set, isConnected, connect
 * and sendCommand all return false.
 */
package com.tortador.mr100.tcp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortador.mr100.service.TcpService;

public class TcpControl {
    private Context context;
    private TcpService tcpService;
    /**
     * The listener is only stored here and read back by getListener. This class never calls it.
     */
    private MessageListener listener;

    /**
     * Returns the first instance created, but the constructor is public, so separately built
     * instances can also exist.
     */
    public static TcpControl getInstance(Context context) {
        if (instance == null) {
            instance = new TcpControl(context);
        }
        return instance;
    }

    private static TcpControl instance;

    public TcpControl(Context context) {
        this.context = context;
    }

    public MessageListener getListener() {
        return listener;
    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    /**
     * Sends the start intent only while no service reference is held. Repeated calls before
     * setTcpService send the intent again each time.
     */
    public void startService() {
        Log.d("TachTcpControl", "entry ");
        if (tcpService == null) {
            Log.d("TachTcpControl", "startService ");
            context.startService(new Intent(context, TcpService.class));
        }
    }

    public boolean isConnected() {
        Log.d("TachTcpControl", "isConnect ");
        if (tcpService != null) {
            Log.d("TachTcpControl", "isConnetSocket () ");
            return tcpService.isConnected();
        }
        return false;
    }

    /**
     * Passes the request to the service and returns its result, or false when no service is set.
     */
    public boolean connect() {
        Log.d("TachTcpControl", "isConnectSocket ");
        if (tcpService != null) {
            Log.d("TachTcpControl", "isConnetSocket () ");
            return tcpService.connect();
        }
        return false;
    }

    /**
     * Passing null here clears the reference, so the other methods go back to returning false.
     */
    public void setTcpService(TcpService tcpService) {
        Log.e("TachTcpControl", "setTcpClient");
        this.tcpService = tcpService;
    }

    /**
     * Returns false without sending when no service is set. Otherwise it returns the service's
     * send result.
     */
    public boolean sendCommand(String cmd) {
        Log.e("TachTcpControl", "testCmd");
        if (tcpService == null) {
            return false;
        }
        return tcpService.send(cmd);
    }
}
