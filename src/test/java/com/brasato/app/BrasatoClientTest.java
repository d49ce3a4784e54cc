/*
 * Drives BrasatoClient against a BrasatoStub that is started once for the class on relay port
 * 47989. Each callback is recorded in a queue as a short string. Tests connect, wait for an event
 * with a given prefix, assert its text and disconnect. LAN cases steer discovery through the
 * brasato.discovery property and put the old value back in finally. reasonFromPeer stands up a
 * one-shot TLS socket to make the client fail on chosen replies.
 */
package com.brasato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.BrasatoStub;

@RunWith(RobolectricTestRunner.class)
public class BrasatoClientTest {
    private static final int RELAY_PORT = 47989;
    private static BrasatoStub stub;
    /**
     * JUnit makes a new instance for each test, so each test has its own queue. Callbacks from
     * earlier tests' clients land in their own queues.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final BrasatoClient.Listener listener = new BrasatoClient.Listener() {
        @Override public void onConnected(boolean directLan) { events.add("connected " + directLan); }
        // The first two bytes are recorded unsigned, so a JPEG start reads "frame 255 216".
        @Override public void onFrame(byte[] jpeg) { events.add("frame " + (jpeg[0] & 0xFF) + " " + (jpeg[1] & 0xFF)); }
        @Override public void onMeta(JSONObject meta) { events.add("meta " + meta); }
        @Override public void onStatus(JSONObject status) { events.add("status " + status); }
        @Override public void onCursor(double x, double y) { events.add("cursor " + x + " " + y); }
        // Only whether the value lies in 0..1999 ms is recorded, so the assertion does not depend
        // on timing.
        @Override public void onLatency(int ms) { events.add("latency " + (ms >= 0 && ms < 2000)); }
        @Override public void onDisconnected(String reason) { events.add("disconnected " + reason); }
    };

    @BeforeClass
    public static void startStub() throws Exception {
        // The stub binds fixed ports (47989, 47990, 47991), so it is created once per class rather
        // than per test.
        stub = new BrasatoStub(RELAY_PORT, "123456", "token-1", "device-1");
    }

    private String next(String prefix, int seconds) throws InterruptedException {
        return next(events, prefix, seconds);
    }

    /** The next entry of the queue with this prefix, or null when none comes within the given seconds. */
    private static String next(BlockingQueue<String> queue, String prefix, int seconds) throws InterruptedException {
        // Each poll waits only for the time left until the deadline. Entries whose prefix does not
        // match are dropped. Example: with 10 seconds, after 4 s of unmatched events a poll waits
        // at most about 6 s more. An empty prefix matches the very next entry.
        long end = System.currentTimeMillis() + seconds * 1000L;
        for (String e; (e = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) if (e.startsWith(prefix)) return e;
        return null;
    }

    private BrasatoClient connected(BrasatoClient client, boolean directLan) throws InterruptedException {
        client.connect();
        // The first connected event must come within 10 s and carry the expected directLan flag.
        assertEquals("connected " + directLan, next("connected", 10));
        return client;
    }

    @Test
    public void pairsByCodeThroughRelay() throws Exception {
        // A pairing code sent to a literal address is expected to end on the relay, with directLan
        // false.
        connected(new BrasatoClient("127.0.0.1", RELAY_PORT, "123456", listener), false).disconnect();
        // A name with no LAN answer goes to the relay, whose certificate names relay.example, not localhost.
        String discovery = System.setProperty("brasato.discovery", "127.0.0.2");
        try {
            new BrasatoClient("localhost", RELAY_PORT, "123456", listener).connect();
            // The empty prefix takes the next event of any kind, so a connected event here fails
            // the test.
            assertTrue(next("", 10).startsWith("disconnected "));
        } finally {
            System.setProperty("brasato.discovery", discovery);
        }
    }

    @Test
    public void connectsOwnDeviceByAccountThroughRelay() throws Exception {
        // The stub's relay accepts "CLIENT DEVICE token-1 device-1" for this pair.
        connected(new BrasatoClient("127.0.0.1", RELAY_PORT, "device-1", "token-1", listener), false).disconnect();
    }

    @Test
    public void connectsOnLanByDiscovery() throws Exception {
        // With default discovery, the stub answers the UDP query for device-1 with its loopback
        // TCP port 47991, so a LAN session is expected.
        connected(new BrasatoClient("localhost", RELAY_PORT, "device-1", "token-1", listener), true).disconnect();
    }

    @Test
    public void connectsOnLanByHintWhenDiscoveryGoesUnanswered() throws Exception {
        String discovery = System.setProperty("brasato.discovery", "127.0.0.2");
        try {
            BrasatoClient client = new BrasatoClient("localhost", RELAY_PORT, "123456", listener);
            // The spaces and the first address, on which nothing listens, test that a LAN session
            // is still reached through 127.0.0.1.
            client.setLanHints(" 127.0.0.3 ,127.0.0.1");
            connected(client, true).disconnect();
        } finally {
            System.setProperty("brasato.discovery", discovery);
        }
    }

    @Test
    public void watchesTheRemoteScreenAndMeasuresLatency() throws Exception {
        BrasatoClient client = connected(new BrasatoClient("127.0.0.1", RELAY_PORT, "123456", listener), false);
        // The stub sends META, STATUS, CURSOR and FRAME in this order once paired. A y of 60
        // prints as 60.0 because onCursor takes doubles.
        assertEquals("meta {\"width\":160,\"height\":120}", next("meta", 5));
        assertEquals("status {\"state\":\"streaming\"}", next("status", 5));
        assertEquals("cursor 80.5 60.0", next("cursor", 5));
        assertEquals("frame 255 216", next("frame", 5));
        // Latency needs the stub's answer to each PING, which it echoes back as a PONG with the
        // same payload.
        assertEquals("latency true", next("latency", 5));
        client.disconnect();
    }

    @Test
    public void sendsInputAndRequestFrames() throws Exception {
        BrasatoClient client = connected(new BrasatoClient("127.0.0.1", RELAY_PORT, "123456", listener), false);
        // The stub's queue is static across tests and also holds heartbeats, so it is emptied
        // here. next then skips any HEARTBEAT lines that still arrive.
        stub.received.clear();
        client.sendInput(new JSONObject().put("type", "tap"));
        client.sendRequest(new JSONObject().put("cmd", "refresh"));
        assertEquals("INPUT {\"type\":\"tap\"}", next(stub.received, "INPUT", 5));
        assertEquals("REQUEST {\"cmd\":\"refresh\"}", next(stub.received, "REQUEST", 5));
        client.disconnect();
    }

    @Test
    public void disconnectEndsTheSessionWithoutCallback() throws Exception {
        connected(new BrasatoClient("127.0.0.1", RELAY_PORT, "123456", listener), false).disconnect();
        // Two seconds with no disconnected event show that a disconnect asked for by the caller is
        // not reported.
        assertNull(next("disconnected", 2));
    }

    @Test
    public void endsWithTheReasonOfTheFailure() throws Exception {
        // The stub answers a wrong code with "ERR wrong pairing code". The expected reason is the
        // text after ERR.
        new BrasatoClient("127.0.0.1", RELAY_PORT, "000000", listener).connect();
        assertEquals("disconnected wrong pairing code", next("disconnected", 10));
        // The four cases are: a non-PAIRED line, which is quoted in the reason; a close with no
        // reply; PAIRED followed by a frame length of 0; and PAIRED followed by a close.
        assertEquals("disconnected 配对失败：HELLO", reasonFromPeer("HELLO\n"));
        assertEquals("disconnected 服务器没有响应", reasonFromPeer(""));
        assertEquals("disconnected 帧长度异常", reasonFromPeer("PAIRED\n\0\0\0\0"));
        assertEquals("disconnected 电脑端已断开", reasonFromPeer("PAIRED\n"));
    }

    /** A TLS peer that reads the client's first line, answers with this reply and closes. */
    private String reasonFromPeer(String reply) throws Exception {
        // Port 0 takes any free port. The socket is closed before the disconnected event is
        // awaited.
        try (ServerSocket server = BrasatoStub.tlsServer(0)) {
            // connect is called before accept, so this relies on connect returning before the TLS
            // handshake finishes.
            new BrasatoClient("127.0.0.1", server.getLocalPort(), "123456", listener).connect();
            try (Socket peer = server.accept()) {
                // A single read of up to 64 bytes takes the client's first line, and its content
                // is ignored.
                peer.getInputStream().read(new byte[64]);
                peer.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
            }
        }
        return next("disconnected", 10);
    }
}
