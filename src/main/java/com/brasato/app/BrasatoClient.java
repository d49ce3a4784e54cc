/*
 * Connects to a peer either directly on the local network or through a TLS connection to the
 * configured host, pairs with a single text-line handshake, then reads length-prefixed, typed
 * binary frames and hands them to a Listener. connect() starts runClient on its own thread, and
 * that thread does all reading and listener callbacks. The running flag is set only after the peer
 * answers PAIRED. It gates the heartbeat thread, the ping thread and every sendFrame call. All
 * writes share writeLock and the out stream. disconnect marks the close as user-initiated so the
 * reader thread does not report it through onDisconnected.
 */
package com.brasato.app;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.json.JSONObject;

public class BrasatoClient {
    /**
     * Type byte sent after each frame's length prefix. The read loop dispatches FRAME, META,
     * STATUS, CURSOR and PONG, while this client itself sends HEARTBEAT, PING, INPUT and REQUEST.
     */
    public static final byte FRAME = 1;
    public static final byte MONITORS = 2;
    public static final byte META = 3;
    public static final byte HEARTBEAT = 4;
    public static final byte STATUS = 5;
    public static final byte CURSOR = 6;
    public static final byte PING = 7;
    public static final byte PONG = 8;
    public static final byte INPUT = 16;
    public static final byte REQUEST = 17;

    private final String host;
    private final int port;
    private final String code;
    private final String deviceId;
    private final String accountToken;
    private final Listener listener;
    /**
     * Volatile because the connect thread replaces it and disconnect closes it from another
     * thread. It first holds the plain TCP socket, so disconnect can abort a pending connect, and
     * later the TLS or direct socket.
     */
    private volatile Socket socket;
    private OutputStream out;
    /**
     * True only from the PAIRED reply until the read loop ends or disconnect is called.
     */
    private volatile boolean running = false;
    private volatile boolean closedByUser = false;
    private final Object writeLock = new Object();
    /**
     * A single worker keeps INPUT and REQUEST frames in call order and keeps socket writes off the
     * caller's thread.
     */
    private final ExecutorService writeExecutor = Executors.newSingleThreadExecutor();
    private static final int LAN_DISCOVERY_PORT = 47990;
    private static final int LAN_HINT_PORT = 47991;
    private static final int LAN_DISCOVERY_TIMEOUT_MS = 450;
    private volatile String lanHints = "";

    /**
     * Pairing-code mode: deviceId stays null, so the relay greeting is "CLIENT <code>" and the
     * code doubles as the LAN peer id.
     */
    public BrasatoClient(String host, int port, String code, Listener listener) {
        this.host = host; this.port = port; this.code = code; this.deviceId = null; this.accountToken = null; this.listener = listener;
    }

    /**
     * Device mode: code is empty, and the greeting is "CLIENT DEVICE <token> <deviceId>" when both
     * values are non-null.
     */
    public BrasatoClient(String host, int port, String deviceId, String accountToken, Listener listener) {
        this.host = host; this.port = port; this.code = ""; this.deviceId = deviceId; this.accountToken = accountToken; this.listener = listener;
    }

    public interface Listener {
        void onConnected(boolean directLan);
        void onFrame(byte[] jpeg);
        void onMeta(JSONObject meta);
        void onStatus(JSONObject status);
        void onCursor(double x, double y);
        void onLatency(int ms);
        void onDisconnected(String reason);
    }

    /**
     * Returns at once; success and failure are reported only through the listener. The daemon
     * thread does not keep the process alive.
     */
    public void connect() {
        Thread t = new Thread(new Runnable(){ @Override public void run(){ runClient(); } }, "BrasatoConnect");
        t.setDaemon(true); t.start();
    }

    public void setLanHints(String hints) { this.lanHints = hints == null ? "" : hints; }

    // Broadcast discovery first, then fall back to the comma-separated hint addresses.
    private Socket tryLanDirect(String peerId) {
        // With no peer id there is no LAN attempt, and runClient goes to the TLS path.
        if (peerId == null || peerId.length() == 0) return null;
        DatagramSocket udp = null;
        try {
            udp = new DatagramSocket();
            udp.setBroadcast(true);
            udp.setSoTimeout(LAN_DISCOVERY_TIMEOUT_MS);
            byte[] req = ("TPFIND " + peerId).getBytes("UTF-8");
            // Sends one datagram to the address in the system property, or the limited broadcast
            // address by default, then waits up to 450 ms for a single reply. A timeout or any
            // other exception falls through to the hint addresses.
            udp.send(new DatagramPacket(req, req.length, InetAddress.getByName(System.getProperty("brasato.discovery", "255.255.255.255")), LAN_DISCOVERY_PORT));
            byte[] buf = new byte[256];
            DatagramPacket rp = new DatagramPacket(buf, buf.length);
            udp.receive(rp);
            String text = new String(rp.getData(), 0, rp.getLength(), "UTF-8").trim();
            if (text.startsWith("TPHERE ")) {
                String[] parts = text.substring(7).trim().split("\\s+");
                if (parts.length >= 2) {
                    Socket s = new Socket();
                    try { s.connect(new InetSocketAddress(parts[0], Integer.parseInt(parts[1])), 1000); return s; } catch (Exception e) { try { s.close(); } catch (Exception ignored) {} }
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (udp != null) try { udp.close(); } catch (Exception ignored) {}
        }
        if (lanHints != null && lanHints.length() > 0) {
            for (String raw : lanHints.split(",")) {
                String ip = raw.trim();
                if (ip.length() == 0) continue;
                Socket s = new Socket();
                try { s.connect(new InetSocketAddress(ip, LAN_HINT_PORT), 1200); return s; } catch (Exception ignored) { try { s.close(); } catch (Exception ignored2) {} }
            }
        }
        return null;
    }

    private void runClient() {
        // Reported when the read loop stops without an exception.
        String reason = "连接已断开";
        try {
            // Direct LAN is tried only when host is a name rather than an IP literal.
            Socket direct = isIpAddress(host) ? null : tryLanDirect(deviceId != null ? deviceId : code);
            final InputStream in;
            final boolean directLan;
            if (direct != null) {
                socket = direct;
                out = socket.getOutputStream();
                in = socket.getInputStream();
                directLan = true;
                // The direct path sends the LANCLIENT greeting over the plain socket, without TLS.
                writeRaw(("LANCLIENT " + (deviceId != null ? deviceId : code) + "\n").getBytes("UTF-8"));
            } else {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null managers select the platform's default key and trust managers.
            ssl.init(null, null, new SecureRandom());
            Socket raw = new Socket();
            // Assigned before the 15 s connect so disconnect can close it and abort the attempt.
            socket = raw;
            raw.connect(new InetSocketAddress(host, port), 15000);
            // When host is an IP literal, a fixed name is used for SNI and certificate checking.
            String sni = isIpAddress(host) ? "relay.example" : host;
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(raw, sni, port, true);
            tls.setSoTimeout(15000);
            tls.setEnabledProtocols(new String[]{"TLSv1.2"});
            // SNI and HTTPS-style hostname verification are set through SSLParameters only on API
            // 24 and above.
            if (Build.VERSION.SDK_INT >= 24) {
                SSLParameters p = tls.getSSLParameters();
                p.setServerNames(Collections.<SNIServerName>singletonList(new SNIHostName(sni)));
                p.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(p);
            }
            tls.startHandshake();
            socket = tls;
            directLan = false;
            out = tls.getOutputStream();
            in = tls.getInputStream();
            if (this.deviceId != null && accountToken != null) {
                writeRaw(("CLIENT DEVICE " + accountToken + " " + this.deviceId + "\n").getBytes("UTF-8"));
            } else {
                writeRaw(("CLIENT " + code + "\n").getBytes("UTF-8"));
            }
            }
            // The 15 s timeout bounds the wait for the pairing reply. It is reset to 0 (no
            // timeout) afterwards, because frames can be sparse once the connection is up.
            socket.setSoTimeout(15000);
            String line = readLine(in);
            if (line == null) throw new IOException("服务器没有响应");
            // An "ERR <msg>" reply makes <msg> the disconnect reason. Any reply other than PAIRED
            // also fails.
            if (line.startsWith("ERR ")) throw new IOException(line.substring(4));
            if (!"PAIRED".equals(line)) throw new IOException("配对失败：" + line);
            socket.setSoTimeout(0);
            // Set before onConnected so frames sent from that callback are not dropped by
            // sendFrame.
            running = true;
            listener.onConnected(directLan);
            startHeartbeat();
            startPing();
            // readLine consumed the stream one byte at a time, so no frame bytes are lost when
            // wrapping it here.
            DataInputStream din = new DataInputStream(in);
            while (running) {
                int len = din.readInt();
                // The length counts the type byte plus the payload, so len 5 means a type byte and
                // a 4-byte payload. The 1 to 32 MiB range is checked before allocating.
                if (len < 1 || len > 32*1024*1024) throw new IOException("帧长度异常");
                byte type = din.readByte();
                byte[] payload = new byte[len - 1];
                din.readFully(payload);
                // Frames of other types are read in full and dropped, which keeps the stream
                // aligned.
                if (type == FRAME) listener.onFrame(payload);
                else if (type == META) listener.onMeta(new JSONObject(new String(payload, "UTF-8")));
                else if (type == STATUS) listener.onStatus(new JSONObject(new String(payload, "UTF-8")));
                else if (type == CURSOR) {
                    JSONObject cp = new JSONObject(new String(payload, "UTF-8"));
                    listener.onCursor(cp.optDouble("x", 0), cp.optDouble("y", 0));
                } else if (type == PONG) {
                    try {
                        long sent = ByteBuffer.wrap(payload).getLong();
                        // PONG echoes the 8-byte millisecond timestamp from PING, so the
                        // difference is the round trip, and a negative difference is reported as
                        // 0. A payload shorter than 8 bytes throws and is ignored.
                        listener.onLatency((int) Math.max(0L, System.currentTimeMillis() - sent));
                    } catch (Exception ignored) {}
                }
            }
        } catch (EOFException e) {
            // The peer closed the stream mid-frame.
            reason = "电脑端已断开";
        } catch (Exception e) {
            reason = e.getMessage() == null ? "连接失败" : e.getMessage();
        } finally {
            // Clearing running stops the heartbeat and ping loops after their current sleep.
            running = false;
            closeQuietly();
            if (!closedByUser) listener.onDisconnected(reason);
        }
    }

    /**
     * Every 10 s sends an empty HEARTBEAT, which is a 5-byte header with length 1. The second
     * running check prevents a send after the connection stops during the sleep.
     */
    private void startHeartbeat() {
        Thread t = new Thread(new Runnable(){ @Override public void run(){
            while (running) {
                try { Thread.sleep(10000); } catch (InterruptedException e) { break; }
                if (running) sendFrame(HEARTBEAT, new byte[0]);
            }
        }}, "BrasatoHeartbeat");
        t.setDaemon(true); t.start();
    }

    private void startPing() {
        Thread t = new Thread(new Runnable(){ @Override public void run(){
            while (running) {
                try { Thread.sleep(2000); } catch (InterruptedException e) { break; }
                // The payload is the current time in milliseconds, which the PONG branch turns
                // into latency.
                if (running) sendFrame(PING, ByteBuffer.allocate(8).putLong(System.currentTimeMillis()).array());
            }
        }}, "BrasatoPing");
        t.setDaemon(true); t.start();
    }

    public void sendInput(final JSONObject event) {
        try {
            final byte[] buf = event.toString().getBytes("UTF-8");
            // After disconnect, shutdownNow makes execute throw, and that exception is swallowed
            // here, so late input is silently dropped.
            writeExecutor.execute(new Runnable(){ @Override public void run(){ sendFrame(INPUT, buf); }});
        } catch (Exception ignored) {}
    }

    public void sendRequest(final JSONObject request) {
        try {
            final byte[] buf = request.toString().getBytes("UTF-8");
            writeExecutor.execute(new Runnable(){ @Override public void run(){ sendFrame(REQUEST, buf); }});
        } catch (Exception ignored) {}
    }

    /**
     * Called from the heartbeat, ping and executor threads, and publicly. writeLock keeps each
     * header and its payload contiguous on the stream. Write failures are swallowed, leaving the
     * read loop to detect a broken connection.
     */
    public void sendFrame(byte type, byte[] payload) {
        if (type == INPUT) Log.d("Brasato", "sendFrame INPUT running=" + running + " out=" + (out != null));
        if (!running || out == null) return;
        synchronized (writeLock) {
            try {
                // Header: 4-byte big-endian length of (type + payload), then the type byte.
                int len = payload.length + 1;
                // A 3-byte payload gives len 4 and head {0,0,0,4,type}, which matches the peer's
                // big-endian readInt.
                byte[] head = new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len, type};
                out.write(head); out.write(payload); out.flush();
                if (type == INPUT) Log.d("Brasato", "INPUT written len=" + len);
            } catch (Exception e) { if (type == INPUT) Log.e("Brasato", "INPUT write failed", e); }
        }
    }

    /**
     * Handshake writes happen before running is true, so they bypass sendFrame's check, and they
     * throw to abort runClient.
     */
    private void writeRaw(byte[] data) throws IOException {
        synchronized (writeLock) { out.write(data); out.flush(); }
    }

    public void disconnect() {
        // Set first so the failure this close causes in the reader thread is not reported through
        // onDisconnected.
        closedByUser = true;
        running = false;
        try { writeExecutor.shutdownNow(); } catch (Exception ignored) {}
        // Closing the socket unblocks the reader thread's pending read.
        closeQuietly();
    }

    private void closeQuietly() {
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        // Clearing out makes later sendFrame calls return before writing.
        socket = null; out = null;
    }

    /**
     * Reads byte by byte so nothing past the newline is consumed, and drops '\r', so "PAIRED\r\n"
     * yields "PAIRED". It returns null on EOF with no bytes and throws once a line exceeds 4096
     * bytes.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while (true) {
            int ch = in.read();
            if (ch < 0) return bos.size() > 0 ? bos.toString("UTF-8") : null;
            if (ch == '\n') return bos.toString("UTF-8");
            if (ch != '\r') bos.write(ch);
            if (bos.size() > 4096) throw new IOException("协议行过长");
        }
    }

    private static boolean isIpAddress(String h) {
        return h != null && (h.matches("^[0-9.]+$") || h.contains(":"));
    }
}
