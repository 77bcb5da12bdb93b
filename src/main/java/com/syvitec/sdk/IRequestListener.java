package com.syvitec.sdk;

import com.syvitec.sdk.exception.PacketException;

import org.jivesoftware.smack.packet.Stanza;

/**
 * 获取结果监听接口.
 * @param <T> 结果stanza的类型 (raw use gets a Stanza)
 */
public interface IRequestListener<T extends Stanza> {

    /**
     * 成功获取结果即调用该方法.
     * @param stanza server返回的结果
     */
    void onSuccess(T stanza);

    /**
     * 获取结果失败即调用该方法.
     * @param e server返回的结果
     */
    void onFailure(PacketException e);
}
