/*
 * Declares one callback that receives an accessibility node to pass it on.
 */
package com.renlelia.gzb.utils.operation.interf;

import android.view.accessibility.AccessibilityNodeInfo;

public interface ITransmit {
	public void transmitNode(AccessibilityNodeInfo node);
}
