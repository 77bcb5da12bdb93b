package com.renlelia.gzb.utils.operation;

import android.view.accessibility.AccessibilityNodeInfo;

import com.renlelia.gzb.utils.operation.interf.ITransmit;

/**
 * Compares the checked state of the node handed over by the previous step with flag. It does
 * nothing until a node has been transmitted.
 */
public class StateAction extends Action implements ITransmit {

    private Action patchAction;
    private boolean flag;
    private AccessibilityNodeInfo transmitNode;

    public StateAction(boolean flag, Action action) {
        this.patchAction = action;
        this.flag = flag;
    }

    public StateAction(boolean flag) {
        this.flag = flag;
    }

    @Override
    protected void doRun() {

        if (transmitNode != null) {
            // When the state equals flag, patchAction runs with the same node. This step stays
            // unfinished, so the check repeats until the state differs.
            if (transmitNode.isChecked() == flag) {
                if (patchAction != null) {
                    patchAction.setPre(this);

                    if (patchAction instanceof ITransmit) {
                        ((ITransmit) patchAction).transmitNode(transmitNode);
                    }

                    patchAction.setAccessibilityService(getAccessibilityService());
                    patchAction.setRootNodeInfo(getRootNodeInfo());
                    patchAction.run();
                }
            } else {
                // When the state already differs from flag, the node is passed on and the step
                // finishes.
                if (getNext() instanceof ITransmit) {
                    ((ITransmit) getNext()).transmitNode(transmitNode);
                }
                setFinish(true);
            }
        }
    }

    @Override
    public void transmitNode(AccessibilityNodeInfo nodeInfo) {
        this.transmitNode = nodeInfo;
    }
}
