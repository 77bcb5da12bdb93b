/*
 * Probes SBC servers parsed from a semicolon-separated string by opening a TCP socket to each in
 * parallel, and reports the first one that connects. The constructor parses and stores the
 * servers, and detect() launches one DetectTask per server, starting the previously successful
 * server first. Tasks share mIsReturned, mDetactTasks and mTaskNums under this object's lock. The
 * first connect wins and cancels the rest, and an ENETUNREACH failure cancels everything and
 * retries after a delay. When every server fails in any other way, the listener's next() is
 * called.
 */
package com.syvitec.sdk.voip.sbc;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SBCServerDetect {

    private final static String TAG = SBCServerDetect.class.getSimpleName();
    private List<SBCServer> mSBCServers = new ArrayList<>();
    /**
     * Tasks of the current round, guarded by this object's lock and cleared when a round is
     * cancelled or won.
     */
    private List<TaskRunnable> mDetactTasks = new ArrayList<>();
    private SBCServer mPriorSBCServer;
    /**
     * Retries left after ENETUNREACH; the constructor replaces this default with retryTimes.
     */
    private int mTimes = Integer.MAX_VALUE;
    /**
     * Set by the first successful connect, after which later successes are only logged; nothing
     * resets it, so it also holds for later rounds of this object.
     */
    private boolean mIsReturned = false;
    private boolean mInited = false;
    private Handler mMainHandler;
    private IDetectManagerListener mResultCallback = null;
    /**
     * Count of servers in the current round not yet failed with a non-ENETUNREACH error; when it
     * reaches zero the round is lost.
     */
    private AtomicInteger mTaskNums = new AtomicInteger(0);


    /**
     * Expects entries such as host(TLS:port,TCP:port) joined by ';'. An empty value returns early
     * and leaves mInited false, so detect() does nothing and no callback fires.
     */
    public SBCServerDetect(final String value, SBCServer successSBCServer, int retryTimes) {
        if (TextUtils.isEmpty(value)) {
            Logger.e(TAG, "sbcServerString is empty");
            return;
        }
        mTimes = retryTimes;
        mMainHandler = new Handler(Looper.getMainLooper());

        SBCServer tlsServer;
        // With TCP support off, only TLS items set a port. An entry with no TLS item keeps port 0
        // and type 0 but is still added. Example: "a(TLS:10,TCP:20)" gives host a, port 10, type
        // 3, and TCP:20 is skipped.
        Boolean isSupportTCP = false;
        Boolean isSupportTLS = true;
        mSBCServers.clear();
        String[] ipDatas = value.split(";");
        for (String sbcInfo : ipDatas) {
            tlsServer = new SBCServer();
            // Each entry must contain '(' and ')', otherwise substring throws and construction
            // fails.
            tlsServer.setHost(sbcInfo.substring(0, sbcInfo.indexOf("(")));
            String ports = sbcInfo.substring(sbcInfo.indexOf("(") + 1, sbcInfo.lastIndexOf(")"));
            String[] portsArray = ports.split(",");
            for (String item : portsArray) {
                if (isSupportTLS && item.startsWith("TLS")) {
                    // Takes the text after "TLS:", and Integer.valueOf throws on a non-numeric
                    // port; a later TLS item in the same entry overwrites an earlier one.
                    tlsServer.setPort(Integer.valueOf(item.substring(item.indexOf("TLS:") + 4)));
                    tlsServer.setType(3);
                } else if (isSupportTCP && item.startsWith("TCP")) {
                    tlsServer.setPort(Integer.valueOf(item.substring(item.indexOf("TCP:") + 4)));
                    tlsServer.setType(2);
                }
            }
            mSBCServers.add(tlsServer);
        }
        mTaskNums.set(mSBCServers.size());
        mPriorSBCServer = successSBCServer;
        mInited = true;
    }

    public SBCServerDetect setResultCallback(IDetectManagerListener callback) {
        mResultCallback = callback;
        return this;
    }

    /**
     * Starts one round of probing, and is called again through the main handler after an
     * ENETUNREACH retry.
     */
    public void detect() {

        Logger.i(TAG, "execute detect task !");

        if(!mInited){
            return;
        }

        // Cancels tasks from any earlier round and resets the failure counter before new tasks
        // exist, so the count covers only this round's servers.
        synchronized (this) {
            for (final TaskRunnable task : mDetactTasks) {
                task.cancel();
            }
            mDetactTasks.clear();
            mTaskNums.set(mSBCServers.size());
        }

        for (final SBCServer sbcServer : mSBCServers) {
            synchronized (this) {

                final TaskRunnable task = new DetectTask(sbcServer, mResultCallback);

                mDetactTasks.add(task);

                // The previously successful server is handed to the executor at once; the others
                // first wait 20 ms on the main looper, giving it a head start.
                if(sbcServer.equals(mPriorSBCServer)){
                    ExecutorHelper.executeParallel(task);
                }else {
                    mMainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ExecutorHelper.executeParallel(task);
                        }
                    }, 20L);
                }
            }
        }
    }

    private class DetectTask extends TaskRunnable {

        private SBCServer mServer;
        private Socket socket = null;
        IDetectManagerListener mCallback;

        DetectTask(SBCServer server, IDetectManagerListener callback) {
            mServer = server;
            mCallback = callback;
        }

        @Override
        protected void doRun() {
            try {
                Logger.d(TAG, "to detect " + mServer.toString() + threadLog());
                socket = new Socket();
                // The connect times out after 2000 ms, and a completed connect is the only
                // reachability check.
                socket.connect(new InetSocketAddress(mServer.getHost(), mServer.getPort()), 2000);

                synchronized (SBCServerDetect.this) {
                    Logger.d(TAG, "host " + mServer.toString() + " is reachable" + threadLog());
                    // The first success wins, cancels the remaining tasks and reports once; any
                    // later success is only logged.
                    if (!mIsReturned) {
                        mIsReturned = true;
                        Logger.d(TAG, "detect success, we use " + mServer.toString() + ", and finish other detect tasks" + threadLog());
                        mDetactTasks.remove(this);
                        for (TaskRunnable otherTask : mDetactTasks) {
                            otherTask.cancel();
                        }
                        mDetactTasks.clear();

                        if(mCallback != null) {
                            mCallback.onSuccess(mServer);
                        }
                    } else {
                        Logger.d(TAG, "another sbc is connected, " + mServer.toString() + " is ignored" + threadLog());
                    }
                }
            } catch (Exception e) {
                synchronized (SBCServerDetect.this) {
                    Logger.w(TAG, e.getMessage() + threadLog());
                    // A cancelled task is expected to fail because its socket was closed, so the
                    // failure is ignored.
                    if (isCanceled()) {
                        Logger.d(TAG, "catched Exception, task is TERMINATED, ignore me" + threadLog());
                    } else {
                        Logger.d(TAG, "catched Exception, task is RUNNABLE" + threadLog());
                        // ENETUNREACH points to the network rather than one server, so all tasks
                        // are cancelled and the whole round is retried instead of counting a
                        // single failure.
                        if (e.getMessage().contains("ENETUNREACH")) {
                            Logger.w(TAG, "network ENETUNREACH, cancel all tasks" + threadLog());
                            mDetactTasks.remove(this);
                            for (TaskRunnable otherTask : mDetactTasks) {
                                otherTask.cancel();
                            }
                            mDetactTasks.clear();

                            // Post-decrement: with retryTimes 2 the checks see 2, 1 and then 0,
                            // giving two retries before next() is called.
                            if (mTimes-- > 0) {
                                Logger.i(TAG, "postDelayed <<detactSBCServer>> after 1000ms, times: " + mTimes + threadLog());
                                mMainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        detect();
                                    }
                                }, 1000);
                            } else {
                                Logger.w(TAG, "detect failed several times, cancel this detect task. And try next schedule task." + threadLog());
                                if(mCallback != null) {
                                    mCallback.next();
                                }
                            }
                        } else if (mTaskNums.decrementAndGet() <= 0) {
                            Logger.w(TAG, "detect failed, try next schedule task." + threadLog());
                            if(mCallback != null) {
                                mCallback.next();
                            }
                        }
                    }
                }
            } finally {
                // The socket goes to CursorUtils.close whether the connect succeeded or failed.
                CursorUtils.close(socket);
            }
        }

        @Override
        protected void onCancel() {
            Logger.w(TAG, "Task to detect " + mServer.toString() + " is canceled" + threadLog());
            CursorUtils.close(socket);
        }

        private String threadLog() {
            return " --- on thread[" + this.getThreadId() + "]";
        }

    }
}
