package com.syvitec.sdk;

import com.syvitec.sdk.chatmessage.BaseMessage;

import java.util.List;

/**
 * 消息处理接口.
 * @param <T> 收到的数据类型
 */
public interface IHandlerMessage<T> {

    /**
     * 处理消息.
     * @param stanza 要处理的消息
     */
    public void onReceiveMessage(T stanza);

    /**
     * 处理消息接口
     * @param stanza 收到的stanza
     * @return  消息对象
     */
    public BaseMessage handlerMessage(T stanza);

    /**
     * 处理收到的消息列表.
     * @param message 消息列表
     * @return 消息对象列表
     */
    public List<? extends BaseMessage> handlerMessageList(T message);
}
