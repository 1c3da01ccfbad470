/*
 * Feeds H.264 frames queued by another thread into a MediaCodec decoder on its own thread and
 * renders each ready output buffer. queueFrame appends to a synchronized list. run takes frames
 * from the head, replaces the first two with fixed byte strings, prefixes each with 00 00 01, and
 * queues it with a timestamp derived from the frame count and H264Activity.frameRate. A handler is
 * notified once when the first frame starting with 0x65 goes in, and again on each codec error.
 * setCodec and setHandler take effect only for frames handled after the call.
 */
package control;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.tortador.mr100.app.H264Activity;
import com.tortador.mr100.util.Logger;
import com.tornerio.share2.FileHelper;
import com.tornerio.share2.HexUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VideoDecoder extends Thread {
    private String logTag = "DecodeThread";
    private MediaCodec codec=null;

    /**
     * Counts frames actually queued to the codec. It drives both the replacement of the first two
     * frames and the timestamps, and is never reset.
     */
    private int frameCount = 0;
    /**
     * Gets the same increments as frameCount but can be reset, so callers can read how many frames
     * went in since the last reset.
     */
    private int decodedCount = 0;
    /**
     * Set by the first exception and never cleared.
     */
    private boolean decodeError = false;
    private Handler handler =null;
    private int messageWhat;

    // Filled by the stream's thread and emptied by this one.
    private List<byte[]> pendingFrames=Collections.synchronizedList(new ArrayList<byte[]>());
    /**
     * volatile, so stopDecoding from another thread ends the loop at the next check, after the
     * frame in progress.
     */
    private volatile boolean running = true;

    /**
     * Ensures the handler gets the delayed message for one frame only.
     */
    private boolean keyFrameSent = false;
    /**
     * Stays -1 until set; an error still sends this value if setErrorMessageWhat was never called.
     */
    private int errorMessageWhat = -1;

    public void setCodec(MediaCodec codec) {
        this.codec = codec;
    }

    public VideoDecoder() {
    }

    public void queueFrame(byte[] frame){
        pendingFrames.add(frame);
    }

    public int getDecodedCount(){
        return decodedCount;
    }

    public void resetDecodedCount(){
        decodedCount = 0;
    }
    public void setHandler(Handler handler,int messageWhat){
        this.handler= handler;
        this.messageWhat = messageWhat;
    }
    public void setErrorMessageWhat(int errorMessageWhat) {
        this.errorMessageWhat = errorMessageWhat;
    }

    public boolean isDecodeError() {
        return decodeError;
    }

    public void stopDecoding(){
        running = false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void run(){
        while(running){
            if(pendingFrames.size() >0){
                // Only this thread removes entries, so get(0) followed by remove(0) refers to the
                // same frame even though they are separate calls.
                byte[] frame = pendingFrames.get(0);
                pendingFrames.remove(0);
                // Without a codec the frame is dropped, not kept for later.
                if(codec!=null){
                    // 前两帧替换为固定的 SPS / PPS 数据
                    if (frameCount == 0) {
                        frame = HexUtils.hexToBytes("674d001fe5402802d880");
                    } else if (frameCount == 1) {
                        frame = HexUtils.hexToBytes("68ee3112");
                    }
                    try {
                        ByteBuffer[] inputBuffers = codec.getInputBuffers();

                        // The new array is three bytes longer: a 20-byte frame becomes 23 bytes,
                        // with the frame starting at index 3 after 00 00 01.
                        byte[] outData = new byte[frame.length + 3];
                        System.arraycopy(frame, 0, outData, 3, frame.length);
                        outData[0] = 0x00;
                        outData[1] = 0x00;
                        outData[2] = 0x01;

                        // A timeout of -1 waits until an input buffer is free, so this thread
                        // blocks while the codec is full.
                        int inputBufferIndex = codec.dequeueInputBuffer(-1);
                        if (inputBufferIndex >= 0) {
                            // Tests the frame's own first byte, before the prefix; the two
                            // replaced frames are tested too.
                            if (!keyFrameSent && (frame[0] == 0x65)) {
                                if(handler!=null){
                                    // Posted 500 ms later, and only once per decoder.
                                    handler.sendEmptyMessageDelayed(messageWhat,500);
                                }
                                keyFrameSent = true;
                            }
                            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                            inputBuffer.clear();
                            inputBuffer.put(outData, 0, outData.length);
                            // Timestamp in microseconds: at frameRate 25, frameCount 4 gives 4 *
                            // 1000000 / 25 = 160000.
                            codec.queueInputBuffer(inputBufferIndex, 0, outData.length, frameCount * 1000000L / H264Activity.frameRate, 0);
                            frameCount +=1;
                            decodedCount += 1;
                            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                            // Waits up to 100 µs for the first output, then drains whatever is
                            // ready without waiting; each buffer is rendered because the second
                            // argument is true.
                            int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 100);
                            while (outputBufferIndex >= 0) {
                                codec.releaseOutputBuffer(outputBufferIndex, true);
                                outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logger.error(logTag, "printStackTrace:" + e.getMessage());
                        try {
                            Logger.error(logTag, "printStackTrace:   mCodec.spreviewStop();");
                            Logger.error(logTag, "printStackTrace:   mCodec.release();");
                            // Once set, the flag stays true while the loop keeps decoding later
                            // frames.
                            decodeError = true;
                            StringWriter stringWriter = new StringWriter();
                            e.printStackTrace(new PrintWriter(stringWriter));
                            // The full stack trace is appended to Test/log.txt on external
                            // storage.
                            FileHelper.appendLog("decodeError:\n" + stringWriter.toString(),
                                    Environment.getExternalStorageDirectory() + "/Test/", "log.txt");
                            if(handler!=null){
                                handler.sendEmptyMessage(errorMessageWhat);
                            }

                            Logger.error(logTag, "printStackTrace:   mCodec.release();");
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            Logger.error(logTag, "printStackTrace   spreviewStart() e1:" + e1.getMessage());
                        }
                    }
                }
            }else {
                try {
                    // Polls the list every 10 ms while it is empty. An interrupt only cuts one
                    // sleep short and does not end the loop.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
