/*
 * Holds no data; only the event's type carries the UI-config update signal.
 */
package com.syvitec.sdk.event;

/**
 * @TODO :更新UI配置通知事件
 */
public class UpdateUIConfigEvent {

    public UpdateUIConfigEvent() {
        super();
    }

}
