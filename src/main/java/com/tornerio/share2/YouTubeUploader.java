/*
 * Uploads a video to YouTube in two HTTP steps, using the OAuth bearer token held in the static
 * accessToken. fetchAuthPage clears the token and asks H264Activity to prepare a login. It also
 * starts a watcher that shows the web view if no token arrives within 8 seconds. uploadVideo then
 * posts the metadata, takes the session address from the Location header and passes it to
 * uploadFileChunks, which PUTs the file bytes. The combined result goes to the StatusListener as
 * status 2. Nothing in this class puts a token into accessToken; it only clears it.
 */
package com.tornerio.share2;

import android.util.Log;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.tcp.StatusListener;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class YouTubeUploader {

	public static String authUrl;

	/**
	 * The empty string means no token: the watcher tests for exactly this value, and both upload
	 * requests send whatever is here as the Bearer credential.
	 */
	public static String accessToken = "";
	public static String uploadLocation = "";

	public static void fetchAuthPage() throws IOException {
		// A token from an earlier share must not stop the web view from being shown.
		accessToken = "";
		authUrl = "https://accounts.google.com/o/oauth2/auth?client_id=YOUR_GOOGLE_CLIENT_ID&redirect_uri=http://localhost:8080&scope=https://www.googleapis.com/auth/youtube.upload&response_type=token";
		H264Activity.instance.prepareYoutubeLogin();

		new Thread() {
			@Override
			public void run() {
				// wait needs the monitor of the object it waits on, hence the synchronized block.
				// The wait ends after 8000 ms, or sooner if another thread notifies on
				// YouTubeUploader.class; the token is checked in either case.
				synchronized (YouTubeUploader.class) {
					try {
						YouTubeUploader.class.wait(8 * 1000);
						//8秒后仍未取得令牌则显示webview
						if (accessToken.equals("")) {
							Logger.log("显示webview");
							H264Activity.instance.onStatusChanged(H264Activity.showWebViewStatus, true);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

		}.start();
		// This request runs on the caller's thread while the watcher waits; its body or status
		// code is only logged, never parsed.
		HttpURLConnection conn = (HttpURLConnection) new URL(authUrl).openConnection();
		try {
		conn.setRequestMethod("GET");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		conn.getOutputStream().close();
		int code = conn.getResponseCode();
		if(code==200){
			InputStream in = conn.getInputStream();
        	int len = 0;
        	byte [] b = new byte[1024];
        	StringBuffer data = new StringBuffer("");
        	while((len=in.read(b))!=-1){
        		data.append(new String(b, 0, len));
        	}
        	in.close();
        	Log.i("testaaa","返回的数据:"+data.toString()+" url:"+conn.getURL());
		}else{
        	Log.i("testaaa","返回的数据:"+conn.getResponseCode()+" url:"+conn.getURL());
		}
		} finally {
		conn.disconnect();
		}
	}

	/**
	 * Opens a resumable session by POSTing the JSON metadata, with the file's size and type
	 * announced in the X-Upload headers. The file bytes are sent only after a 200 reply. Unless
	 * the listener is null, it always gets onStatusChanged(2, succeeded), including after an
	 * IOException.
	 */
	public static void uploadVideo(StatusListener listener,String title,String desc,File file) throws IOException{
		boolean succeeded = true;
		try {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://www.googleapis.com/upload/youtube/v3/videos?uploadType=resumable&part=snippet,status,contentDetails").openConnection();
		
		try {
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		
		
		StringBuffer data = new StringBuffer();
		//视屏信息准备
		data.append("{");
		data.append("\"snippet\": {");
		// JSONObject.quote adds the surrounding quotes and escapes the text, so the title say "hi"
		// is written as "say \"hi\"" and the JSON stays valid.
		data.append("\"title\": " + JSONObject.quote(title) + ",");
		data.append("\"description\": " + JSONObject.quote(desc) + ",");
		data.append("\"categoryId\": 22");
		data.append("},");
		data.append("\"status\": {");
		data.append("\"privacyStatus\": \"public\"");
		data.append("}");
		data.append("}");
		Log.i("testaaa", "length:"+data.length());
		//子节数组长度
		int length = data.toString().getBytes("UTF-8").length;
		conn.setRequestProperty("Authorization", "Bearer " + accessToken);
		conn.setRequestProperty("Content-Length", length+"");
		conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		conn.setRequestProperty("X-Upload-Content-Length", ""+file.length());
		conn.setRequestProperty("X-Upload-Content-Type", "video/*");
		OutputStream os = conn.getOutputStream();
		Log.i("testaaa", "token:"+(accessToken.equals("") ? "" : "***"));
		Log.i("testaaa", "lengthdddd:"+length);
		os.write(data.toString().getBytes("UTF-8"));
		os.flush();
		os.close();
		int code = conn.getResponseCode();
		if(code==200){
			uploadLocation = conn.getHeaderField("Location");
			// Runs before this connection's body is read. The share succeeds only when the
			// file upload does.
			succeeded = uploadFileChunks(uploadLocation,file);
			InputStream in = conn.getInputStream();
        	int len = 0;
        	byte [] b = new byte[1024];
        	StringBuffer data2 = new StringBuffer("");
        	while((len=in.read(b))!=-1){
        		data2.append(new String(b, 0, len));
        	}
        	in.close();
        	Log.i("testaaa","返回的数据:"+data2.toString());
        	

		}else{
			succeeded = false;
        	Log.i("testaaa","返回的数据:"+conn.getResponseCode()+" msg:"+conn.getResponseMessage());
		}
		} finally {
		conn.disconnect();
		}
		} catch (IOException e) {
			// An unreachable server fails the share, which is still reported below.
			e.printStackTrace();
			succeeded = false;
		}
		if(listener!=null){
			listener.onStatusChanged(2, succeeded);
			Log.e("SHARE_ONE_YOUTUBE", "2");
		}
	}

	/**
	 * Sends the whole file in one PUT to the session address, reading it 1024 bytes at a time. It
	 * returns true only for status 201, so any other code, 200 included, counts as failure, and
	 * I/O errors propagate to the caller.
	 */
	public static boolean uploadFileChunks(String uploadLocation,File file) throws IOException{
		HttpURLConnection conn = (HttpURLConnection) new URL(uploadLocation).openConnection();
		
		try {
		conn.setRequestMethod("PUT");
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		
		conn.setRequestProperty("Authorization", "Bearer " + accessToken);
		conn.setRequestProperty("Content-Length", file.length()+"");
		conn.setRequestProperty("Content-Type", "video/*");
		// Streams the body as it is written instead of holding the whole file in memory.
		conn.setFixedLengthStreamingMode((int) file.length());
		OutputStream os = conn.getOutputStream();


		
		byte[] by = new byte[1024];
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		int total = 0;
		int len = 0;
		try {
		while((len=raf.read(by))!=-1){
			// The running total counts bytes written so far: a 2500-byte file goes out as 1024,
			// 1024 and 452 bytes, and the log shows 1024, 2048 and 2500.
			total+=len;
			Log.i("testaaa", "正在写出文件:  "+total);
			os.write(by,0,len);
		}
		os.flush();
		os.close();
		} finally {
		raf.close();
		}
		int code = conn.getResponseCode();
		if(code==201){
        	Log.i("testaaa","上传成功");
			InputStream in = conn.getInputStream();
        	int len2 = 0;
        	byte [] b = new byte[1024];
        	StringBuffer data = new StringBuffer("");
        	while((len2=in.read(b))!=-1){
        		data.append(new String(b, 0, len2));
        	}
        	in.close();
        	Log.i("testaaa","返回的数据:"+data.toString());
        	

		}else{
			
        	Log.i("testaaa","返回的数据:"+conn.getResponseCode()+" msg:"+conn.getResponseMessage());
		}
		return code==201;
		} finally {
		conn.disconnect();
		}
	}
}
