package com.syvitec.sdk.thread.executors;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renlelia.gzb.presenter.BasePresenter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A SerialExecutor shut down with shutdownNow (as BasePresenter.detachView does) and used again
 * (attachView, then runOnWorkerThread) runs on a rebuilt pool; a presenter attached again also runs
 * what it gives the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SerialExecutorTest {

    @Test
    public void executeAfterShutdownNowWithTasksQueuedRuns() throws Exception {
        SerialExecutor executor = SerialExecutor.newInstance("SerialExecutorTest");
        CountDownLatch started = new CountDownLatch(1);
        AtomicReference<Thread> worker = new AtomicReference<>();
        executor.execute(() -> {
            worker.set(Thread.currentThread());
            started.countDown();
            try {
                new CountDownLatch(1).await();
            } catch (InterruptedException e) {
                // shutdownNow interrupts the running task
            }
        });
        executor.execute(() -> {
        });
        assertTrue(started.await(10, TimeUnit.SECONDS));

        executor.shutdownNow();
        // the interrupted task has handed over to the queued one and the old pool's thread ended
        worker.get().join(10000);
        assertFalse(worker.get().isAlive());

        CountDownLatch ran = new CountDownLatch(1);
        executor.execute(ran::countDown);
        assertTrue("the task given after shutdownNow never ran", ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void presenterAttachedAgainRunsOnUiThread() {
        BasePresenter<Object> presenter = new BasePresenter<Object>(RuntimeEnvironment.getApplication(), "SerialExecutorTest") {
        };
        Object view = new Object();
        presenter.attachView(view);
        presenter.detachView(view);
        presenter.attachView(view);
        AtomicBoolean ran = new AtomicBoolean();
        presenter.runOnUiThread(() -> ran.set(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the task given after attaching again never ran", ran.get());
    }
}
