package com.syvitec.sdk.event;

/**
 * @TODO : 版本更新通知event
 */
public class VersionUpdateEvent {
}
