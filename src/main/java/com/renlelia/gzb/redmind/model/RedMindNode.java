package com.renlelia.gzb.redmind.model;

import android.text.TextUtils;

import com.renlelia.gzb.redmind.OuterObserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of the red-dot tree. Ids are paths below the node they are given to, with "/" between
 * the parts ("call/calllogs/42"). A node's count is its own number plus the counts of all nodes
 * below it, so a tab's dot shows the sum of everything under it. Observers of a node hear its
 * count when they subscribe and whenever it changes. Not thread-safe: RedMindManager uses it from
 * one worker thread.
 */
public class RedMindNode {

    private final String name;
    private RedMindNode parent;
    private int number = 0;
    private final Map<String, RedMindNode> children = new LinkedHashMap<>();
    private final List<OuterObserver> observers = new ArrayList<>();

    public RedMindNode(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * This node's own number plus those of all nodes below it.
     */
    public int getCount() {
        int total = number;
        for (RedMindNode child : children.values()) {
            total += child.getCount();
        }
        return total;
    }

    private static String[] split(String path) {
        if (TextUtils.isEmpty(path)) {
            return new String[0];
        }
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    private RedMindNode find(String path) {
        RedMindNode node = this;
        for (String part : split(path)) {
            node = node.children.get(part);
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private RedMindNode obtain(String path) {
        RedMindNode node = this;
        for (String part : split(path)) {
            RedMindNode child = node.children.get(part);
            if (child == null) {
                child = new RedMindNode(part);
                child.parent = node;
                node.children.put(part, child);
            }
            node = child;
        }
        return node;
    }

    /**
     * The nodes from the given one up to this one, with their counts before a change.
     */
    private List<Object[]> snapshotUp(RedMindNode from) {
        List<Object[]> chain = new ArrayList<>();
        for (RedMindNode node = from; node != null; node = node == this ? null : node.parent) {
            chain.add(new Object[]{node, node.getCount()});
        }
        return chain;
    }

    private static void notifyChanged(List<Object[]> before) {
        for (Object[] entry : before) {
            RedMindNode node = (RedMindNode) entry[0];
            int old = (Integer) entry[1];
            int now = node.getCount();
            if (now != old) {
                node.notifyObservers(now);
            }
        }
    }

    private void notifyObservers(int count) {
        for (OuterObserver observer : new ArrayList<>(observers)) {
            observer.update(count);
        }
    }

    /**
     * Adds an observer to the node at the path (made if missing) and tells it the current count.
     */
    public void subscribe(String path, OuterObserver observer) {
        if (observer == null) {
            return;
        }
        RedMindNode node = obtain(path);
        if (!node.observers.contains(observer)) {
            node.observers.add(observer);
        }
        observer.update(node.getCount());
    }

    /**
     * Removes an observer from the node at the path.
     */
    public void unsubscribe(String path, OuterObserver observer) {
        RedMindNode node = find(path);
        if (node != null) {
            node.observers.remove(observer);
            node.prune();
        }
    }

    /**
     * Sets the own number of the node at the path (made if missing) and tells every node whose
     * count changed, from that node up.
     */
    public void send(String path, int count) {
        RedMindNode node = obtain(path);
        List<Object[]> before = snapshotUp(node);
        node.number = Math.max(0, count);
        notifyChanged(before);
    }

    /**
     * Clears the node at the path and everything below it: the counts drop to zero and nodes that
     * nobody observes go away. Observers in the cleared part hear 0, and the nodes above hear
     * their new counts.
     */
    public void removeNode(String path) {
        RedMindNode node = find(path);
        if (node == null) {
            return;
        }
        List<Object[]> before = snapshotUp(node.parent != null && node != this ? node.parent : node);
        node.clear();
        notifyChanged(before);
        node.prune();
    }

    private void clear() {
        int old = getCount();
        number = 0;
        Iterator<RedMindNode> iterator = children.values().iterator();
        while (iterator.hasNext()) {
            RedMindNode child = iterator.next();
            child.clear();
            if (!child.hasObservers()) {
                child.parent = null;
                iterator.remove();
            }
        }
        if (old != 0) {
            notifyObservers(0);
        }
    }

    private boolean hasObservers() {
        if (!observers.isEmpty()) {
            return true;
        }
        for (RedMindNode child : children.values()) {
            if (child.hasObservers()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops this node and empty parents when they hold nothing: no number, no children and no
     * observers.
     */
    private void prune() {
        RedMindNode node = this;
        while (node.parent != null && node.number == 0 && node.children.isEmpty() && node.observers.isEmpty()) {
            RedMindNode up = node.parent;
            up.children.remove(node.name);
            node.parent = null;
            node = up;
        }
    }

    @Override
    public String toString() {
        return "RedMindNode{" + name + ", count=" + getCount() + ", children=" + children.keySet() + "}";
    }
}
