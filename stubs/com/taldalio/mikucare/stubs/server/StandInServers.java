/*
 * Stand-in for the app's remote servers, none of which can be reached from this build: the vendor
 * REST API (api.vendor.example, api-dev.vendor.example), the API gateway and Care+ API
 * (api-gateway.vendor.example, api.plus.vendor.example, test.api.plus.vendor.example), the
 * info-centre API (api.mikucare.com), the device-events WebSocket (api.babymonitor.example), the
 * activity clips' files (cdn.vendor.example) and the camera's own Wi-Fi access-point API (10.0.0.169, later the camera's LAN address on port 44400).
 * start() runs one server on 127.0.0.1 that is this JVM's HTTP proxy and HTTPS tunnel (CONNECT)
 * endpoint, with a TLS certificate for those names made at the first start, and points the JVM at
 * it with system properties (http.proxyHost/Port, https.proxyHost/Port, and a
 * javax.net.ssl.trustStore holding the JDK's roots plus that certificate). The app's URLs stay as
 * written, OkHttp reaches the proxy through ProxySelector.getDefault() (loopback addresses still go
 * direct), no request for these names leaves this machine, and any other name is refused.
 * StandInCloud answers the requests; this class carries the HTTP/1.1 and WebSocket bytes.
 */
package com.taldalio.mikucare.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServers {
    private static final String DATA = "cloud-data.json";
    private static final String DATA_FILE = "stubs/com/taldalio/mikucare/stubs/server/" + DATA;
    private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
    private static final String PASSWORD = "stand-in";

    private static final Map<String, String> saved = new HashMap<>();
    private static final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private static ServerSocket server;
    private static SSLSocketFactory tls;
    private static StandInCloud cloud;

    private StandInServers() {
    }

    /**
     * Starts the servers with fresh state (if not running) and applies the proxy and trust
     * settings; returns the servers' state, which tests may ask what only the servers know
     * (pairing tokens, invitation ids). OkHttp fixes a client's trust when the client is built, so
     * this must first run before the app builds its clients (MikuApplication.onCreate): under
     * Robolectric in a @BeforeClass or earlier. The certificate and the trust setting are made
     * once per JVM and stay, so clients built after the first start() trust every later one.
     */
    public static synchronized StandInCloud start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return cloud;
        }
        try (Reader data = readData()) {
            cloud = new StandInCloud(data);
        }
        if (tls == null) {
            HeldCertificate.Builder names = new HeldCertificate.Builder().commonName("Stand-in servers");
            for (String host : StandInCloud.HOSTS) {
                names.addSubjectAlternativeName(host);
            }
            HeldCertificate certificate = names.addSubjectAlternativeName(cloud.portalHost()).addSubjectAlternativeName(StandInCloud.AP_ADDRESS).build();
            tls = new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory();
            System.setProperty("javax.net.ssl.trustStore", writeTrustStore(certificate.certificate()));
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        ServerSocket listening = server;
        Thread acceptor = new Thread(() -> accept(listening), "stand-in-servers");
        acceptor.setDaemon(true);
        acceptor.start();

        String port = String.valueOf(server.getLocalPort());
        String[] values = {"127.0.0.1", port, "127.0.0.1", port};
        for (int i = 0; i < PROXY.length; i++) {
            saved.put(PROXY[i], System.getProperty(PROXY[i]));
            System.setProperty(PROXY[i], values[i]);
        }
        return cloud;
    }

    /** The running servers' state (the stand-in camera asks it whom to admit), or null. */
    public static synchronized StandInCloud cloud() {
        return cloud;
    }

    /** Stops the servers, closes their connections and gives the proxy properties back their earlier values. */
    public static synchronized void stop() throws IOException {
        if (server == null) {
            return;
        }
        for (String property : PROXY) {
            String value = saved.get(property);
            if (value == null) {
                System.clearProperty(property);
            } else {
                System.setProperty(property, value);
            }
        }
        server.close();
        for (Socket socket : open) {
            socket.close();
        }
        server = null;
        cloud = null;
    }

    private static Reader readData() throws IOException {
        InputStream resource = StandInServers.class.getResourceAsStream(DATA);
        if (resource == null) {
            resource = Files.newInputStream(Paths.get(System.getProperty("user.dir"), DATA_FILE));
        }
        return new InputStreamReader(resource, StandardCharsets.UTF_8);
    }

    /** The JDK's roots and the servers' certificate, so the app's default TLS trusts both. */
    private static String writeTrustStore(X509Certificate certificate) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        File roots = new File(System.getProperty("java.home"), "lib/security/cacerts");
        if (roots.isFile()) {
            KeyStore jdk = KeyStore.getInstance(roots, "changeit".toCharArray());
            for (String alias : Collections.list(jdk.aliases())) {
                store.setCertificateEntry(alias, jdk.getCertificate(alias));
            }
        }
        store.setCertificateEntry("stand-in-servers", certificate);
        File file = File.createTempFile("stand-in-trust", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD.toCharArray());
        }
        return file.getAbsolutePath();
    }

    private static void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                Thread connection = new Thread(() -> serve(socket), "stand-in-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * One client connection: plain proxy requests (absolute URLs), or a CONNECT after which the
     * connection turns into TLS for the named host and carries ordinary requests.
     */
    private static void serve(Socket socket) {
        Socket current = socket;
        open.add(socket);
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String tunnelHost = null;
            int tunnelPort = 0;
            while (true) {
                String line = readLine(in);
                if (line == null || line.isEmpty()) {
                    return;
                }
                String[] parts = line.split(" ");
                StandInCloud.Request request = new StandInCloud.Request();
                request.method = parts[0];
                // A header that appears more than once keeps only its last value here, whereas
                // HTTP lets a server combine repeated list-valued fields into one comma-separated
                // value.
                for (String header = readLine(in); header != null && !header.isEmpty(); header = readLine(in)) {
                    int colon = header.indexOf(':');
                    request.headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
                if (request.method.equals("CONNECT")) {
                    URI authority = URI.create("//" + parts[1]);
                    if (!cloud.reachable(authority.getHost(), authority.getPort())) {
                        write(out, 502, "text/plain", "no route".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    SSLSocket secure = (SSLSocket) tls.createSocket(socket, authority.getHost(), authority.getPort(), true);
                    secure.setUseClientMode(false);
                    secure.startHandshake();
                    current = secure;
                    in = secure.getInputStream();
                    out = secure.getOutputStream();
                    tunnelHost = authority.getHost();
                    tunnelPort = authority.getPort();
                    continue;
                }
                URI target = URI.create(parts[1]);
                request.host = tunnelHost != null ? tunnelHost : target.getHost();
                request.port = tunnelHost != null ? tunnelPort : (target.getPort() < 0 ? 80 : target.getPort());
                request.path = target.getRawPath();
                request.query = target.getRawQuery();
                String length = request.headers.get("content-length");
                // Only Content-Length sizes a body here; a body sent with Transfer-Encoding:
                // chunked reads as empty, and its bytes are then parsed as the next request line,
                // whereas an HTTP/1.1 server must decode chunked bodies.
                request.body = new byte[length == null ? 0 : Integer.parseInt(length)];
                new DataInputStream(in).readFully(request.body);
                if (!cloud.reachable(request.host, request.port)) {
                    return; // as a host that went away (the camera's access point once off) or never was
                }

                if ("websocket".equalsIgnoreCase(request.headers.get("upgrade"))) {
                    events(request, in, out);
                    return;
                }
                StandInCloud.Reply reply = cloud.handle(request);
                write(out, reply.code, reply.contentType, reply.body);
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, or sent what these servers do not speak
        } finally {
            open.remove(socket);
            try {
                current.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The device-events WebSocket: opened if the cloud accepts it, then kept until closed. */
    private static void events(StandInCloud.Request request, InputStream in, OutputStream out) throws IOException {
        StandInCloud.Reply refusal = cloud.refuseEvents(request);
        if (refusal != null) {
            write(out, refusal.code, refusal.contentType, refusal.body);
            return;
        }
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (request.headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        Peer peer = new Peer(out);
        cloud.openEvents(request, peer);
        try {
            DataInputStream frames = new DataInputStream(in);
            while (true) {
                int head = frames.readUnsignedByte();
                int second = frames.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) {
                    length = frames.readUnsignedShort();
                } else if (length == 127) {
                    length = frames.readLong();
                }
                byte[] mask = new byte[4];
                // A client frame without a mask is read as it is here, while RFC 6455 has a server
                // fail the connection when a client frame is not masked.
                if ((second & 0x80) != 0) {
                    frames.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                frames.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                // Only close and ping frames get an answer; text, binary and continuation frames
                // from the app are read and dropped, so fragmented messages are never reassembled.
                int opcode = head & 0x0F;
                if (opcode == 0x8) {
                    peer.write(0x8, payload);
                    return;
                } else if (opcode == 0x9) {
                    peer.write(0xA, payload);
                }
            }
        } finally {
            cloud.closeEvents(peer);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8.name());
    }

    private static void write(OutputStream out, int code, String contentType, byte[] body) throws IOException {
        // The reason phrase is only "OK" below 300 and "Error" otherwise, where a real server
        // sends each status code's own phrase; HTTP clients such as OkHttp act on the code.
        out.write(("HTTP/1.1 " + code + " " + (code < 300 ? "OK" : "Error") + "\r\nContent-Type: " + contentType
                + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** One open device-events WebSocket; the cloud sends text frames to it. */
    static final class Peer {
        private final OutputStream out;

        Peer(OutputStream out) {
            this.out = out;
        }

        void send(String text) {
            try {
                write(0x1, text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the app closed the socket
            }
        }

        synchronized void write(int opcode, byte[] payload) throws IOException {
            ByteBuffer head = ByteBuffer.allocate(10).put((byte) (0x80 | opcode));
            if (payload.length < 126) {
                head.put((byte) payload.length);
            } else if (payload.length < 65536) {
                head.put((byte) 126).putShort((short) payload.length);
            } else {
                head.put((byte) 127).putLong(payload.length);
            }
            out.write(head.array(), 0, head.position());
            out.write(payload);
            out.flush();
        }
    }
}
