package com.renlelia.gzb.utils.operation;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.renlelia.gzb.utils.operation.interf.ITransmit;
import com.tencent.mars.xlog.Log;

/**
 * Waits for any of the given texts to appear. Once lifetime has elapsed since the first usable
 * run, it runs patchAction.
 */
public class WaitAnalysisAction extends Action {

    private long lifetime;
    private String text;
    private long firstRunTime = 0;
    private Action patchAction;
    private boolean dim = false;
    private String[] texts;

    public WaitAnalysisAction(String text, Action patchAction, long lifetime) {
        this.text = text;
        if (!TextUtils.isEmpty(text)) {
            // Text containing ':' is split into alternatives. For example, "OK:Allow" matches a
            // leaf showing either "ok" or "allow".
            if (text.contains(":")) {
                try {
                    texts = text.split(":");
                    Log.d(TAG, "texts-->" + texts.length);
                } catch (Exception e) {
                }
            }
        }
        this.lifetime = lifetime;
        this.patchAction = patchAction;
    }

    public void setDim(boolean dim) {
        this.dim = dim;
    }

    @Override
    protected void doRun() {

        android.util.Log.d(TAG, getClass().getSimpleName() + "@  " + text + "  running ");

        if (getRootNodeInfo() == null || TextUtils.isEmpty(text)) {
            return;
        }

        // The clock starts at the first run that had a root node and text, not at construction.
        if (firstRunTime == 0) {
            firstRunTime = System.currentTimeMillis();
        }

        AccessibilityNodeInfo result = null;
        if(texts != null){
            result = lookTagByText(getRootNodeInfo(), texts);
        }else{
            result = lookTagByText(getRootNodeInfo(), text);
        }

        if (result != null) {
            setFinish(true);

            if (getNext() instanceof ITransmit) {
                ((ITransmit) getNext()).transmitNode(result);
            }
        } else {

            // A lifetime of 0 disables patchAction. Past the lifetime, patchAction runs again on
            // every run that still finds no match, not just once.
            if (lifetime != 0 && firstRunTime != 0) {
                if (System.currentTimeMillis() - firstRunTime > lifetime) {
                    if (patchAction != null) {

                        patchAction.setPre(this);
                        patchAction.setAccessibilityService(getAccessibilityService());
                        patchAction.setRootNodeInfo(getRootNodeInfo());
                        patchAction.run();
                    }
                }
            }
        }
    }

    /**
     * Searches leaf nodes depth-first, ignoring case, and accepts any of the given texts. With dim
     * set, contained text also counts as a match.
     */
    private AccessibilityNodeInfo lookTagByText(AccessibilityNodeInfo nodeInfo, String... text) {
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
                    android.util.Log.d(TAG, "current text -->" + charSequence);
                    if (text != null && text.length > 0) {
                        for (String s : text) {

                            if (!TextUtils.isEmpty(charSequence)) {

                                if (s.toLowerCase().equals(charSequence.toString().toLowerCase())) {
                                    return child;
                                }
                            }

                            if (dim) {
                                if (!TextUtils.isEmpty(charSequence)) {

                                    if (charSequence.toString().toLowerCase().contains(s.toLowerCase())) {
                                        return child;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

}
