/*
 * Event object carrying no data; only its type matters.
 */
package com.renlelia.gzb.event;

/**
 * 空事件内容
 */
public class EmptyEvent {

    public EmptyEvent() {
    }

}
