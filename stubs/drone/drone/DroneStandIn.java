package drone;

import com.tortador.mr100.config.CommandCodes.CommandType;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the drone (a device), on 127.0.0.1. Plain, but its answers follow from what it is sent:
 * - TCP 4646: one JSON command per line ({"CMD":ordinal of CommandCodes.CommandType,"PARAM":...}); replies one JSON
 *   object per write ({"CMD":n,"RESULT":0|1,...}, SYS_PARAM_GET with its PARAM), keeps the camera values it is set,
 *   and pushes REPORT 0 (SD card) and REPORT 1 (battery).
 * - UDP 9696: reads control and GPS frames in libcrc16's format (header 0xFA, CRC-16/MODBUS) and sends 11-byte status
 *   frames to the source of the last packet every 100 ms. Flag bits: 0 take-off / land, 1 emergency stop, 2 follow-me,
 *   3 return and land, 4 surround, 5 compass horizontal, 6 compass vertical, 7 accelerometer calibration.
 * - FTP 21 (anonymous, folder "mnt"): the firmware package; FIRMWARE_UPDATE(version) installs "version.zip" from it.
 * Run alone: java -cp <test class path> drone.DroneStandIn
 */
public class DroneStandIn {
    public static final int TCP_PORT = 4646;
    public static final int UDP_PORT = 9696;
    public static final int FTP_PORT = 21;
    private static final int TICK_MS = 100;

    private final InetAddress host;
    private ServerSocket server;
    private DatagramSocket udp;
    private FtpServer ftp;
    private File ftpHome;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private volatile boolean running;
    private volatile SocketAddress peer;
    private volatile boolean quiet;

    // flight controller
    private int flags;
    private int armed;
    private boolean flying, landed = true, autoLand, comeOn, rote360, surroundDone, followMe;
    private int landingTicks;
    private int calibration = -1; // 5, 6 or 7 while a calibration runs
    private int calibProgress;
    private boolean magXYCalib, magZCalib, insCalib;
    private int batVal = 840;
    private int faults; // init-ok bits of status byte 4 reported as failed: 2 GPS, 4 compass, 8 accelerometer, 16 barometer
    private int flightTicks, surroundTicks;
    private int controlFrames, gpsFrames, badFrames;
    private int throttle, roll, pitch, yaw, mode, option;
    private double latitude, longitude;
    private int heading, declination = -1;

    // camera
    private int brightness, contrast, exposure, whiteBalance, led;
    private String wifiName = "MR100_5A3C", wifiPassword = "12345678";
    private String firmware = "0.7.15";
    private boolean recording, previewing;
    private int photos, recordTicks;
    private int cardUsed = 120;
    private final int cardTotal = 7580;
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());

    public DroneStandIn() {
        try {
            host = InetAddress.getByName("127.0.0.1");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        DroneStandIn drone = new DroneStandIn();
        if (args.length > 0) {
            drone.setFirmware(args[0]);
        }
        drone.start();
        System.out.println("drone stand-in on 127.0.0.1: TCP " + TCP_PORT + ", UDP " + UDP_PORT + ", FTP " + FTP_PORT);
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        running = true;
        try {
            server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(host, TCP_PORT));
            udp = new DatagramSocket(null);
            udp.setReuseAddress(true);
            udp.bind(new InetSocketAddress(host, UDP_PORT));
            startFtp();
        } catch (IOException e) {
            stop(); // frees the ports already bound
            throw e;
        }
        thread("drone-tcp", this::acceptLoop);
        thread("drone-udp", this::udpLoop);
        thread("drone-tick", this::tickLoop);
    }

    public void stop() {
        running = false;
        try {
            if (server != null) {
                server.close();
            }
        } catch (IOException ignored) {
        }
        if (udp != null) {
            udp.close();
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
        if (ftp != null) {
            ftp.stop();
        }
    }

    private void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void startFtp() throws IOException {
        ftpHome = Files.createTempDirectory("drone-ftp").toFile();
        new File(ftpHome, "mnt").mkdir();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(FTP_PORT);
        factory.addListener("default", listener.createListener());
        ConnectionConfigFactory config = new ConnectionConfigFactory();
        config.setAnonymousLoginEnabled(true);
        factory.setConnectionConfig(config.createConnectionConfig());
        BaseUser user = new BaseUser();
        user.setName("anonymous");
        user.setHomeDirectory(ftpHome.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        try {
            factory.getUserManager().save(user);
            ftp = factory.createServer();
            ftp.start();
        } catch (Exception e) {
            throw new IOException("FTP server", e);
        }
    }

    // ---------------------------------------------------------------- TCP

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                thread("drone-tcp-client", () -> serve(s));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    String reply = answer(line.trim());
                    pause(ANSWER_MS);
                    send(s, reply);
                }
            }
        } catch (IOException ignored) {
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A drone answers a command over Wi-Fi a moment after it gets it, never at once. */
    private static final int ANSWER_MS = 100;

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    /** One JSON object per write, a little apart, so that the app reads each alone. */
    private void send(Socket s, String json) {
        synchronized (s) {
            try {
                OutputStream out = s.getOutputStream();
                out.write(json.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException ignored) {
            }
            pause(30);
        }
    }

    private void broadcast(String json) {
        Socket[] all;
        synchronized (clients) {
            all = clients.toArray(new Socket[0]);
        }
        for (Socket s : all) {
            send(s, json);
        }
    }

    /** The reply to one command line. */
    synchronized String answer(String line) {
        try {
            JSONObject request = new JSONObject(line);
            int cmd = request.getInt("CMD");
            JSONObject reply = new JSONObject().put("CMD", cmd);
            if (cmd < 0 || cmd >= CommandType.values().length) {
                return reply.put("RESULT", 1).toString();
            }
            CommandType type = CommandType.values()[cmd];
            commands.add(type.name());
            int result = 0;
            // the camera takes no image settings while it records
            if (recording && type.ordinal() >= CommandType.CMD_REQ_BRIGHTNESS_SET.ordinal()
                    && type.ordinal() <= CommandType.CMD_REQ_AUTO_AWB_SET.ordinal()) {
                return reply.put("RESULT", 1).toString();
            }
            switch (type) {
                case CMD_REQ_SYS_PARAM_GET:
                    reply.put("PARAM", params());
                    break;
                case CMD_REQ_BRIGHTNESS_SET:
                    brightness = range(request, -4, 4);
                    break;
                case CMD_REQ_CONTRAST_SET:
                    contrast = range(request, -4, 4);
                    break;
                case CMD_REQ_AE_SET:
                    exposure = range(request, -4, 4);
                    break;
                case CMD_REQ_AUTO_AWB_SET:
                    whiteBalance = range(request, 0, 5);
                    break;
                case CMD_REQ_LED_IND_SET:
                    led = range(request, 0, 2);
                    break;
                case CMD_REQ_NET_SSID:
                case CMD_REQ_NET_PASSWORD:
                    result = setWifi(request) ? 0 : 1;
                    break;
                case CMD_REQ_FACTORY_RESTORE_SET:
                    brightness = contrast = exposure = whiteBalance = led = 0;
                    break;
                case CMD_REQ_VID_ENC_PREVIEW_ON:
                    previewing = true;
                    break;
                case CMD_REQ_VID_ENC_PREVIEW_OFF:
                    previewing = false;
                    break;
                case CMD_REQ_VID_ENC_CAPTURE: {
                    int count = Math.max(1, values(request)[0]);
                    if (cardTotal - cardUsed < 2 * count) {
                        result = 1;
                    } else {
                        photos += count;
                        cardUsed += 2 * count;
                        reportCardLater();
                    }
                    break;
                }
                case CMD_REQ_VID_ENC_START:
                    result = recording ? 1 : 0;
                    recording = true;
                    break;
                case CMD_REQ_VID_ENC_STOP:
                    result = recording ? 0 : 1;
                    if (recording) {
                        recording = false;
                        cardUsed += Math.max(1, recordTicks / 10);
                        recordTicks = 0;
                        reportCardLater();
                    }
                    break;
                case CMD_REQ_DATE_TIME_SET:
                    result = text(request).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") ? 0 : 1;
                    break;
                case CMD_REQ_FIRMWARE_UPDATE:
                    result = install(text(request)) ? 0 : 1;
                    break;
                default:
                    break;
            }
            return reply.put("RESULT", result).toString();
        } catch (JSONException e) {
            return "{\"RESULT\":1}";
        }
    }

    private JSONObject params() throws JSONException {
        return new JSONObject()
                .put("M_BATTERY", 0)
                .put("M_BHT", brightness)
                .put("M_AWB", whiteBalance)
                .put("M_LED_MODE", led)
                .put("M_AE", exposure)
                .put("M_CTS", contrast)
                .put("FirmWare", firmware)
                .put("M_CARD", card())
                .put("Wifi_Param", new JSONObject().put("ssid", wifiName).put("pass_phrase", wifiPassword));
    }

    private JSONObject card() throws JSONException {
        return new JSONObject().put("online", 1).put("freeSpace", cardTotal - cardUsed).put("usedSpace", cardUsed)
                .put("totalSpace", cardTotal);
    }

    /** The request's values, in the order they were given (PARAM first). */
    private static int[] values(JSONObject request) {
        List<Integer> found = new ArrayList<>();
        collect(request, found);
        int[] out = new int[Math.max(2, found.size())];
        for (int i = 0; i < found.size(); i++) {
            out[i] = found.get(i);
        }
        return out;
    }

    private static void collect(Object value, List<Integer> found) {
        if (value instanceof JSONObject) {
            JSONObject o = (JSONObject) value;
            if (o.has("PARAM")) {
                collect(o.opt("PARAM"), found);
            }
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("CMD") && !key.equals("PARAM")) {
                    collect(o.opt(key), found);
                }
            }
        } else if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                collect(((JSONArray) value).opt(i), found);
            }
        } else if (value instanceof Number) {
            found.add(((Number) value).intValue());
        } else if (value instanceof String) {
            try {
                found.add(Integer.parseInt(((String) value).trim()));
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static int range(JSONObject request, int min, int max) {
        return Math.max(min, Math.min(max, values(request)[0]));
    }

    private static String text(JSONObject request) {
        Object p = request.opt("PARAM");
        return p == null ? "" : p.toString();
    }

    /** Wi-Fi name (at most 32 characters) and password (8 or more) from the request's string values (ssid then password). */
    private boolean setWifi(JSONObject request) throws JSONException {
        Object p = request.opt("PARAM");
        JSONObject o = p instanceof JSONObject ? (JSONObject) p : request;
        String ssid = o.optString("ssid", o.optString("SSID", null));
        String pass = o.optString("pass_phrase", o.optString("password", o.optString("PASSWORD", null)));
        if (ssid == null && p instanceof String) {
            ssid = (String) p;
        }
        if ((ssid == null || ssid.isEmpty()) && (pass == null || pass.isEmpty())) {
            return false;
        }
        if (pass != null && !pass.isEmpty() && pass.length() < 8) {
            return false;
        }
        if (ssid != null && ssid.length() > 32) {
            return false;
        }
        if (ssid != null && !ssid.isEmpty()) {
            wifiName = ssid;
        }
        if (pass != null && !pass.isEmpty()) {
            wifiPassword = pass;
        }
        return true;
    }

    /** Installs "<version>.zip" uploaded to the FTP folder mnt, if it is a zip. */
    private boolean install(String version) {
        File pkg = new File(new File(ftpHome, "mnt"), version + ".zip");
        try {
            byte[] head = new byte[2];
            if (version.isEmpty() || !pkg.isFile() || pkg.length() < 4) {
                return false;
            }
            try (java.io.FileInputStream in = new java.io.FileInputStream(pkg)) {
                if (in.read(head) != 2 || head[0] != 'P' || head[1] != 'K') {
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        firmware = version;
        return true;
    }

    private void reportCardLater() {
        thread("drone-report", () -> {
            pause(100);
            try {
                broadcast(new JSONObject().put("REPORT", 0).put("PARAM", card()).toString());
            } catch (JSONException ignored) {
            }
        });
    }

    // ---------------------------------------------------------------- UDP

    private void udpLoop() {
        byte[] buf = new byte[64];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (running) {
            try {
                packet.setLength(buf.length);
                udp.receive(packet);
                boolean first = peer == null;
                peer = packet.getSocketAddress();
                frame(buf, packet.getLength());
                if (first) {
                    sendStatus();
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    static int crc(byte[] b, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= b[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }

    private static boolean valid(byte[] b, int len) {
        return len >= 4 && (b[0] & 0xFF) == 0xFA && crc(b, len - 3) == ((b[len - 3] & 0xFF) | (b[len - 2] & 0xFF) << 8);
    }

    private static int int32(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | b[i + 3] << 24;
    }

    /** One control (13 B) or GPS (17 B) frame. */
    synchronized void frame(byte[] b, int len) {
        if (!valid(b, len)) {
            badFrames++;
            return;
        }
        if (b[1] == 1 && len == 13) {
            controlFrames++;
            int previous = flags;
            flags = b[3] & 0xFF;
            throttle = b[4] & 0xFF;
            roll = b[5];
            pitch = b[6];
            yaw = b[7];
            mode = b[8] & 0xFF;
            option = b[9] & 0xFF;
            int rising = flags & ~previous;
            if ((rising & 1) != 0) {
                takeOffOrLand();
            }
            if ((rising & 2) != 0) {
                motorsOff();
            }
            followMe = (flags & 4) != 0;
            if ((rising & 8) != 0 && flying) {
                comeOn = true;
                landingTicks = 30;
            }
            if ((flags & 16) == 0) {
                surroundDone = false;
                rote360 = false;
            } else if ((rising & 16) != 0 && flying && !surroundDone) {
                rote360 = true;
                surroundTicks = 0;
            }
            if ((rising & 32) != 0 && !flying) {
                calibrate(5);
            }
            if ((rising & 64) != 0 && calibration == -1 && magXYCalib && !flying) {
                calibrate(6);
            }
            if ((rising & 128) != 0 && !flying) {
                calibrate(7);
            }
        } else if (b[1] == 2 && len == 17) {
            gpsFrames++;
            latitude = int32(b, 3) / 1e7;
            longitude = int32(b, 7) / 1e7;
            int value = (short) ((b[11] & 0xFF) | (b[12] & 0xFF) << 8);
            if (b[13] == 1) {
                declination = value;
            } else {
                heading = value;
            }
        } else {
            badFrames++;
        }
    }

    private void takeOffOrLand() {
        if (!flying && batVal > 700) {
            armed = 2;
            flying = true;
            landed = false;
            autoLand = false;
            comeOn = false;
        } else if (flying && landingTicks == 0) {
            autoLand = true;
            landingTicks = 20;
        }
    }

    private void motorsOff() {
        armed = 0;
        flying = false;
        landed = true;
        autoLand = comeOn = rote360 = followMe = false;
        landingTicks = 0;
    }

    private void calibrate(int which) {
        calibration = which;
        calibProgress = 0;
        if (which == 5) {
            magXYCalib = false;
            magZCalib = false;
        } else if (which == 6) {
            magZCalib = false;
        } else {
            insCalib = false;
        }
    }

    private void tickLoop() {
        int ticks = 0;
        while (running) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
            tick();
            sendStatus();
            if (++ticks % 50 == 0) {
                try {
                    broadcast(new JSONObject().put("REPORT", 1)
                            .put("PARAM", new JSONObject().put("charge", 0).put("power", power())).toString());
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /** Advances the drone by one tick: landing, surround turn, calibration progress, battery. */
    synchronized void tick() {
        if (landingTicks > 0 && --landingTicks == 0) {
            motorsOff();
        }
        if (rote360 && ++surroundTicks >= 80) {
            rote360 = false;
            surroundDone = true;
        }
        if (calibration != -1) {
            calibProgress = Math.min(100, calibProgress + 10);
            if (calibProgress == 100) {
                if (calibration == 5) {
                    magXYCalib = true;
                } else if (calibration == 6) {
                    magZCalib = true;
                } else {
                    insCalib = true;
                }
                calibration = -1;
                calibProgress = 0;
            }
        }
        if (armed != 0 && ++flightTicks % 20 == 0 && batVal > 600) {
            batVal--;
        }
        if (recording) {
            recordTicks++;
        }
    }

    private int power() {
        return Math.max(0, Math.min(100, (batVal - 700) * 100 / 140));
    }

    /** The 11-byte status frame, as libcrc16 reads it. */
    synchronized byte[] status() {
        byte[] f = new byte[11];
        f[0] = (byte) 0xFA;
        f[1] = (byte) batVal;
        f[2] = (byte) (batVal >> 8);
        f[3] = (byte) ((batVal <= 700 ? 1 : 0) | (rote360 ? 2 : 0) | (comeOn ? 4 : 0) | (flying ? 8 : 0)
                | (autoLand ? 16 : 0) | (landed ? 32 : 0));
        f[4] = (byte) (1 | (2 | 4 | 8 | 16) & ~faults | (insCalib ? 32 : 0) | (magXYCalib ? 64 : 0) | (magZCalib ? 128 : 0));
        f[5] = (byte) (armed | 10 << 2);
        f[6] = (byte) calibProgress;
        f[7] = 50;
        f[8] = 0;
        int c = crc(f, 9);
        f[9] = (byte) c;
        f[10] = (byte) (c >> 8);
        return f;
    }

    private void sendStatus() {
        SocketAddress to = peer;
        if (to != null && running && !quiet) {
            byte[] f = status();
            try {
                udp.send(new DatagramPacket(f, f.length, to));
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- state, for tests and the start

    public synchronized int getArmed() { return armed; }
    public synchronized boolean isFlying() { return flying; }
    public synchronized boolean isLanded() { return landed; }
    public synchronized boolean isFollowMe() { return followMe; }
    public synchronized boolean isSurround() { return rote360; }
    public synchronized int getFlags() { return flags; }
    public synchronized int getCalibProgress() { return calibProgress; }
    /** The aircraft is moved or meets magnetic interference: a running calibration is lost, not done. */
    public synchronized void disturb() { calibration = -1; calibProgress = 0; }
    public synchronized boolean isCompassXYDone() { return magXYCalib; }
    public synchronized boolean isCompassZDone() { return magZCalib; }
    public synchronized boolean isAccelerometerDone() { return insCalib; }
    public synchronized int getControlFrames() { return controlFrames; }
    public synchronized int getGpsFrames() { return gpsFrames; }
    public synchronized int getBadFrames() { return badFrames; }
    public synchronized int[] getSticks() { return new int[] {throttle, roll, pitch, yaw, mode, option}; }
    public synchronized double[] getPosition() { return new double[] {latitude, longitude, heading, declination}; }
    public synchronized int getBatVal() { return batVal; }
    /** Battery in 1/100 V; at 700 or below the drone reports low battery and will not take off. */
    public synchronized void setBatVal(int value) { batVal = value; }
    /** A sensor that failed to start (status byte 4 bits, see faults). */
    public synchronized void setFaults(int bits) { faults = bits; }
    public synchronized int getBrightness() { return brightness; }
    public synchronized int getContrast() { return contrast; }
    public synchronized int getExposure() { return exposure; }
    public synchronized int getWhiteBalance() { return whiteBalance; }
    public synchronized int getLed() { return led; }
    public synchronized String getWifiName() { return wifiName; }
    public synchronized String getWifiPassword() { return wifiPassword; }
    public synchronized String getFirmware() { return firmware; }
    public synchronized void setFirmware(String version) { firmware = version; }
    public synchronized int getPhotos() { return photos; }
    public synchronized boolean isRecording() { return recording; }
    public synchronized boolean isPreviewing() { return previewing; }
    public synchronized int getCardUsed() { return cardUsed; }
    /** While quiet the drone sends no status frames (a lost link); it still reads what it is sent. */
    public void setQuiet(boolean quiet) { this.quiet = quiet; }
    /** Writes each part to the app as it is, in writes of its own: a report split in two, or two reports at once. */
    public void write(String... parts) { for (String part : parts) broadcast(part); }
    /** Names of the CommandType values received over TCP, in order. */
    public List<String> getCommands() { synchronized (commands) { return new ArrayList<>(commands); } }
    /** The files uploaded by FTP to the folder mnt. */
    public File getUploadFolder() { return new File(ftpHome, "mnt"); }
}
