package com.syvitec.sdk.event;

/**
 * @TODO : 同步数据通知
 */
public class SyncDataEvent {
}
