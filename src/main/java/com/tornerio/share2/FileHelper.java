/*
 * Static file helpers: whole-file text read and write through a pooled ByteBuffer from BufferPool,
 * recursive size sums, megabyte formatting, and appending records to a log file, creating its
 * folder and file as needed. Read and write release their buffer in finally, so the pool gets it
 * back on every path.
 */
package com.tornerio.share2;

import android.util.Log;

import control.BufferPool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public class FileHelper {
    public static void deleteFile(String path) {
        // A null or missing path does nothing.
        if (path == null) return;
        File f = new File(path);
        if (f != null && f.exists()) {
            f.delete();
        }
    }

    public static String readText(String filePath) {
        ByteBuffer buf = BufferPool.acquire();
        File f = new File(filePath);
        // If the file is missing, size stays 0 and the method returns an empty string.
        int size = 0;
        RandomAccessFile file = null;
        String content = "";
        try {
            if (f.exists()) {
                file = new RandomAccessFile(
                        filePath, "r");
                FileChannel channel = file.getChannel();

                size = (int) channel.size();
                // Precondition: the file fits in the pooled buffer, since a limit beyond capacity
                // throws an exception that is not one of those caught here.
                buf.limit(size);
                while (buf.hasRemaining()) {
                    channel.read(buf);
                }
                file.close();
                channel.close();
            }

            // Decoded while the buffer is still held, before another caller can take it.
            content = new String(buf.array(), 0, size);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            BufferPool.release(buf);
        }

        return content;
    }

    public static void writeText(String s, String filePath) {
        if (filePath != null) {
            ByteBuffer buffer = BufferPool.acquire();
            RandomAccessFile raf = null;
            FileChannel channel = null;
            try {
                // Mode "rw" writes from offset 0 without truncating; the file is cut to the new
                // text after the write.
                raf = new RandomAccessFile(filePath, "rw");
                channel = raf.getChannel();
                // Bytes use the platform default charset, as readText's decoding does; text longer
                // than the buffer makes put overflow, and the catch below only prints it.
                byte[] bytes = s.getBytes();
                int amount = bytes.length;
                buffer.put(bytes);
                // Rewinding to 0 and limiting to the byte count makes the write loop send exactly
                // the new bytes.
                buffer.position(0);
                buffer.limit(amount);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
                channel.truncate(amount);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (raf != null) {
                        raf.close();
                    }
                    if (channel != null) {
                        channel.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                BufferPool.release(buffer);
            }
        }
    }

    /**
     * 递归计算路径下文件的大小
     */
    public static long getFolderSize(File dir) {
        long size = 0;
        // A plain file counts its length; a directory sums its children recursively. A missing
        // path or an unreadable directory (listFiles gives null) adds 0.
        if (dir.isFile()) {
            size += dir.length();
        } else {
            File[] subFiles = dir.listFiles();
            if (subFiles != null) {
                for (File subFile : subFiles) {
                    size += getFolderSize(subFile);
                }
            }
        }
        return size;
    }

    /**
     * 转换文件大小 0.00
     */
    public static String formatSize(long size) {
        // Divides by 1024 twice to give megabytes. The pattern needs no integer digit, so 524288
        // bytes prints as .50 and 3145728 as 3.00; sizes of 1073741824 bytes or more give "size
        // Error".
        DecimalFormat df = new DecimalFormat("####.00");
        if (size < 1073741824L) {
            float temp = (float) size / 1024;
            temp = temp / 1024;
            return df.format(temp);
        }
        return "size Error";
    }

    public static void appendLog(String content, String dir,String fileName) {
        createFile(dir, fileName);

        // dir is joined without a separator, so it must end with one; both FacebookShare callers
        // pass a trailing slash.
        String path = dir + fileName;

        content += "\r\n";
        try {
            File logFile = new File(path);
            // Checked again because makeDirs creates only the last folder level; mkdirs here also
            // creates missing parents.
            if (!logFile.exists()) {
                Log.d("TestFile", "Create the file:" + path);
                logFile.getParentFile().mkdirs();
                logFile.createNewFile();
            }


            // Mode rwd writes content synchronously to storage; seeking to the current length
            // appends after existing text.
            RandomAccessFile randomFile = new RandomAccessFile(logFile, "rwd");

            randomFile.seek(logFile.length());

            randomFile.write(content.getBytes());

            randomFile.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on write File:" + e);
        }
    }

    /**
     * 创建文件
     *
     * @param dirPath 文件夹路径
     * @param fileName 文件名
     */
    public static File createFile(String dirPath, String fileName) {
        makeDirs(dirPath);
        File file = null;
        try {
            // The File is returned whether or not creation succeeded; exceptions are only printed.
            file = new File(dirPath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    /**
     * 创建文件夹
     *
     * @param dirPath 文件夹路径
     */
    public static void makeDirs(String dirPath) {
        try {
            File file = new File(dirPath);
            if (!file.exists()) {
                // mkdir creates just this level, so a missing parent leaves the folder uncreated.
                file.mkdir();
            }
        } catch (Exception e) {
            Log.i("error:", e + "");
        }
    }
}
