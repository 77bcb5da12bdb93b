package com.renlelia.gzb.voip;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The other party of a call: a second phone on the replacement's SBC, speaking the phone engine's
 * line protocol (stubs/native/ntxsip/ntxsip.c) as a test-driven softphone. It registers its SIP
 * account and answers, rejects or hangs up as the test tells it.
 */
final class SipPeer implements AutoCloseable {
    private final Socket socket;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    SipPeer(int sbcPort, String account) throws IOException {
        socket = new Socket("127.0.0.1", sbcPort);
        Thread t = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // closed
            }
        }, "sip-peer");
        t.setDaemon(true);
        t.start();
        send("REGISTER " + account);
        expect("REG 200 ");
    }

    /** The SBC port from the SIP settings the app saved ("host(TLS:port,TCP:port)"). */
    static int sbcPort(String sbcServer) {
        String ports = sbcServer.substring(sbcServer.indexOf("TLS:") + 4);
        return Integer.parseInt(ports.replaceAll("[^0-9].*$", ""));
    }

    void send(String line) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Waits (running the app's main looper) for the next line starting with prefix; earlier lines are skipped. */
    String expect(String prefix) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line != null && line.startsWith(prefix)) {
                    shadowOf(Looper.getMainLooper()).idle();
                    return line;
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting for '" + prefix + "' at the peer");
    }

    /** Lines received and not yet taken. */
    String pending() {
        return lines.toString();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
