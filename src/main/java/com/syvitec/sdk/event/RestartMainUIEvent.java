/*
 * Holds no data; an instance only signals a main UI restart.
 */
package com.syvitec.sdk.event;

/**
 * @TODO : 重启mainUI事件
 */
public class RestartMainUIEvent {

    public RestartMainUIEvent() {
        super();
    }

}
