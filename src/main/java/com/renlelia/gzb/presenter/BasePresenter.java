package com.renlelia.gzb.presenter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.syvitec.sdk.thread.executors.MainThreadExecutor;
import com.syvitec.sdk.thread.executors.SerialExecutor;

import org.greenrobot.eventbus.EventBus;

public abstract class BasePresenter<VIEW> implements IPresenter<VIEW> {
    private static final String TAG = "BasePresenter";

    private Context mContext;
    private VIEW mView;
    private SerialExecutor mWorkerThreadExecutor;
    private MainThreadExecutor mMainThreadExecutor;
    private boolean mIsAttached = false;
    private EventBus mAttachedEventBus;

    protected BasePresenter(Context context, String serialExecutorName) {
        this(context, serialExecutorName, EventBus.getDefault());
    }

    protected BasePresenter(Context context, String serialExecutorName, EventBus eventBus) {
        mContext = context;
        mWorkerThreadExecutor = SerialExecutor.newInstance(serialExecutorName);
        mMainThreadExecutor = MainThreadExecutor.newInstance();
        mAttachedEventBus = eventBus;
    }

    /**
     * Is is attached.
     *
     * @return true if attached
     */
    public final boolean isAttached() {
        return mIsAttached;
    }

    /**
     * Attach view.
     *
     * @param view the attached view
     */
    @UiThread
    @Override
    public void attachView(@Nullable VIEW view) {
        if (mIsAttached) {
            return;
        }
        this.mView=view;
        // detachView shuts the main thread executor down for good, so each attach takes a new one.
        mMainThreadExecutor = MainThreadExecutor.newInstance();
        onAttachView(view);
        mIsAttached = true;
    }

    /**
     * Called when View attached to Presenter.
     *
     * @param view the attached view
     * @see {@link BasePresenter#attachView(VIEW)}
     */
    @UiThread
    protected void onAttachView(@Nullable VIEW view) {
        // do nothing by default
    }

    /**
     * Detach view.
     *
     * @param view the detached view
     */
    @UiThread
    @Override
    public void detachView(@Nullable VIEW view) {
        if (!mIsAttached) {
            return;
        }
        mView=null;
        mWorkerThreadExecutor.shutdownNow();
        mMainThreadExecutor.shutdownNow();
        onDetachView(view);
        mIsAttached = false;
    }

    /**
     * Called when View detached from Presenter.
     *
     * @param view the detached view
     * @see {@link BasePresenter#detachView(VIEW)}
     */
    @UiThread
    protected void onDetachView(@Nullable VIEW view) {
        // do nothing by default
    }

    @Nullable
    public final VIEW getView() {
        return mView;
    }

    public final Context getContext() {
        return mContext;
    }



    /**
     * Run specified runnable on current worker thread exectutor(SerialExecutor).
     *
     * @param runnable the runnable
     */
    public final void runOnWorkerThread(Runnable runnable) {
        mWorkerThreadExecutor.execute(runnable);
    }
    /**
     * Run specified runnable on main thread exectutor(MainThreadExecutor).
     *
     * @param runnable the runnable
     */
    public final void runOnUiThread(Runnable runnable) {
        mMainThreadExecutor.execute(runnable);
    }
    /**
     * Returns attached event bus.
     *
     * @return the attached event bus
     */
    protected final EventBus getAttachedEventBus() {
        return mAttachedEventBus;
    }

    /**
     * Register event subscriber.
     *
     * @param subscriber the subscriber
     */
    public final void registerSubscriber(Object subscriber) {
        if (!getAttachedEventBus().isRegistered(subscriber)) {
            getAttachedEventBus().register(subscriber);
        }
    }

    /**
     * Un register event subscriber.
     *
     * @param subscriber the subscriber
     */
    public final void unregisterSubscriber(Object subscriber) {
        if (getAttachedEventBus().isRegistered(subscriber)) {
            getAttachedEventBus().unregister(subscriber);
        }
    }
}
