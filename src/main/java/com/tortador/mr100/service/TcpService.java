/*
 * Keeps one TCP link to the device on the Wi-Fi network, sends it single-line text commands and
 * turns the JSON reports it pushes back into notices for the TcpControl listener. onCreate must
 * run first, since it registers this service with TcpControl and stores the context that connect()
 * needs for the Wi-Fi manager. send() connects on demand, and connect() opens the socket and
 * starts one ReceiveThread. That thread buffers what it reads, cuts whole JSON objects out with
 * reportEnd and passes each through parseReport to the listener. The socket and receive thread are
 * static and shared with close(), which either side calls on failure so the next send()
 * reconnects.
 */
package com.tortador.mr100.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tortador.mr100.AppManager;
import com.tortador.mr100.model.CameraInfo;
import com.tortador.mr100.tcp.TcpControl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与设备之间的TCP连接：建立连接、发送命令并接收上报的消息
 */
public class TcpService extends Service {
	protected static int serverPort = 4646;  //TCP端口
	protected static int altPort = 6565;
	protected static int reservePort = 6767;
	protected static String defaultAddress = "192.168.100.1";
	private TcpControl reportManager;
    private static  Context context;
    private static SocketAddress socketAddress ;
    private static Socket socket = null; //TCP socket
    private static InetAddress inetAddress = null;
    private  static String serverAddress; //服务器ip
    private static WifiManager wifiManager;
    
    /**
     * True only when the system property drone.host is set, so whenever connect() uses
     * fixedAddress it holds that property's value and the fallback on the next line is not what
     * gets used.
     */
    private static boolean useFixedAddress = System.getProperty("drone.host") != null; //是否用固定的地址 (the drone.host setting)
    private String fixedAddress = System.getProperty("drone.host", "172.20.11.16");
    private BufferedReader reader = null; //按行读取
    private BufferedWriter writer = null;
    private static ReceiveThread receiveThread;  //接收线程
    /**
     * Set only after socket.connect succeeds and cleared by close(); while it is true, connect()
     * returns at once without touching the socket.
     */
    private boolean connected = false;
    
    //处理消息的Handler
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    if (msg.arg1 == CameraInfo.STS_SD.STS_SD_PLUG_IN.ordinal()) {
                    } else if (msg.arg1 == CameraInfo.STS_SD.STS_SD_PLUG_OUT.ordinal()) {
                    }
                    break;
            }
        }
    };
    
    public TcpService() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The TcpControl singleton's listener receives every notice sent from send(),
        // parseReport's caller and the receive thread's failure path.
        reportManager = TcpControl.getInstance(this);
        reportManager.setTcpService(this);
        // Static so connect() can reach the Wi-Fi manager; calling connect() before onCreate would
        // throw NullPointerException on the null context, outside the IOException catch.
        context = this;
        Log.d("TcpService", "onCreate");
    }



	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Marks the link disconnected, closes writer and socket and nulls them so the next connect()
	 * and send() build new ones, then flags the receive thread to stop. Closing the socket also
	 * makes a read blocked in that thread throw. With no socket the call does nothing, so a
	 * repeated call is a no-op.
	 */
	public void close() {
		Log.d("TcpService", "\tclose");
		if(socket != null) {
			try {
				connected= false;
				Log.d("TcpService", "socket.close()");
				if(reader != null) {reader.close();reader=null;}
				if(writer != null) {try {writer.close();} catch (IOException e) {e.printStackTrace();} writer=null;}

                if(socket != null){socket.close();socket=null;}
                if(receiveThread != null) {
                    receiveThread.setStopped(true);
                    receiveThread = null;
                }
				
			} catch (IOException e) {
				e.printStackTrace();
				Log.d("TcpService", "e" + e.toString());
			}
		}
	}
	
	//连接TCP服务器
	public boolean connect() {
		Log.d("TcpService", "isConnetSocket:  "+connected);
		// Returns false without a socket when Wi-Fi is not enabled, and false after close() when
		// the socket cannot be reached within 3000 ms or throws any other IOException.
		if(!connected) {
			try {
                 wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
                 if(wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
                    return false;
                 }
                 socket = new Socket();
                 // The server is the DHCP server of the current Wi-Fi link unless drone.host is
                 // set; intToIp turns the packed int into dotted text.
                 serverAddress = useFixedAddress ? fixedAddress:intToIp(wifiManager.getDhcpInfo().serverAddress);
                 Log.d("TcpService", "socketServerAddress:" + serverAddress);
                 socketAddress = new InetSocketAddress(serverAddress, serverPort);
                 if(socketAddress == null){
                     close();
                     return false;
                 }
                 // The socket was created just above, so the check passes; the 3000 ms timeout
                 // bounds how long the thread that called send() or connect() blocks.
                 if(socket != null && !socket.isConnected()) {
                     socket.connect(socketAddress,3000);
                 }
			} catch (IOException e) {
                e.printStackTrace();
                Log.d("TcpService", "e:" + e.toString());
                close();
                return false;
			}

            Log.d("TcpService", "sendTCP Socket  ");
            // Set only after a successful connect, and the receive thread is created after socket
            // is assigned because it captures that socket in its own field.
            connected = true;
            // close() nulls receiveThread, so each new connection starts one fresh reader thread.
            if(receiveThread == null) {
                receiveThread = new ReceiveThread();
                receiveThread.start();
            }
		}
		return connected;
	}

	/**
	 * Connects first if needed, then flattens content to one line: for "A\nB" the device gets "A
	 * B\n". On a write failure the listener gets "tcp_fail_send" on the caller's thread and the
	 * link is closed; otherwise the result is the connection state.
	 */
	public boolean send(String content) {
		if(connect()) {
		    try {
		        Log.d("TcpService", "BufferedWriter: ");
		        // close() nulls writer, so a new connection gets a writer on its own socket's
		        // stream instead of the old one's.
		        if(writer == null&&socket != null){writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));}
                if(writer != null){
                    content = content.replace("\n", " ");
                    content = content + "\n";
                    Log.i("TcpService", "content:" + content);
                    writer.write(content);//写出数据
                    writer.flush();//清空缓存

                }
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("TcpService", "connect fail:" + e.toString());
				reportManager.getListener().onMessage("tcp_fail_send");//连接失败
				close();//有异常才需要关闭
				return false;
			}
		}
        Log.d("TcpService", "sendTCP end ");
		return connected;
	}
	
    /**
     * 解析设备回复的TCP消息，更新相机信息并返回通知类型；无法识别时返回原消息
     */
        private String parseReport(String content) {

        try {
        	JSONObject rootJSon = new JSONObject(content);
        	// REPORT is read as text and converted to an int; a missing key or non-numeric value
        	// throws and the catch returns the raw content. Only 0 and 1 change shared state, and
        	// any other number leaves notice as the raw content.
        	int report = Integer.valueOf(rootJSon.getString("REPORT"));
        	CameraInfo cameraInfo = new CameraInfo();
        	AppManager appManager = AppManager.getInstance();
            Log.e("TcpService", "report=" + report);
        	String notice = content;
        	switch (report) { //设备上报的JSON消息
			case 0: { //内存卡数据
                    Log.e("TcpService", "内存卡数据");
                    // PARAM is parsed again as its own JSON text. With online 0 only the status is
                    // stored, and the three space values are read only when online is nonzero.
                    JSONObject sdcardJSON = new JSONObject(rootJSon.getString("PARAM"));
                    int status = Integer.valueOf(sdcardJSON.getString("online"));
                    cameraInfo.setSdcardStatus(status);
                    if(status != 0) {
                        // A missing or non-numeric space value throws here, before AppManager's
                        // CameraInfo is touched, so a partial report changes nothing shared and
                        // comes back as raw text.
                        cameraInfo.setSdcardFreeSpace(Integer.valueOf(sdcardJSON.getString("freeSpace")));
                        cameraInfo.setSdcardUsedSpace(Integer.valueOf(sdcardJSON.getString("usedSpace")));
                        cameraInfo.setSdcardTotalSpace(Integer.valueOf(sdcardJSON.getString("totalSpace")));
                    }
                    // The shared CameraInfo is created on first use so the update has a target;
                    // the local cameraInfo only carries the parsed values into it.
                    if(appManager.getCameraInfo() == null){
                        appManager.setCameraInfo(new CameraInfo());
                    }
                    appManager.getCameraInfo().setSdcardInfo(cameraInfo);
                    notice = "sdcard_update";
                    break;
        		} 
			case 1: { //电量数据
                Log.e("TcpService", "电量数据");
                // Both charge and power must be present and numeric, or the shared CameraInfo is
                // left as it was and the raw text is returned.
                JSONObject powerJSON = new JSONObject(rootJSon.getString("PARAM"));
                cameraInfo.setCharge(Integer.valueOf(powerJSON.getString("charge")));
                cameraInfo.setPower(Integer.valueOf(powerJSON.getString("power")));
                if(appManager.getCameraInfo() == null){
                    appManager.setCameraInfo(new CameraInfo());
                }
                appManager.getCameraInfo().setPower(cameraInfo);
                notice = "power_update";
                break;
        		} 
			default:
				break;
			}
        	
        	return notice;
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
		}
	    return content;
	    }
	
	//将int ip地址转换成String
	private static String intToIp(int i) {  
		 return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
		           + ( i >> 24 & 0xFF) ;  
		}  

	    /**
	     * The length of the first whole JSON object in text (braces inside its strings aside), or 0
	     * while it is not all there.
	     */
	    private static int reportEnd(CharSequence text) {
	        // Braces count only outside strings. A quote opens a string only inside an object, and
	        // a backslash in a string skips the next character, so an escaped quote does not end
	        // the string.
	        int depth = 0;
	        boolean quoted = false;
	        for (int i = 0; i < text.length(); i++) {
	            char c = text.charAt(i);
	            if (quoted) {
	                if (c == '\\') i++;
	                else if (c == '"') quoted = false;
	            } else if (c == '"' && depth > 0) {
	                quoted = true;
	            } else if (c == '{') {
	                depth++;
	            } else if (c == '}' && depth > 0 && --depth == 0) {
	                return i + 1;
	            }
	        }
	        return 0;
	    }

	    /**
	     * Reads the socket it was created with until stopped or a read fails, keeping text between
	     * reads. stopped is set from close() on another thread and checked only between reads, so
	     * a thread blocked in read ends through the exception that closing the socket causes.
	     */
	    class ReceiveThread extends Thread {

	        private boolean stopped = false;
	        // The socket this thread reads; after close() a newer connection belongs to another thread.
	        private final Socket own = socket;

	        public void setStopped(boolean stopped) {
	            this.stopped = stopped;
	        }

	        @Override
	        public void run() {  
	            // One reader per connection, and the text after the last whole report waits in result
	            // for the next read.
	            InputStreamReader inputStream = null;
	            StringBuffer result = new StringBuffer();
	            while(!stopped){  
					try {
						if(inputStream == null) {
                            // This checks the shared socket: if close() already cleared it, the
                            // thread ends without telling the listener.
                            if(socket == null || socket.getInputStream() == null){
                                stopped = true;
                                close();
                                return;
                            }
                            // One reader for the life of the thread, in the default charset, so
                            // characters it has read ahead are not lost between reads.
                            inputStream = new InputStreamReader(own.getInputStream());

						}
	                    char[] buffer = new char[1024];
	                    int length = 0;
	                    // Up to 1024 characters per read. End of stream (-1) means the device closed
	                    // the link: reported like a read failure.
	                    length = inputStream.read(buffer);
	                    if(length == -1) throw new IOException("end of stream");
	                    if(length !=-1){
	                        result.append(buffer,0,length);
	                        Log.d("TcpService"," append: " + length);
	                    }
	                    
	                    // may be receiving data
	                    if(length > 0) {
	          				receivedLength = receivedLength + length;
	                		Log.d("TcpService", " length: "+receivedLength + " len " + length);
	                        if(inputStream!=null){
                                Log.d("TcpService", " result1: "+ result.toString());
	                    		// Each whole JSON object is one report, whether it took several reads or
	                    		// one read held several.
	                    		for(int end = reportEnd(result); end > 0; end = reportEnd(result)){
	                    			// Example: after the reads {"REPORT":"1", and
	                    			// "PARAM":"..."}{"REP the first pass finds nothing, and the
	                    			// second cuts one report and leaves {"REP in result for the
	                    			// next read. trim drops whitespace such as a newline between
	                    			// reports.
	                    			String report = result.substring(0,end).trim();
	                    			result.delete(0,end);
	                    			Log.d("TcpService", " result2: "+ report);
	                    			String notice = parseReport(report);
	                    			// onMessage runs on this receive thread, not the main thread,
	                    			// once per report, including unknown or malformed ones, which
	                    			// arrive as raw text.
	                    			reportManager.getListener().onMessage(notice);
	                    		}
	                    	}
	          			}
	                    
	                    
	                        
				} catch (IOException e) {
					// Read failures are reported as "tcp_fail_receive" before closing, unless close()
					// already ran and a newer connection took this one's place.
					e.printStackTrace();
					stopped = true;
					Log.d("TcpService", "ReceiveThread e.printStackTrace()");
					if(socket != null && socket != own) return;
					// With socket null after close(), this still runs: the listener gets
					// "tcp_fail_receive", and the second close() finds no socket and does nothing.
					reportManager.getListener().onMessage("tcp_fail_receive");
					close();
	                }
 
	            }
		   	}
	    }

    /**
     * 是否已连接
     */
    public boolean isConnected(){
        // Reflects the flag only: true from a successful connect until close().
        return connected;
    }
    /**
     * Running total of characters read; it is only added to in ReceiveThread and logged.
     */
    int receivedLength = 0;
}
