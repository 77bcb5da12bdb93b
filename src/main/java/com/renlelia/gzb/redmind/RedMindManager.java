/*
 * Keeps a tree of red-dot counters under a root RedMindNode and routes count changes to listeners
 * subscribed by id. Every public method only posts a Runnable to a dedicated HandlerThread, so all
 * access to the tree and to the subscriber list happens on that one thread, in posting order.
 * subscribe wraps each listener in an OuterObserver registered on the tree, and keeps the pair so
 * that unsubscribe can hand the same observer back to the tree.
 */
package com.renlelia.gzb.redmind;

import android.os.Handler;
import android.os.HandlerThread;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.redmind.model.RedMindNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 小红点管理器。
 * <p>
 * 每个模块可以通过这个指定的id，去订阅、取消监听对应的小红点状态，获取该状态发生改变时，数量更新的回调。
 * 各模块的小红点通知，通过RedMindManager封装，最终发起一个回调。
 */
public class RedMindManager {

    private static RedMindManager instance = null;
    private Handler handler = null;
    private RedMindNode root;
    /**
     * Accessed only from the handler thread, which is why a plain ArrayList is enough.
     */
    private List<Subscription> subscribers;

    private RedMindManager() {
        root = new RedMindNode("root");
        subscribers = new ArrayList<Subscription>();

        // The thread must be started before getLooper() can return its looper for the Handler.
        HandlerThread handlerThread = new HandlerThread("Worker thread for RedMind");

        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
    }

    public static RedMindManager getInstance() {
        if (instance == null) {
            instance = new RedMindManager();
        }

        return instance;
    }

    /**
     * Subscribing the same listener and id twice creates two separate subscriptions, so each
     * update then reaches that listener twice.
     */
    public void subscribe(final String id, final IRedMindListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Subscription subscription = new Subscription();
                subscription.listener = listener;
                subscription.id = id;
                // The observer forwards each update to the listener along with this subscription's
                // id, and skips a null listener.
                subscription.observer = new OuterObserver() {
                    @Override
                    public void update(int number) {
                        Logger.i("[RedMind] RedMindManager", "update === id: " + id + ", number: " + number);
                        if (listener != null) {
                            listener.onRedMindUpdated(id, number);
                        }
                    }
                };

                subscribers.add(subscription);

                root.subscribe(id, subscription.observer);
            }
        });
    }

    /**
     * Removes only the first subscription whose listener is equal to the given one and whose id
     * matches the given id.
     */
    public void unsubscribe(final String id, final IRedMindListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Returns quietly when nothing is subscribed.
                if (CollectionUtils.isEmpty(subscribers))
                    return;

                Subscription binder = null;
                Iterator<Subscription> iterator = subscribers.iterator();
                while (iterator.hasNext()) {
                    Subscription subscription = iterator.next();
                    if (subscription.listener.equals(listener)
                            && (id == null ? subscription.id == null : id.equals(subscription.id))) {
                        binder = subscription;
                        Logger.i("[RedMind] RedMindManager", "unSubscribe[" + id + "], binder is found!");
                        break;
                    }
                }

                if (binder != null) {
                    // The tree knows only observers, not listeners, so the stored observer is what
                    // gets removed; the subscription list is then trimmed to match.
                    root.unsubscribe(id, binder.observer);
                    subscribers.remove(binder);
                }
            }
        });
    }

    /**
     * Removes the node for this id from the tree, but leaves any subscriptions for that id in the
     * list.
     */
    public void removeRedMind(final String id) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Logger.i("[RedMind] RedMindManager", "removeRedMind, id: " + id);
                if (root != null) {
                    root.removeNode(id);
                }
            }
        });
    }

    /**
     * Because sends go through the same queue as subscribe, a subscribe followed by updateNumber
     * from one thread registers the observer before the count is sent.
     */
    public void updateNumber(final String id, final int number) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                root.send(id, number);
            }
        });
    }

    /**
     * Pairs the observer registered on the tree with the listener and id used to find it again in
     * unsubscribe.
     */
    private class Subscription {
        private OuterObserver observer;
        private IRedMindListener listener;
        private String id;
    }
}
