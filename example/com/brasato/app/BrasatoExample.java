/*
 * Runs one client session against a host and port taken from system properties and prints each
 * listener callback. Once connected, it sends one tap input and one refresh request, keeps the
 * session open for a set time, then disconnects. A latch is counted down by either onConnected or
 * onDisconnected, so the test waits for whichever comes first. The connected flag then tells which
 * of the two it was.
 */
package com.brasato.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The caller's part, run under Robolectric (see README): -Dexample="host port code" or "host port token deviceId",
// with -Dhints=a,b for LAN hint addresses and -Dseconds=N for how long the session stays open.
@RunWith(RobolectricTestRunner.class)
public class BrasatoExample {
    @Test
    public void run() throws Exception {
        // With no property set, the fields default to loopback, port 47900 and a code. Splitting
        // on whitespace lets extra spaces separate the fields. Fewer than two fields fail at
        // args[1].
        String[] args = System.getProperty("example", "127.0.0.1 47900 123456").trim().split("\\s+");
        // This is a one-element array so that the anonymous listener can set it. It is read only
        // after the latch wait.
        final boolean[] connected = {false};
        final CountDownLatch settled = new CountDownLatch(1);
        BrasatoClient.Listener listener = new BrasatoClient.Listener() {
            @Override public void onConnected(boolean directLan) { System.out.println("onConnected directLan=" + directLan); connected[0] = true; settled.countDown(); }
            // The check compares the first two bytes with FF D8. A frame of one byte prints false
            // instead of indexing past its end.
            @Override public void onFrame(byte[] jpeg) { System.out.println("onFrame " + jpeg.length + " bytes, starts with FF D8: " + (jpeg.length > 1 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8)); }
            @Override public void onMeta(JSONObject meta) { System.out.println("onMeta " + meta); }
            @Override public void onStatus(JSONObject status) { System.out.println("onStatus " + status); }
            @Override public void onCursor(double x, double y) { System.out.println("onCursor " + x + ", " + y); }
            @Override public void onLatency(int ms) { System.out.println("onLatency " + ms + " ms"); }
            @Override public void onDisconnected(String reason) { System.out.println("onDisconnected " + reason); settled.countDown(); }
        };
        int port = Integer.parseInt(args[1]);
        // With four or more fields, the fourth (device id) goes in as the third argument and the
        // third (token) as the fourth, the same order the test uses. Any fifth field is ignored.
        BrasatoClient client = args.length > 3 ? new BrasatoClient(args[0], port, args[3], args[2], listener) : new BrasatoClient(args[0], port, args[2], listener);
        client.setLanHints(System.getProperty("hints"));
        client.connect();
        // If neither callback comes within 30 seconds, await gives up, connected stays false, and
        // the method returns on the next line.
        settled.await(30, TimeUnit.SECONDS);
        if (!connected[0]) return;
        client.sendInput(new JSONObject().put("type", "tap").put("x", 0.5).put("y", 0.5));
        client.sendRequest(new JSONObject().put("cmd", "refresh"));
        // With no property this sleeps 5 × 1000 = 5000 ms.
        Thread.sleep(1000L * Integer.parseInt(System.getProperty("seconds", "5")));
        client.disconnect();
    }
}
