/*
 * Contract for work that can be halted by pause and continued by resume.
 */
package com.syvitec.sdk.utils.thread.executors;

public interface Pausable {
    void pause();
    void resume();
}
