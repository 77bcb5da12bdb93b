/*
 * Keeps one background thread pinging a set of hosts while probe jobs are open. probe registers a
 * host and counts a job, starting the looper thread when none runs; doneJob removes one entry and
 * stops the thread when the count reaches zero. The ping runnable copies the host list, pings each
 * distinct host once, then reposts itself one second later. Pinging also ends by itself once an
 * hour has passed since the last probe call.
 */
package com.syvitec.sdk.utils.ping;

import android.os.Handler;
import android.os.Looper;

import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class NetworkProbeUtils {

    private String TAG = "NetworkProbeUtils";

    private static volatile NetworkProbeUtils instance = null;

    /**
     * Number of open probe jobs: each probe adds one, and each doneJob that finds its host removes
     * one.
     */
    private int count = 0;
    /**
     * Time of the latest probe call. The ping loop measures its one-hour limit from here, so each
     * new probe extends it.
     */
    private long startTime = 0;

    private List<String> hosts = new ArrayList<String>();

    /**
     * Bound to the probe thread's looper. A null value means no loop is running, which is what
     * probe and finish test for.
     */
    private Handler handler;

    private NetworkProbeUtils() {
        // doneJob never removes this default host, so it is pinged on every cycle alongside the
        // job hosts.
        hosts.add("www.baidu.com");
    }

    public static NetworkProbeUtils getInstance() {
        if (instance == null) {
            synchronized (NetworkProbeUtils.class) {
                if (instance == null) {
                    instance = new NetworkProbeUtils();
                }
            }
        }
        return instance;
    }

    public synchronized void probe(String host) {
        // The thread is started only when no jobs are open and no handler exists, so a later probe
        // does not start a second loop.
        if (count == 0) {
            if (handler == null) {
                init();
            }
        }

        // One entry per job, so each job's doneJob removes its own entry even when jobs share a
        // host.
        hosts.add(host);
        count++;
        startTime = System.currentTimeMillis();
        Logger.i(TAG, "current probe job when probe one --> " + count);
    }

    public synchronized void doneJob(String host) {
        if (count > 0) {
            // Only one occurrence is removed, and a host that was never probed leaves the count
            // unchanged. Example: probe("a") twice, then doneJob("a") twice, takes the count from
            // 2 to 1 to 0 and stops the loop.
            if (hosts.contains(host) && hosts.remove(host)) {
                count--;
            }
            if (count == 0) {
                finish();
            }
            Logger.i(TAG, "current probe job when done one --> " + count);
        }
    }

    private void init() {
        new Thread() {
            @Override
            public void run() {
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                }
                synchronized (NetworkProbeUtils.class) {
                    // The handler is created after Looper.prepare on this thread, so pingRunnable
                    // runs on this thread, and the first ping runs at once.
                    handler = new Handler();
                    handler.post(pingRunnable);
                    Logger.i(TAG, "start network probe");
                }
                Looper.loop();
            }
        }.start();
    }

    private Runnable pingRunnable = new Runnable() {
        @Override
        public void run() {
            List<String> uniqueHosts;
            // Copy the host list under the instance lock so probe and doneJob can change it while
            // the slow pings run unlocked. A host shared by several jobs is pinged once.
            synchronized (NetworkProbeUtils.this) {
                uniqueHosts = new ArrayList<String>(new LinkedHashSet<String>(hosts));
            }
            for (String host : uniqueHosts) {
                PingNetEntity pingEntity = PingNet.ping(new
                        PingNetEntity(host, 1, 1, new StringBuffer()));
                Logger.i(TAG, "network detect result : ping " + host + " result is success ? "
                        + pingEntity.isResult() + " and expend ping time  " + pingEntity.getPingTime());
            }
            synchronized (NetworkProbeUtils.class) {
                // The limit is 60 * 1000 * 60 ms, which is one hour.
                if (System.currentTimeMillis() - startTime < (60 * 1000 * 60)) {
                    if (handler != null) {
                        // run ping network job every 1 s
                        handler.postDelayed(this, 1000);
                    }
                } else {
                    Logger.i(TAG, "network probe job had run an hour"
                            + ",finish right now");
                    if (handler != null) {
                        // Quitting the looper makes Looper.loop return, which ends the probe
                        // thread.
                        handler.getLooper().quit();
                        handler = null;
                    }
                    count = 0;
                }
            }
        }
    };

    private void finish() {
        synchronized (NetworkProbeUtils.class) {
            if (handler != null) {
                // Setting the handler to null also stops a ping cycle already in progress from
                // reposting, because that cycle checks for null before postDelayed.
                handler.removeCallbacks(pingRunnable);
                handler.getLooper().quit();
                handler = null;
            }
        }
        Logger.i(TAG, "network probe finish");
    }

}
