/*
 * Connects an FTPClient to the host named by the drone.host system property, or a built-in
 * default, logs in anonymously and stores one local file into a remote directory in passive,
 * binary mode. Each outcome reaches the ProgressListener as a step name, a byte count and the
 * file. A connect or login failure returns or throws before the local file is opened. An
 * IOException at either stage is reported first and then rethrown to the caller.
 */
package com.tortador.mr100.upload;

import android.content.Context;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Uploads a file to the drone's FTP server (the drone's address, anonymous login) and reports the steps
 * FTP_CONNECT_FAIL, FTP_UPLOAD_LOADING (through ProgressInputStream), FTP_UPLOAD_SUCCESS and FTP_UPLOAD_FAIL.
 */
public class UploadEvents {
    private static UploadEvents instance;
    private Context context;

    public interface ProgressListener {
        void onProgress(String step, long bytes, File file);
    }

    private UploadEvents(Context context) {
        this.context = context;
    }

    /**
     * The instance is created lazily. The first context is kept, and the context passed on any
     * later call is ignored.
     */
    public static UploadEvents getInstance(Context context) {
        if (instance == null) {
            instance = new UploadEvents(context);
        }
        return instance;
    }

    public void uploadFile(File file, String remoteDir, ProgressListener listener) throws IOException {
        FTPClient ftp = new FTPClient();
        try {
            ftp.connect(System.getProperty("drone.host", "192.168.100.1"));
            // A reply outside 2xx or a refused login ends the upload here without an exception, so
            // the caller learns of it only through the step.
            if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login("anonymous", "")) {
                listener.onProgress("FTP_CONNECT_FAIL", 0, file);
                return;
            }
        } catch (IOException e) {
            listener.onProgress("FTP_CONNECT_FAIL", 0, file);
            throw e;
        }
        FileInputStream source = new FileInputStream(file);
        try {
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            // The && skips the store when the directory cannot be entered, so a missing remote
            // directory reports FTP_UPLOAD_FAIL with 0 bytes.
            boolean stored = ftp.changeWorkingDirectory(remoteDir)
                    && ftp.storeFile(file.getName(), new ProgressInputStream(source, listener, file));
            listener.onProgress(stored ? "FTP_UPLOAD_SUCCESS" : "FTP_UPLOAD_FAIL", stored ? file.length() : 0, file);
            ftp.logout();
        } catch (IOException e) {
            listener.onProgress("FTP_UPLOAD_FAIL", 0, file);
            throw e;
        } finally {
            // This runs after success, failure and exceptions alike, closing the local file before
            // the connection is dropped.
            source.close();
            ftp.disconnect();
        }
    }
}
