/*
 * Resends chat messages that are stuck in the sending state for the current user, on one pausable
 * scheduled thread. Each run of ResendMsgsTask loads the messages to resend, links them into a
 * chain of ResendMsg nodes and runs the head. Each node tries its message up to three times, 15 s
 * apart, then hands over to the next node. The last node schedules the task again 30 s later. A
 * shared recorder keeps how many rounds each message has left (0 to 3), and that count outlasts
 * single runs. start() must be called first to capture the user's JID and schedule the first run.
 */
package com.syvitec.sdk.im;

import android.os.Process;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.GzbChatMessageModule;
import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.utils.thread.executors.PausableScheduledThreadPoolExecutor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ResendMsgsTasksManager {

    /**
     * Created eagerly when the class loads.
     */
    private static ResendMsgsTasksManager ourInstance = new ResendMsgsTasksManager();

    public static ResendMsgsTasksManager getInstance() {
        return ourInstance;
    }

    private final PausableScheduledThreadPoolExecutor mInternalExecutor;
    private final ResendMsgRecorder mResendMsgRecorder;
    private ResendMsgsTask mCurrentResendTask;
    private String mSelfJid;

    public ResendMsgsTasksManager() {
        // One thread means a task run and its scheduled retries never run at the same time. With
        // core timeout set, the idle thread exits after 60 s.
        mInternalExecutor = new PausableScheduledThreadPoolExecutor(1);
        mInternalExecutor.setKeepAliveTime(60, TimeUnit.SECONDS);
        mInternalExecutor.allowCoreThreadTimeOut(true);
        mResendMsgRecorder = new ResendMsgRecorder();
        // This initial task is never started. It exists so start() and stop() can always call
        // cancel() without a null check.
        mCurrentResendTask = new ResendMsgsTask();
    }

    /**
     * The JID is read before scheduling, so doRun queries for this user. The old task is
     * cancelled, which interrupts it if it is running. Any runs it already queued return at once
     * because they check isCancelled.
     */
    public ResendMsgsTasksManager start() {
        mSelfJid = GzbIMClient.getInstance().getCurrentUserJid();
        mCurrentResendTask.cancel();
        mCurrentResendTask = new ResendMsgsTask();
        mCurrentResendTask.start();
        return this;
    }

    /**
     * Only cancels the current task; the executor stays usable, and a later start() schedules a
     * fresh task.
     */
    public ResendMsgsTasksManager stop() {
        mCurrentResendTask.cancel();
        return this;
    }

    public void pause() {
        mInternalExecutor.pause();
    }
    public void resume() {
        mInternalExecutor.resume();
    }

    final int getResendTimes(BaseMessage msg) {
        return mResendMsgRecorder.getResendTimes(msg);
    }

    final void putResendTimes(BaseMessage msg, int times) {
        mResendMsgRecorder.putResendTimes(msg, times);
    }


    /**
     * The -1 is clamped to 0, so this matches clearResendTimes and the message is skipped by every
     * later run. Trace: max(0, -1) = 0, then min(0, 3) = 0.
     */
    public final void normalSend(BaseMessage msg) {
        mResendMsgRecorder.putResendTimes(msg, -1);
    }

    public final void clearResendTimes(BaseMessage msg) {
        mResendMsgRecorder.putResendTimes(msg, 0);
    }

    /**
     * Sets the full 3 rounds again, so the message becomes eligible for resending.
     */
    public final void markResendTimes(BaseMessage msg) {
        mResendMsgRecorder.putResendTimes(msg, ResendMsgRecorder.DEFAULT_MAX_RESEND_TIMES);
    }


    private static final class ResendMsgRecorder {

        static final int DEFAULT_MAX_RESEND_TIMES = 3;

        /**
         * Lookups use BaseMessage's equals and hashCode, so the reloaded copy in isResendable
         * matches only if those compare by content.
         */
        private ConcurrentHashMap<BaseMessage, Integer> mResendTimesMap;

        public ResendMsgRecorder() {
            mResendTimesMap = new ConcurrentHashMap<>();
        }

        /**
         * A null message or one with no entry counts as 3, so a message that was never recorded
         * gets the full rounds.
         */
        public synchronized int getResendTimes(BaseMessage msg) {
            int result = DEFAULT_MAX_RESEND_TIMES;

            if (msg != null) {
                Integer temp = mResendTimesMap.get(msg);
                if (temp == null)
                    temp = DEFAULT_MAX_RESEND_TIMES;

                result = temp;
            }

            return result;
        }

        /**
         * Null messages are ignored. Values are clamped to the range 0 to 3, for example 5 becomes
         * 3 and -1 becomes 0.
         */
        public synchronized void putResendTimes(BaseMessage msg, int times) {
            if (msg != null) {
                times = Math.max(0, times);
                times = Math.min(times, DEFAULT_MAX_RESEND_TIMES);
                mResendTimesMap.put(msg, times);
            }
        }

    }


    public class ResendMsgsTask implements Runnable {

        private static final String TAG = "ResendMsgsTask";

        public static final int DEFAULT_FIRST_INTERVAL = 5; //重发第一条消息:s
        public static final int DEFAULT_NEXT_INTERVAL = 30; //下一轮重发的间隔时间:s



        private final AtomicBoolean mCancelled = new AtomicBoolean();
        private Thread mCurrentThread;

        /**
         * Synchronized so cancel() on another thread sees the thread that is running now.
         */
        private synchronized Thread getCurrentThread() {
            return mCurrentThread;
        }
        private synchronized void setCurrentThread(Thread thread) {
            mCurrentThread = thread;
        }



        private void printMemoryUsage() {
            Logger.i(TAG, "Memory usage"
                    + ", max:" + (float) (Runtime.getRuntime().maxMemory() * 1.0 / (1024 * 1024))
                    + ", total:" + (float) (Runtime.getRuntime().totalMemory() * 1.0 / (1024 * 1024))
                    + ", free:" + (float) (Runtime.getRuntime().freeMemory() * 1.0 / (1024 * 1024))
                    + ", thread count:" + Thread.activeCount()
            );
        }

        @Override
        public void run() {
            // Recorded so cancel() can interrupt a resend that is blocked waiting.
            setCurrentThread(Thread.currentThread());

            // Sets the priority of the pool thread itself, so it also applies to later tasks on
            // that thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            try {
                if (!isCancelled()) {
                    doRun();
                }
            } catch (Throwable th) {
                Logger.e(TAG, "# run : " + this + " 停止运行!", th);
            } finally {
                setCurrentThread(null);
                // Clears any interrupt left by cancel(), so it does not carry over into the next
                // task on the reused pool thread.
                Thread.interrupted();
            }
        }


        /**
         * Nodes are linked in query order. A message with 0 rounds left is skipped without a node.
         * If nothing is left, the task reschedules itself 30 s later. Otherwise the head runs on
         * this thread, and the last node in the chain does the rescheduling.
         */
        private void doRun() {
            ResendMsg currentResendMsg, prevResendMsg, firstResendMsg;
            currentResendMsg = prevResendMsg = firstResendMsg = null;

            for (BaseMessage msg : BaseMessageHelper.getAllToReSendMessages(mSelfJid)) {
                if (msg == null || getResendTimes(msg) <= 0)
                    continue;

                currentResendMsg = new ResendMsg(msg, this);

                if (firstResendMsg == null) {
                    prevResendMsg = firstResendMsg = currentResendMsg;
                } else {
                    // setNext returns the node it appends, so prevResendMsg moves to the new tail.
                    prevResendMsg = prevResendMsg.setNext(currentResendMsg);
                }
            }

            if (firstResendMsg != null) {
                try {
                    firstResendMsg.run();
                } catch (Throwable e) {
                    Logger.e(TAG, "", e);
                }
            } else {
                scheduleRunNextTime();
            }
        }

        public ResendMsgsTask start() {
            mCancelled.set(false);
            // Clears the cancel flag first, because scheduleRunNextTime does nothing on a
            // cancelled task.
            return scheduleRunNextTime(DEFAULT_FIRST_INTERVAL);
        }

        /**
         * Each call adds exactly one delayed run. A cancelled task adds none, which stops the
         * cycle.
         */
        public ResendMsgsTask scheduleRunNextTime(long i) {
            if (!isCancelled()) {
                mInternalExecutor.schedule(this, i, TimeUnit.SECONDS);
                printMemoryUsage();
            }

            return this;
        }

        public ResendMsgsTask scheduleRunNextTime() {
            return scheduleRunNextTime(DEFAULT_NEXT_INTERVAL);
        }

        public synchronized boolean isCancelled() {
            return mCancelled.get();
        }

        /**
         * Only the first call interrupts. The interrupt mainly ends a latch.await in doResend,
         * which then returns false. Runs already queued stay in the executor but return at once.
         */
        public synchronized ResendMsgsTask cancel() {
            if (!mCancelled.get()) {
                mCancelled.set(true);

                Thread thread = getCurrentThread();
                if (thread != null) {
                    thread.interrupt();
                }

                printMemoryUsage();
            }

            return this;
        }

    }




    /**
     * One node in a run's chain. It is invoked directly by the node before it, and through the
     * executor for its own 15 s retries.
     */
    public class ResendMsg implements Runnable {

        private static final String TAG = "ResendMsg";

        private static final int DEFAULT_MAX_RETRY_TIMES = ResendMsgRecorder.DEFAULT_MAX_RESEND_TIMES;
        private static final int DEFAULT_MAX_RETRY_INTERVAL = 15; //每隔xx秒重试一次

        private BaseMessage mToResendMsg;
        private int mRetryTimesLeft;
        private ResendMsg mNext;
        private ResendMsgsTask mOwnerTask;

        public ResendMsg(BaseMessage msg, ResendMsgsTask ownerTask) {
            mToResendMsg = msg;
            // Attempts left in the current round. It starts at 3 for each new run, while the
            // recorder tracks the rounds.
            mRetryTimesLeft = DEFAULT_MAX_RETRY_TIMES;
            mOwnerTask = ownerTask;
        }

        public ResendMsg setNext(ResendMsg resendMsg) {
            mNext = resendMsg;
            return mNext;
        }

        @Override
        public final void run() {
            // Returning here neither runs the next node nor reschedules, so a cancel ends the
            // whole chain.
            if (mOwnerTask.isCancelled()) {
                return;
            }

            BaseMessage msg = mToResendMsg;
            // The message is passed over when its rounds are used up, its attempts are spent, or
            // the database no longer shows it as SENDING.
            if (getResendTimes(msg) <= 0 || !isRetrying(mRetryTimesLeft) || !isResendable(msg)) {
                runNext();
                return;
            }

            boolean success = false;
            try {
                success = doResend(msg);
            } catch (Throwable e) {
                Logger.e(TAG, "# doResend :", e);
            }

            if (success) {
                // Zero attempts sends retryOneMoreTime on to the next node. Clearing the rounds
                // makes later runs skip the message.
                mRetryTimesLeft = 0;
                try {
                    clearResendTimes(msg);
                    onSuccess(msg);
                } catch (Throwable e) {
                    Logger.e(TAG, "# onSuccess :", e);
                }
            } else {
                // Trace for a new message with 3 rounds: three failures 15 s apart bring attempts
                // to 0 and rounds to 2, and onFail(msg, 2) leaves the status alone. Two more
                // failed rounds bring rounds to 0, and onFail(msg, 0) marks it FAIL.
                --mRetryTimesLeft;
                if (!isRetrying(mRetryTimesLeft)) {
                    try {
                        Logger.e(TAG, "重发失败 (目前处于第 " + getResendTimes(msg) + " 轮 : " + msg.getId());
                        putResendTimes(msg, getResendTimes(msg) - 1);
                        onFail(msg, getResendTimes(msg));
                    } catch (Throwable e) {
                        Logger.e(TAG, "# onFail :", e);
                    }
                }
            }

            // A retry is queued 15 s out, and the rest of the chain waits until this node is done.
            retryOneMoreTime(mRetryTimesLeft);
        }


        /**
         * True for 1 to 3 attempts left.
         */
        private final boolean isRetrying(long retryTimes) {
            return 0 < retryTimes && retryTimes <= DEFAULT_MAX_RETRY_TIMES;
        }

        private final void retryOneMoreTime(long retryTimes) {
            if (isRetrying(retryTimes)) {
                mInternalExecutor.schedule(this, DEFAULT_MAX_RETRY_INTERVAL, TimeUnit.SECONDS);
            } else {
                runNext();
            }
        }

        /**
         * The next node runs straight away on the current thread. The tail node instead re-arms
         * its owning task for 30 s later.
         */
        private final void runNext() {
            if (mNext != null) {
                mNext.run();
            } else {
                mOwnerTask.scheduleRunNextTime();
            }
        }

        private final boolean isResendable(BaseMessage msg) {
            boolean result = false;
            // Reloaded by id, so status changes since the list was built are honoured. A deleted
            // message counts as not resendable.
            msg = BaseMessageHelper.getBaseMessageById(msg.getId());
            if (msg != null) {
                result = BaseMessage.MessageStatus.SENDING.equals(msg.getStatus()) && getResendTimes(msg) > 0;
            }
            return result;
        }

        private void onSuccess(BaseMessage msg) {
            BaseMessageHelper.updateMessageStatus(msg.getId(), BaseMessage.MessageStatus.SUCCESS);
        }

        private void onFail(BaseMessage msg, int leftTimes) {
            // Recorder values stay within 0 to 3, so after a failure with 2 or 1 rounds left the
            // status is kept SENDING for the next round.
            if (leftTimes <= 0 || leftTimes >= ResendMsgRecorder.DEFAULT_MAX_RESEND_TIMES) {
                BaseMessageHelper.updateMessageStatus(msg.getId(), BaseMessage.MessageStatus.FAIL);
            }
        }



        /**
         * Blocks the single pool thread until one callback fires, or until the thread is
         * interrupted, for example by cancel(). The one-element array carries the result out of
         * the anonymous callback. countDown and await make the callback's write visible here.
         */
        private boolean doResend(final BaseMessage toResendMsg) {
            final boolean[] results = {false};
            final CountDownLatch latch = new CountDownLatch(1);
            GzbIMClient.getInstance().chatMessageModule().reSendMessage(toResendMsg.getId(), new GzbChatMessageModule.ISendMessageCallback() {
                @Override
                public void sent() {
                    Logger.i(TAG, "# doResend success : " + toResendMsg.getId());
                    results[0] = true;
                    latch.countDown();
                }

                @Override
                public void error(GzbChatMessageModule.ISendMessageCallback.ERROR error) {
                    Logger.i(TAG, "# doResend error : " + toResendMsg.getId());
                    results[0] = false;
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (Throwable e) {
                Logger.e(TAG, "# doResend", e);
            }

            return results[0];
        }

    }


}
