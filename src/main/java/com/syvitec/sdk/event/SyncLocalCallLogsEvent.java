package com.syvitec.sdk.event;

/**
 * @TODO : 同步本地通话记录通知
 */
public class SyncLocalCallLogsEvent {
}
