/*
 * Keeps a fixed set of ten 1024-byte heap buffers in a blocking queue, filled once when the class
 * loads. acquire takes a buffer, waiting while none are free, and release resets it and puts it
 * back. Every acquired buffer must be released, or later acquire calls block.
 */
package control;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;

public class BufferPool {
    public static int bufferSize = 1024;

    public static int poolSize = 10;

    public static LinkedBlockingQueue<ByteBuffer> freeBuffers = new LinkedBlockingQueue<>();

    static {
        for (int i = 0; i < poolSize; i++) {
            try {
                freeBuffers.put(ByteBuffer.allocate(bufferSize));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static ByteBuffer acquire() {
        ByteBuffer byteBuffer = null;
        try {
            // If the thread is interrupted while waiting, the method returns null, so callers must
            // handle a null result.
            byteBuffer = freeBuffers.take();
            ((Buffer) byteBuffer).clear();
        } catch (InterruptedException e) {
            System.err.println("获取byteBuffer失败");
            e.printStackTrace();
        }
        return byteBuffer;
    }

    public static void release(ByteBuffer byteBuffer) {
        try {
            ((Buffer) byteBuffer).clear();
            ((Buffer) byteBuffer).limit(bufferSize);
            freeBuffers.put(byteBuffer);
        } catch (InterruptedException e) {
            System.err.println("释放byteBuffer失败");
            e.printStackTrace();
        }
    }
}
