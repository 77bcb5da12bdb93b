/*
 * Callbacks for the app moving to the foreground or background.
 */
package com.renlelia.gzb.listener;

public interface IAppLifecycleEventListener {
    void onForeground();

    void onBackground();
}
