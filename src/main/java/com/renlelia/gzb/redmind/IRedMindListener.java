/*
 * Receives the new count for a subscribed red-dot id.
 */
package com.renlelia.gzb.redmind;

/**
 * Redmind的监听器。
 */
public interface IRedMindListener {

    void onRedMindUpdated(String id, int number);

}
