/*
 * Stand-in camera: a plain stand-in for the Miku camera device, which is not part of this build.
 * It serves the camera's live link on this machine (loopback) as a WebSocket, written by hand on
 * java.net.ServerSocket, at /devices/{deviceId}/pipe, and start() points the app's signal server
 * setting (system property "mikucare.signal.url", read by pipe.PeerConnectionClient) at it. It
 * answers the API channel from its own state (LED, IR mode, brightness, sensitivity, saved and
 * scanned Wi-Fi networks, playlist, volume, standby, ROI), gives one time passwords (kept by the
 * stand-in cloud), admits only the phones the cloud says are its owner's or friends (others are
 * closed with 4001, "friend required"), and sends a
 * heartbeat, respiration and temperature packets every second, sleep and baseband packets every
 * five seconds and small JPEG video frames ten times a second, in the formats the app's pipe.data
 * classes read: text frames are JSON, binary frames carry one tag byte ('V', 'R', 'T', 'S', 'B')
 * before the little-endian packet.
 */
package com.taldalio.mikucare.stubs.camera;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taldalio.mikucare.stubs.server.StandInServers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * A daemon thread accepts sockets and gives each its own daemon reader, which upgrades the
 * connection, checks the path and the cloud's admission, then decodes frames until a close or an
 * error drops the peer. A single-thread scheduler runs onTick every 100 ms, so tick counts tenths
 * of a second: tick % 10 paces the one-second packets, tick % 50 the five-second ones. onRequest
 * and onTick lock the camera, so socket requests and the clock take turns on the device fields.
 * Each Peer locks its own writes, as its reader, the clock and alarm() may send at once.
 */
public class StandInCamera implements Closeable {
    public static final String SIGNAL_URL_PROPERTY = "mikucare.signal.url";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final List<String> TITLES = Arrays.asList("Brahms Lullaby", "White Noise", "Ocean Waves", "Rainfall");

    private final String deviceId;
    private final String fingerprint;
    private final ServerSocket server;
    private final String url;
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final List<Peer> peers = new CopyOnWriteArrayList<>();
    private final Random random = new Random();
    private final long startMillis = System.currentTimeMillis();

    // device state
    private boolean led = true;
    private String irMode = "AUTO";
    private String brightness = "0.75";
    private int sound = 5;
    private int sleepTime = 10;
    private int wakeTime = 10;
    private int volume = 5;
    private boolean talking;
    private boolean standby;
    private int songIndex = -1;
    private int songMinutes;
    private long songEndMillis;
    private JsonElement roi;
    private final String rendCert;
    private final List<String> savedSsids = new ArrayList<>(Arrays.asList("MikuHome", "Grandma"));
    private final List<String> scannedSsids = Arrays.asList("MikuHome", "Neighbor", "Cafe Guest");
    private int tick;

    private StandInCamera(String deviceId, String fingerprint) throws IOException {
        this.deviceId = deviceId;
        this.fingerprint = fingerprint;
        byte[] cert = new byte[48];
        random.nextBytes(cert);
        rendCert = "-----BEGIN CERTIFICATE-----\n" + Base64.getEncoder().encodeToString(cert) + "\n-----END CERTIFICATE-----\n";
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        url = "http://127.0.0.1:" + server.getLocalPort() + "/";
    }

    /**
     * Starts the camera with the given id and certificate fingerprint (null sends none) and makes
     * it the app's signal server.
     */
    public static StandInCamera start(String deviceId, String fingerprint) throws IOException {
        StandInCamera camera = new StandInCamera(deviceId, fingerprint);
        Thread acceptor = new Thread(camera::accept, "stand-in-camera");
        acceptor.setDaemon(true);
        acceptor.start();
        camera.clock.scheduleAtFixedRate(camera::onTick, 100, 100, TimeUnit.MILLISECONDS);
        System.setProperty(SIGNAL_URL_PROPERTY, camera.url);
        return camera;
    }

    /** The crib region the camera was last sent (its "roi" request), or null. */
    public synchronized JsonElement roi() {
        return roi;
    }

    public int port() {
        return server.getLocalPort();
    }

    /**
     * Sends an alarm event of the given type ("sound", "movement", ...) to the connected apps, as
     * the camera does when it detects one.
     */
    public void alarm(String type) {
        JsonObject alarm = new JsonObject();
        alarm.addProperty("type", type);
        alarm.addProperty("state", "active");
        alarm.addProperty("requestcode", "alert");
        alarm.addProperty("eventId", random.nextInt(1_000_000));
        alarm.addProperty("time", System.currentTimeMillis() / 1000);
        for (Peer peer : peers) {
            peer.sendText(alarm.toString());
        }
    }

    @Override
    public void close() {
        if (url.equals(System.getProperty(SIGNAL_URL_PROPERTY))) {
            System.clearProperty(SIGNAL_URL_PROPERTY);
        }
        clock.shutdownNow();
        try {
            server.close();
        } catch (IOException ignored) {
        }
        for (Peer peer : peers) {
            peer.close(1001, "camera off");
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                Thread reader = new Thread(() -> serve(socket), "stand-in-camera-peer");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Peer peer = null;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String target = readLine(in).split(" ")[1];
            String key = null;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            if (key == null || !URI.create(target).getPath().equals("/devices/" + deviceId + "/pipe")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                socket.close();
                return;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n"
                    + (fingerprint != null ? "X-Device-Fingerprint: " + fingerprint + "\r\n" : "")
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();

            peer = new Peer(socket, out);
            String user = null;
            for (String pair : String.valueOf(URI.create(target).getRawQuery()).split("&")) {
                user = pair.startsWith("user=") ? URLDecoder.decode(pair.substring(5), "UTF-8") : user;
            }
            if (!StandInServers.cloud().admits(deviceId, user)) {
                peer.close(4001, "friend required");
                return;
            }
            peers.add(peer);
            while (true) {
                int head = in.readUnsignedByte();
                int second = in.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) {
                    length = in.readUnsignedShort();
                } else if (length == 127) {
                    length = in.readLong();
                }
                byte[] mask = new byte[4];
                if ((second & 0x80) != 0) {
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opcode = head & 0x0F;
                if (opcode == 0x1) {
                    onRequest(peer, new String(payload, StandardCharsets.UTF_8));
                } else if (opcode == 0x8) {
                    peer.close(1000, "");
                    break;
                } else if (opcode == 0x9) {
                    peer.write(0xA, payload);
                }
            }
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            // the app went away
        } finally {
            if (peer != null) {
                peers.remove(peer);
            }
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private synchronized void onRequest(Peer peer, String text) {
        JsonObject request = JsonParser.parseString(text).getAsJsonObject();
        if (request.has("type")) {
            peer.video = "cameraon".equals(request.get("type").getAsString());
            return;
        }
        String code = string(request, "requestcode");
        JsonObject answer = new JsonObject();
        answer.addProperty("requestcode", code);
        answer.addProperty("requestID", string(request, "requestID"));
        answer.addProperty("status", "success");
        switch (code == null ? "" : code) {
            case "audio":
                if (request.has("volume")) {
                    volume = request.get("volume").getAsInt();
                }
                if (request.has("state")) {
                    talking = "active".equals(string(request, "state"));
                }
                answer.addProperty("volume", volume);
                answer.addProperty("mute", volume == 0 ? "true" : "false");
                answer.addProperty("miclevel", talking ? 5 : 0);
                answer.addProperty("state", talking ? "active" : "inactive");
                break;
            case "music_control":
                String cmd = string(request, "cmd");
                if ("play".equals(cmd)) {
                    int index = request.get("sel").getAsInt();
                    if (index < 0 || index >= TITLES.size()) {
                        answer.addProperty("status", "fail");
                        break;
                    }
                    songIndex = index;
                    songMinutes = request.get("dur").getAsInt();
                    songEndMillis = System.currentTimeMillis() + songMinutes * 60_000L;
                } else if ("stop".equals(cmd)) {
                    songIndex = -1;
                }
                fillMusic(answer);
                break;
            case "sensitivity":
                if (request.has("sound")) {
                    sound = request.get("sound").getAsInt();
                }
                if (request.has("sleepTime")) {
                    sleepTime = request.get("sleepTime").getAsInt();
                }
                if (request.has("wakeTime")) {
                    wakeTime = request.get("wakeTime").getAsInt();
                }
                answer.addProperty("sound", sound);
                answer.addProperty("sleepTime", sleepTime);
                answer.addProperty("wakeTime", wakeTime);
                break;
            case "irmode":
                if (request.has("irmode")) {
                    irMode = string(request, "irmode").toUpperCase();
                }
                answer.addProperty("IRmode", irMode);
                break;
            case "brightness":
                if (request.has("level")) {
                    brightness = string(request, "level");
                }
                answer.addProperty("level", brightness);
                break;
            case "mikuled":
                if (request.has("state")) {
                    led = "active".equals(string(request, "state"));
                }
                answer.addProperty("state", led ? "active" : "inactive");
                break;
            case "standby":
                if (request.has("state")) {
                    standby = "active".equals(string(request, "state"));
                }
                answer.addProperty("state", standby ? "active" : "inactive");
                break;
            case "roi":
                if (request.has("ROI")) {
                    roi = request.get("ROI");
                }
                answer.add("ROI", roi);
                break;
            case "get_otp":
                String otp = String.format("%06d", random.nextInt(1_000_000));
                StandInServers.cloud().accessCode(deviceId, otp);
                answer.addProperty("otp", otp);
                break;
            case "rendezvous":
                answer.addProperty("rendCert", rendCert);
                break;
            case "net_ctl":
                String action = string(request, "action");
                if ("delete".equals(action)) {
                    int id = request.get("id").getAsInt();
                    if (id >= 0 && id < savedSsids.size()) {
                        savedSsids.remove(id);
                    } else {
                        answer.addProperty("status", "fail");
                    }
                }
                answer.addProperty("action", action);
                answer.add("networks", networks("get_scan".equals(action) ? scannedSsids : savedSsids));
                break;
            case "getenvdata":
                answer.addProperty("temperature", temperature());
                answer.addProperty("humidity", humidity());
                break;
            case "reboot":
                peer.sendText(answer.toString());
                peer.close(1012, "restarting");
                return;
            default:
                answer.addProperty("status", "fail");
                break;
        }
        peer.sendText(answer.toString());
    }

    private static String string(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
    }

    private static JsonArray networks(List<String> ssids) {
        JsonArray networks = new JsonArray();
        for (int i = 0; i < ssids.size(); i++) {
            JsonObject network = new JsonObject();
            network.addProperty("id", i);
            network.addProperty("ssid", ssids.get(i));
            networks.add(network);
        }
        return networks;
    }

    private void fillMusic(JsonObject answer) {
        answer.addProperty("Titles", String.join(",", TITLES));
        answer.addProperty("index", songIndex);
        answer.addProperty("song", songIndex > -1 ? TITLES.get(songIndex) : "");
        answer.addProperty("duration", songIndex > -1 ? songMinutes : 0);
        answer.addProperty("state", songIndex > -1 ? "PLAYING" : "IDLE");
    }

    private float temperature() {
        return 22.5f + (float) Math.sin(tick / 600.0);
    }

    private float humidity() {
        return 45f + (float) Math.cos(tick / 900.0);
    }

    private synchronized void onTick() {
        tick++;
        long now = System.currentTimeMillis();
        int seconds = (int) (now / 1000);
        int millis = (int) (now % 1000);
        if (songIndex > -1 && now > songEndMillis) {
            songIndex = -1;
            JsonObject music = new JsonObject();
            music.addProperty("requestcode", "music_control");
            fillMusic(music);
            for (Peer peer : peers) {
                peer.sendText(music.toString());
            }
        }
        if (!standby) {
            byte[] frame = videoFrame();
            for (Peer peer : peers) {
                if (peer.video) {
                    peer.sendBinary(frame);
                }
            }
        }
        if (tick % 10 == 0) {
            JsonObject heartbeat = new JsonObject();
            heartbeat.addProperty("type", "heartbeat");
            heartbeat.addProperty("deviceId", deviceId);
            heartbeat.addProperty("standby", standby ? "true" : "false");
            heartbeat.addProperty("xethruUpgrade", false);
            byte[] respiration = null;
            byte[] temperature = null;
            if (!standby) {
                // breathing (sensor state 0) at about 32 breaths a minute
                double phase = 2 * Math.PI * (now - startMillis) / 60_000.0 * 32;
                respiration = packet('R', 40).putInt(seconds).putInt(millis).putInt(tick / 10).putInt(0)
                        .putInt(31 + random.nextInt(3)).putFloat(0.9f).putFloat((float) (0.5 + 0.4 * Math.sin(phase)))
                        .putInt(80).putInt((int) ((now - startMillis) / 1000)).putFloat(random.nextFloat() * 0.1f).array();
                temperature = packet('T', 16).putInt(seconds).putInt(millis)
                        .putFloat(temperature()).putFloat(humidity()).array();
            }
            for (Peer peer : peers) {
                peer.sendText(heartbeat.toString());
                if (respiration != null) {
                    peer.sendBinary(respiration);
                    peer.sendBinary(temperature);
                }
            }
        }
        if (tick % 50 == 0 && !standby) {
            byte[] sleep = packet('S', 36).putInt(seconds).putInt(millis).putInt(tick / 50).putInt(0)
                    .putFloat(32f).putFloat(0.9f).putInt(80).putFloat(0.1f).putFloat(0.05f).array();
            ByteBuffer baseband = packet('B', 32 + 2 * 4 * 64).putInt(seconds).putInt(millis).putInt(tick / 50)
                    .putInt(64).putFloat(0.05f).putFloat(17f).putFloat(7.29e9f).putFloat(0.3f);
            for (int i = 0; i < 128; i++) {
                baseband.putFloat(random.nextFloat());
            }
            for (Peer peer : peers) {
                peer.sendBinary(sleep);
                peer.sendBinary(baseband.array());
            }
        }
    }

    private static ByteBuffer packet(char tag, int size) {
        return ByteBuffer.allocate(1 + size).order(ByteOrder.LITTLE_ENDIAN).put((byte) tag);
    }

    /**
     * A small JPEG whose colour turns with time and that shows the camera's LED state as a dot.
     */
    private byte[] videoFrame() {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((tick % 100) / 100f, 0.4f, "OFF".equals(irMode) ? 0.4f : 0.8f));
        graphics.fillRect(0, 0, 64, 48);
        if (led) {
            graphics.setColor(Color.WHITE);
            graphics.fillOval(56, 2, 5, 5);
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('V');
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static class Peer {
        private final Socket socket;
        private final OutputStream out;
        volatile boolean video = true;

        Peer(Socket socket, OutputStream out) {
            this.socket = socket;
            this.out = out;
        }

        void sendText(String text) {
            write(0x1, text.getBytes(StandardCharsets.UTF_8));
        }

        void sendBinary(byte[] data) {
            write(0x2, data);
        }

        void close(int code, String reason) {
            byte[] text = reason.getBytes(StandardCharsets.UTF_8);
            write(0x8, ByteBuffer.allocate(2 + text.length).putShort((short) code).put(text).array());
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        synchronized void write(int opcode, byte[] payload) {
            try {
                out.write(0x80 | opcode);
                if (payload.length < 126) {
                    out.write(payload.length);
                } else if (payload.length < 65536) {
                    out.write(126);
                    out.write(payload.length >> 8);
                    out.write(payload.length);
                } else {
                    out.write(127);
                    out.write(ByteBuffer.allocate(8).putLong(payload.length).array());
                }
                out.write(payload);
                out.flush();
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
