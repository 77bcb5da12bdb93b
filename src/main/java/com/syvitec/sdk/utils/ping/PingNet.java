package com.syvitec.sdk.utils.ping;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the system ping command for a {@link PingNetEntity} and records whether the host answered,
 * its address and the round-trip time.
 */
public class PingNet {

    private static final Pattern IP = Pattern.compile("\\(([0-9a-fA-F.:]+)\\)");
    private static final Pattern TIME = Pattern.compile("time=([0-9.]+)\\s*ms");

    /**
     * Blocks until ping ends; returns the same entity, filled in.
     */
    public static PingNetEntity ping(PingNetEntity entity) {
        if (TextUtils.isEmpty(entity.getHost())) {
            entity.setResult(false);
            return entity;
        }
        String[] command = {"ping", "-c", String.valueOf(entity.getPingCount()),
                "-w", String.valueOf(entity.getTimeOut()), entity.getHost()};
        Process process = null;
        BufferedReader reader = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (entity.getResultBuffer() != null) {
                    entity.getResultBuffer().append(line).append('\n');
                }
                Matcher ip = IP.matcher(line);
                if (entity.getIp() == null && ip.find()) {
                    entity.setIp(ip.group(1));
                }
                Matcher time = TIME.matcher(line);
                if (time.find()) {
                    entity.setPingTime(time.group(1) + " ms");
                }
            }
            process.waitFor();
            entity.setResult(entity.getPingTime() != null);
        } catch (IOException e) {
            entity.setResult(false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            entity.setResult(false);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return entity;
    }
}
