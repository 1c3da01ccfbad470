/*
 * Opens one UDP socket toward the host named by the drone.host system property and runs five
 * long-lived workers on a cached thread pool. One receive loop decodes 11-byte responses into a
 * shared ResponseInfo and hands them to the listener. Two loops drain commandQueue and dataQueue
 * onto the socket, and UdpSender and StreamSendThread run alongside them. Callers fill the queues
 * through enqueueCommand and enqueueData after start has created the socket and packets. stop
 * interrupts the workers and closes the socket.
 */
package control;

import android.support.v4.app.FragmentActivity;

import com.tortador.mr100.model.ResponseInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

public class ControlClient {

    /**
     * Created once in start and passed into every decode, so the listener may receive the same
     * instance each time.
     */
    private static ResponseInfo responseInfo;
    /**
     * Only the packet's initial buffer: each send replaces it with the outgoing bytes through
     * setData.
     */
    private static byte[] sendBuffer = new byte[1024];
    /**
     * Eleven bytes matches the length passed to getResponseByte. DatagramSocket drops any bytes of
     * a longer datagram beyond the buffer length.
     */
    private static byte[] receiveBuffer = new byte[11];

    private static String serverIp = System.getProperty("drone.host", "192.168.100.1");
    private static DatagramPacket sendPacket;
    private static DatagramPacket receivePacket;
    private static InetAddress serverAddress;
    /**
     * Shared by the receive loop and both send loops, and closed by stop.
     */
    public static DatagramSocket socket;

    //命令队列
    public static LinkedBlockingQueue<byte[]> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Unbounded, so put does not wait for space. A producer that outpaces QueuedSendThread makes
     * the queue grow.
     */
    public static LinkedBlockingQueue<byte[]> dataQueue = new LinkedBlockingQueue<>();

    private static QueuedSendThread queuedSendThread;
    private static ReceiveThread receiveThread;
    private static SendThread sendThread;
    private static UdpSender udpSender;
    private static StreamSendThread streamThread;
    private static FragmentActivity activity;
    private static ResponseListener listener;
    public static ExecutorService executor;

    /**
     * Resolves the host, opens the socket and builds the packets before any worker starts, because
     * each worker uses socket and the packets from its first pass.
     */
    public static void start(final FragmentActivity activity, final ResponseListener listener) {
        ControlClient.activity = activity;
        ControlClient.listener = listener;
        responseInfo = new ResponseInfo();

        try {
            serverAddress = InetAddress.getByName(serverIp);
        } catch (Exception e) {
            com.tortador.mr100.util.Logger.error("TcpControlClient", "###Exception");
        }

        //打开udp客户端
        try {
            socket = new DatagramSocket();
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Both packets start with the fixed device port. For an unconnected socket the address on
        // receivePacket does not filter what arrives, because receive overwrites it with the
        // sender's address.
        sendPacket = new DatagramPacket(sendBuffer, sendBuffer.length, serverAddress, 9696);
        receivePacket = new DatagramPacket(receiveBuffer, receiveBuffer.length, serverAddress, 9696);
        // A cached pool gives each of the five endless loops its own thread, since none of them
        // returns a thread to the pool.
        executor = Executors.newCachedThreadPool();

        udpSender = new UdpSender();
        streamThread = new StreamSendThread();
        sendThread = new SendThread();
        receiveThread = new ReceiveThread();
        queuedSendThread = new QueuedSendThread();

        executor.submit(receiveThread);
        executor.submit(udpSender);
        executor.submit(streamThread);
        executor.submit(sendThread);
        executor.submit(queuedSendThread);

    }

    /**
     * Ends what start began, when its screen ends: the loops stop on the interrupt and the socket
     * is closed.
     */
    public static void stop() {
        // Loops blocked in take leave on the interrupt. A receive loop blocked in socket.receive
        // gets an IOException once the socket closes, and its next sleep then throws on the
        // pending interrupt, ending the loop.
        executor.shutdownNow();
        if (socket != null) {
            socket.close();
        }
    }

    /**
     * The queue is unbounded, so put in practice returns at once. An interrupt during put reaches
     * the caller.
     */
    public static void enqueueCommand(byte[] data) throws InterruptedException {
        commandQueue.put(data);
    }

    public static void enqueueData(byte[] data) throws InterruptedException {
        dataQueue.put(data);
    }

    /**
     * Called on the receive thread, not on the UI thread.
     */
    public static interface ResponseListener {
        void onResponse(ResponseInfo responseInfo);
    }

    /**
     * The receive loop reads the field on every pass, so a new listener takes effect from the next
     * response.
     */
    public static void setListener(ResponseListener listener) {
        ControlClient.listener = listener;
    }

    /**
     * 数据接收线程
     */
    public static class ReceiveThread extends Thread {
        private boolean stopped = false;

        @Override
        public void run() {

            while (!stopped) {
                boolean received = true;
                try {
                    socket.receive(receivePacket);
                } catch (IOException e2) {
                    e2.printStackTrace();
                    received = false;
                }

                // getData returns the same buffer on every pass, so the response must be decoded
                // before the next receive overwrites it. After a failed receive it holds the previous
                // response, which is not decoded again.
                byte[] data = receivePacket.getData();

                ResponseInfo response = received ? CRC16.getResponseByte(responseInfo, data, 11) : null;

                if (response != null && listener != null) {
                    listener.onResponse(response);
                }

                try {
                    // A 20 ms pause after each receive or failure keeps a failing socket from
                    // turning the loop into a busy spin.
                    sleep(20);
                } catch (InterruptedException e1) {
                    break;
                }

            }
        }
    }

    /**
     * 队列发送包数据
     */
    public static class QueuedSendThread extends Thread {
        private boolean stopped = false;

        @Override
        public void run() {
            while (!stopped) {
                try {
                    byte[] dataBytes = dataQueue.take();
                    // Both send threads share sendPacket, so each sets and sends it under its lock.
                    synchronized (sendPacket) {
                        sendPacket.setData(dataBytes);
                        socket.send(sendPacket);
                    }
                    // Called after the packet leaves the lock, so the other send loop can use
                    // sendPacket meanwhile.
                    CRC16.releaseSendedData(dataBytes);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 发送数据线程
     */
    public static class SendThread extends Thread {
        private boolean stopped = false;

        @Override
        public void run() {
            while (!stopped) {
                try {
                    // Blocks until a command is queued. Commands go out in the order they were
                    // put.
                    byte[] dataBytes = commandQueue.take();
                    synchronized (sendPacket) {
                        sendPacket.setData(dataBytes);
                        socket.send(sendPacket);
                    }
                    CRC16.releaseSendedData(dataBytes);
                } catch (InterruptedException e) {
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
