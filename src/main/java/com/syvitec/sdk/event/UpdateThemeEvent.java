package com.syvitec.sdk.event;

/**
 * @TODO : 更新主题通知事件
 */
public class UpdateThemeEvent {
}
