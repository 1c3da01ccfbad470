package com.tortador.mr100.upload;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes reads through to source and reports the running total of bytes read to the listener.
 */
public class ProgressInputStream extends InputStream {
    private InputStream source;
    private UploadEvents.ProgressListener listener;
    private File file;
    private long bytesRead;
    private long lastReported;
    private boolean closed;

    public ProgressInputStream(InputStream source, UploadEvents.ProgressListener listener, File file) {
        this.source = source;
        this.bytesRead = 0;
        this.lastReported = 0;
        this.listener = listener;
        this.file = file;
        this.closed = false;
    }

    @Override
    public int read() throws IOException {
        return countBytes(source.read());
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return countBytes(source.read(b, off, len));
    }

    @Override
    public void close() throws IOException {
        // Closes source too. A second close throws IOException.
        super.close();

        if (!closed) {
            closed = true;
            source.close();
        } else {
            throw new IOException("already closed");
        }
    }

    private int countBytes(int count) {
        // End of stream (-1) and zero-length reads add nothing; count is still returned unchanged.
        if (count > 0) {
            bytesRead += count;
        }
        lastReported = reportProgress(bytesRead, lastReported);
        return count;
    }

    // Notifies the listener once more than 10 KiB have been read since the last report.
    private long reportProgress(long totalBytes, long lastReported) {
        // The threshold is 10240 bytes, strictly exceeded. After a report at 0, one read reaching
        // 10241 fires. The next report comes only once the total passes 20481.
        if ((totalBytes - lastReported) > (1 << 10) * 10) {
            listener.onProgress("FTP_UPLOAD_LOADING", totalBytes, file);

            return totalBytes;
        }
        return lastReported;
    }
}
