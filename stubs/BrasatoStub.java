/*
 * Stand-in for the Brasato relay and the PC side, for runs and tests on this machine: not the real servers.
 * It speaks the protocol as BrasatoClient does: a TLS relay port (key in stubs/relay.p12, password "brasato"),
 * UDP discovery on 47990 and plain TCP on 47991, all on loopback. Once paired it sends META, STATUS, CURSOR and
 * a JPEG FRAME, answers each PING with a PONG and prints each HEARTBEAT, INPUT and REQUEST.
 * Run: java stubs/BrasatoStub.java <relay port> <pairing code> <account token> <device id>
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BrasatoStub {
    private static final char[] PASSWORD = "brasato".toCharArray();
    private final String code, token, deviceId;
    private final byte[] jpeg;
    /** Each HEARTBEAT, INPUT and REQUEST received, as printed. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    public static void main(String[] args) throws Exception {
        new BrasatoStub(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("stand-in ready: relay on " + args[0] + ", LAN on 47990/47991");
        Thread.currentThread().join();
    }

    public BrasatoStub(int relayPort, String code, String token, String deviceId) throws Exception {
        this.code = code; this.token = token; this.deviceId = deviceId;
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLUE); g.fillRect(0, 0, 160, 120);
        g.setColor(Color.ORANGE); g.fillOval(40, 20, 80, 80);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bos);
        jpeg = bos.toByteArray();
        ServerSocket relay = tlsServer(relayPort);
        ServerSocket lan = new ServerSocket(47991, 50, InetAddress.getLoopbackAddress());
        DatagramSocket udp = new DatagramSocket(47990, InetAddress.getLoopbackAddress());
        daemon(() -> accept(relay, false));
        daemon(() -> accept(lan, true));
        daemon(() -> answerDiscovery(udp));
    }

    /** A TLS server socket on loopback with the stand-in's key. */
    public static ServerSocket tlsServer(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream f = new FileInputStream("stubs/relay.p12")) { ks.load(f, PASSWORD); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLSv1.2");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r); t.setDaemon(true); t.start();
    }

    private void answerDiscovery(DatagramSocket udp) {
        byte[] buf = new byte[256];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String id = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8).trim().substring(7);
                if (id.equals(code) || id.equals(deviceId)) {
                    byte[] answer = "TPHERE 127.0.0.1 47991".getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                }
            } catch (Exception ignored) {}
        }
    }

    private void accept(ServerSocket server, boolean lan) {
        while (true) {
            try {
                Socket s = server.accept();
                daemon(() -> serve(s, lan));
            } catch (IOException ignored) {}
        }
    }

    private void serve(Socket s, boolean lan) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String line = readLine(in);
            String error = lan ? (line.equals("LANCLIENT " + code) || line.equals("LANCLIENT " + deviceId) ? null : "unknown device")
                    : line.equals("CLIENT " + code) ? null
                    : line.equals("CLIENT DEVICE " + token + " " + deviceId) ? null
                    : line.startsWith("CLIENT DEVICE ") ? "unknown device or token" : "wrong pairing code";
            out.write((error == null ? "PAIRED\n" : "ERR " + error + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            if (error != null) return;
            send(out, 3, "{\"width\":160,\"height\":120}".getBytes(StandardCharsets.UTF_8));
            send(out, 5, "{\"state\":\"streaming\"}".getBytes(StandardCharsets.UTF_8));
            send(out, 6, "{\"x\":80.5,\"y\":60}".getBytes(StandardCharsets.UTF_8));
            send(out, 1, jpeg);
            while (true) {
                byte[] payload = new byte[in.readInt() - 1];
                byte type = in.readByte();
                in.readFully(payload);
                if (type == 7) { send(out, 8, payload); continue; }
                String name = type == 4 ? "HEARTBEAT" : type == 16 ? "INPUT" : type == 17 ? "REQUEST" : "TYPE " + type;
                String text = (name + " " + new String(payload, StandardCharsets.UTF_8)).trim();
                System.out.println(text);
                received.add(text);
            }
        } catch (IOException ignored) {}
    }

    private static void send(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeInt(payload.length + 1);
        out.writeByte(type);
        out.write(payload);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int ch = in.read(); ch >= 0 && ch != '\n'; ch = in.read()) line.write(ch);
        return line.toString(StandardCharsets.UTF_8).trim();
    }
}
