package com.renlelia.gzb.utils.operation;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Scrolls the first matching container forward until its last child stops changing between runs.
 * From then on it scrolls backward.
 */
public class ScrollAction extends Action {

    private AccessibilityNodeInfo lastNodeInfo;
    private String className;
    private boolean scrollUp = false;

    public ScrollAction(String className) {
        this.className = className;
        // Passes 150000 (1500 * 100) as the duration, a long limit, because scrolling may take
        // many runs.
        setDuration(1500*100);
    }

    @Override
    protected void doRun() {
        if (getRootNodeInfo() == null || TextUtils.isEmpty(className)) {
            return;
        }

        String[] splits = null;
        // A comma-separated className is treated as a list of alternative class names. Any one of
        // them matches.
        if (className.contains(",")) {

            splits = className.split(",");
        }

        if (splits == null || splits.length == 0) {
            splits = new String[]{className};
        }

        AccessibilityNodeInfo nodeInfo = lookView(getRootNodeInfo(), splits);

        if (nodeInfo != null) {
            // Refreshes the node so the child comparison sees the current content rather than a
            // cached snapshot.
            nodeInfo.refresh();

            if (nodeInfo.getChildCount() > 0) {
                int index = nodeInfo.getChildCount();

                if (lastNodeInfo != null) {
                    // If the last child looks the same as on the previous run, the forward scroll
                    // had no effect, so the list is at its end. scrollUp is never reset, so every
                    // later run scrolls backward.
                    if (isTheSameNodeInfo(lastNodeInfo, nodeInfo.getChild(index - 1))) {
                        scrollUp = true;
                    }
                }

                lastNodeInfo = nodeInfo.getChild(index - 1);
            }

            Log.d(TAG, getClass().getSimpleName() + "@  " + className + "  running ");
            nodeInfo.performAction(scrollUp ? AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD : AccessibilityNodeInfo.ACTION_SCROLL_FORWARD);
        }
    }

    /**
     * Nodes count as equal when their bounds and child count match and every child pair has equal
     * text and is recursively equal. A missing child on either side makes them unequal.
     */
    private boolean isTheSameNodeInfo(AccessibilityNodeInfo curr, AccessibilityNodeInfo last) {
        boolean theSame = false;

        if (curr != null && last != null) {
            Rect currOutRect = new Rect();
            curr.getBoundsInParent(currOutRect);

            Rect lastOutRect = new Rect();
            last.getBoundsInParent(lastOutRect);

            boolean sameBounds = currOutRect.equals(lastOutRect);

            if (curr.getChildCount() == last.getChildCount()) {
                theSame = sameBounds;
                for (int i = 0; i < curr.getChildCount(); i++) {
                    AccessibilityNodeInfo currChild = curr.getChild(i);
                    AccessibilityNodeInfo lastChild = last.getChild(i);
                    if (currChild != null && lastChild != null) {

                        if (!TextUtils.equals(currChild.getText(), lastChild.getText())) {
                            theSame = false;
                            break;
                        }

                        if (!isTheSameNodeInfo(currChild, lastChild)) {
                            theSame = false;
                            break;
                        }
                    } else {
                        theSame = false;
                        break;
                    }
                }
            }
        }

        return theSame;
    }


    /**
     * Searches from the parent of the given node, then up to two ancestors higher, to widen the
     * search. Returns null if none of the three searches finds a matching class.
     */
    private AccessibilityNodeInfo lookView(AccessibilityNodeInfo nodeInfo, String... className) {
        AccessibilityNodeInfo parent = nodeInfo.getParent();
        if (parent != null) {
            nodeInfo = parent;
        }

        AccessibilityNodeInfo result = traverse(nodeInfo, className);
        for (String s : className) {

            if (result.getClassName().equals(s)) {
                return result;
            }
        }

        if (nodeInfo.getParent() != null) {
            result = traverse(nodeInfo.getParent(), className);

            for (String s : className) {

                if (result.getClassName().equals(s)) {
                    return result;
                }
            }
            if (nodeInfo.getParent().getParent() != null) {
                result = traverse(nodeInfo.getParent().getParent(), className);
                for (String s : className) {

                    if (result.getClassName().equals(s)) {
                        return result;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Depth-first search that returns the first descendant whose class name matches. When nothing
     * matches, it returns the node it was given, so callers must check the class again.
     */
    private AccessibilityNodeInfo traverse(AccessibilityNodeInfo nodeInfo, String... className) {
        if (nodeInfo != null && nodeInfo.getChildCount() > 0) {

            for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                AccessibilityNodeInfo child = nodeInfo.getChild(i);
                if (child == null) {
                    continue;
                }

                for (String s : className) {

                    if (child.getClassName().equals(s)) {
                        return child;
                    }
                }

                if (child.getChildCount() > 0) {
                    child = traverse(child, className);
                    for (String s : className) {

                        if (child.getClassName().equals(s)) {
                            return child;
                        }
                    }
                }
            }
        }
        return nodeInfo;
    }
}
