/*
 * Reads a whole file into a byte array sized from the file's length, copying 1 KB channel reads
 * into it in order.
 */
package com.tornerio.share2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * 文件工具类
 */

public class FileUtils {

    public static byte[] readFileBytes(String filePath) throws IOException {
        File file = new File(filePath);
        long length = file.length();
        // The array is sized once, so the file must not grow while being read; a missing file
        // throws from the RandomAccessFile constructor.
        byte[] bytes = new byte[(int) length];

        RandomAccessFile raf = new RandomAccessFile(file,"r");

        FileChannel channel = raf.getChannel();
        ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
        int len = -1;
        int index = 0;
        try {
        while((len = channel.read(byteBuffer)) != -1) {

            System.arraycopy(byteBuffer.array(), 0, bytes, index, len);
            index += len;
            byteBuffer.clear();
        }
        } finally {
            // Closing the file also closes its channel.
            raf.close();
        }
        // Prints the bytes read next to the expected length through this package's stdout Logger.
        Logger.log("读取文件结束..."+index+"   length:"+length);
        return bytes;
    }
}
