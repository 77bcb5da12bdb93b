package com.renlelia.gzb.utils.operation;

import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;

import com.renlelia.gzb.utils.operation.interf.ITransmit;

/**
 * Looks for a leaf node whose text matches. On success it finishes and hands the node to the next
 * step; otherwise it runs patchAction, for example a scroll, and tries again on a later run.
 */
public class ScrollAnalysisAction extends Action {

    private String text;
    private AccessibilityNodeInfo targetNodeInfo;
    private Action patchAction;
    private boolean dim = false;

    public ScrollAnalysisAction(String text) {
        this.text = text;
        // Passes 15000 (1500 * 10) as the duration.
        setDuration(1500 * 10);
    }

    public ScrollAnalysisAction(String text, Action nextAction) {
        this(text);
        this.patchAction = nextAction;
    }

    public void setDim(boolean dim) {
        this.dim = dim;
    }

    @Override
    protected void doRun() {

        Log.d(TAG, getClass().getSimpleName() + "@  " + text + "  running ");

        if (TextUtils.isEmpty(text)) {
            return;
        }

        if (getRootNodeInfo() == null) {
            return;
        }

        targetNodeInfo = lookTagByText(getRootNodeInfo(), text);

        if (targetNodeInfo != null) {
            Log.d(TAG, "targetNodeInfo-->" + targetNodeInfo.getText());
            setFinish(true);

            // Only a next step implementing ITransmit receives the found node. Other next steps
            // get nothing.
            if (getNext() != null && getNext() instanceof ITransmit) {
                ((ITransmit) getNext()).transmitNode(targetNodeInfo);
            }

        } else {

            if (patchAction != null) {
                long delay = patchAction.getDelayTime();
                // Reuses the patch action's delay as this step's polling delay, with 200 when that
                // delay is zero or negative.
                setDelayTime(delay <= 0 ? 200 : delay);
                // The patch action gets this step as its predecessor and shares the same root and
                // service, so it acts on the same screen.
                patchAction.setPre(this);
                patchAction.setRootNodeInfo(getRootNodeInfo());
                patchAction.setAccessibilityService(getAccessibilityService());
                patchAction.run();
            }
        }
    }

    /**
     * Only leaf nodes are compared. The match ignores case and is exact, unless dim is set, which
     * also accepts leaf text that contains the search text.
     */
    private AccessibilityNodeInfo lookTagByText(AccessibilityNodeInfo nodeInfo, String text) {

        if (nodeInfo != null && nodeInfo.getChildCount() > 0) {
            for (int i = 0; i < nodeInfo.getChildCount(); i++) {
                AccessibilityNodeInfo child = nodeInfo.getChild(i);
                if (child == null) {
                    continue;
                }

                if (child.getChildCount() > 0) {
                    child = lookTagByText(child, text);

                    if (child != null) {
                        return child;
                    }
                } else {
                    CharSequence charSequence = child.getText();
                    Log.d(TAG, "current text -->" + charSequence);
                    if (!TextUtils.isEmpty(charSequence)) {

                        if (text.toLowerCase().equals(charSequence.toString().toLowerCase())) {
                            return child;
                        }
                    }

                    if (dim) {
                        if (!TextUtils.isEmpty(charSequence)) {

                            if (charSequence.toString().toLowerCase().contains(text.toLowerCase())) {
                                return child;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
