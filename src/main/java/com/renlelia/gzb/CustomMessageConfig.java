package com.renlelia.gzb;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.CustomContentMessage;
import com.syvitec.sdk.chatmessage.CustomMessage;
import com.syvitec.sdk.chatmessage.CustomMessageHandler;
import com.syvitec.sdk.chatmessage.CustomNotification;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.adapter.GzbChatAdapter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 处理自定义消息类型
 */
public class CustomMessageConfig implements CustomMessageHandler.ICustomMessageHandlerDelegate {

    private static final String TAG = "CustomMessageConfig";

    /**
     * Singleton
     */
    private static volatile CustomMessageConfig instance;
    /**
     * Installs the SDK handler and registers this object as its delegate, so incoming custom
     * messages are built by this class. Use getInstance so that only one delegate is registered.
     */
    public CustomMessageConfig(Context context) {
        CustomMessageHandler.install(context);
        CustomMessageHandler.getInstance().setCustomMessageHandlerDelegate(this);
    }
    /**
     * Double-checked locking on the volatile field creates the instance at most once. The
     * application context is stored instead of the caller's context, so the singleton does not
     * hold on to an Activity.
     */
    public static CustomMessageConfig getInstance(Context context) {
        if (instance == null) {
            synchronized (CustomMessageConfig.class) {
                if (instance == null) {
                    instance = new CustomMessageConfig(context.getApplicationContext());
                }
            }
        }
        return instance;
    }



    /**
     * 在一vector中把自定义消息的实现类别名保存, 作为一个键
     */
    private List<String> messageTypes;


    /**
     *
     example:
     --------------------------------------------------
     |   key                  |   value               |
     ==================================================
     |   msgType (0)          |   MessageTypeInfo     |
     ==================================================
     |   typeIndex (0)        |   MessageTypeInfo     |  <- 这里的 key 既是类的别名, 也是从 0 开始的消息类型的索引 (数字)
     ==================================================
     |   CustomContentMessage | typeIndex (0)        |
     ==================================================
     |   msgType (1)          |   MessageTypeInfo     |
     ==================================================
     |   typeIndex (1)        |   MessageTypeInfo     |
     ==================================================
     |   CustomNotification   | typeIndex (1)        |
     ==================================================
     */
    private Map<Object, Object> configMap;

    /**
     * 管理 customMessageType 映射表,
     * 在查询到本地消息存储规范中的 customType 后, 通过本方法提供返回该 customType 对应的 customMessageType
     *
     * example:
     * ------------------------------------------------------------
     *      Map
     *      {
     *          <class 'CustomNotification'>: customMessageType,
     *          <class 'CustomContentMessage'>: customMessageType,
     *      }
     * ------------------------------------------------------------
     */
    private Map<Class<? extends CustomMessage>, String> typeNames;


    /**
     * 注册自定义消息的消息类型
     * <p>
     * param customMessageType  消息别名, 别名为唯一标识
     * param sendLayout   用于发送自定义消息皮肤的 layout 文件资源 ID
     * param recvLayout   用于接收自定义消息皮肤的 layout 文件资源 ID
     * param viewHolder   负责绑定 CustomMessage 数据到皮肤 layout 文件格式化的 viewHolder
     * param msgClass     表示 {@link com.syvitec.sdk.chatmessage.CustomContentMessage} 的实现类
     */
    public void registerCustomMessage(String customMessageType, @LayoutRes int sendLayout, @LayoutRes int recvLayout, Class<? extends CustomMessageViewHolder> viewHolder, Class<? extends CustomContentMessage> msgClass) {
        // The alias becomes the lookup key that onNewCustomContentMsg receives, and getCustomType
        // returns it for msgClass.
        addConfig(customMessageType, sendLayout, recvLayout, viewHolder, msgClass);
    }

    /**
     * 注册客户端定义的通知
     *
     * @param sendLayout    发送消息的布局
     * @param recvLayout    接收消息的布局
     * @param viewHolder    皮肤
     * @param msgClass      {@link CustomNotification} 的实现类
     */
    public void registerCustomNotification(@LayoutRes int sendLayout, @LayoutRes int recvLayout, Class<? extends CustomMessageViewHolder> viewHolder, Class<? extends CustomNotification> msgClass) {
        // Every notification class is registered under this fixed alias. onNewCustomNotification
        // looks it up with the same literal, so the two strings must stay identical.
        addConfig("key_custom_notification", sendLayout, recvLayout, viewHolder, msgClass);
    }

    /**
     * Fills three lookups from one MessageTypeInfo: alias -> info, view-type index -> info, and
     * message class -> index in configMap, plus message class -> alias in typeNames.
     */
    @SuppressWarnings("unchecked")
    private void addConfig(String customMessageType, @LayoutRes int sendLayout, @LayoutRes int recvLayout, Class<? extends CustomMessageViewHolder> viewHolder, Class<? extends CustomMessage> msgClass) {
        MessageTypeInfo config = new MessageTypeInfo();
        config.sendLayoutRes = sendLayout;
        config.receiveLayoutRes = recvLayout;
        config.viewHolderClass = viewHolder;
        config.messageClass = msgClass;

        // 插入 messageTypes

        if (messageTypes == null) {
            messageTypes = new ArrayList<>(7);
        }

        // A repeated alias is logged and not added to messageTypes again. The maps below are still
        // overwritten with the new config.
        if (!messageTypes.contains(customMessageType)) {
            messageTypes.add(customMessageType);
        } else {
            Logger.e(TAG, "Already register customMessageType: " + customMessageType);
        }


        // 插入 configMap
        if (configMap == null) {
            configMap = new HashMap<>(7);
        }

        // configMap mixes String, Integer and Class keys. An alias is a String, so it never
        // collides with the boxed index or the class key.
        configMap.put(customMessageType, config);

        // The index is the alias's position in messageTypes, so a repeated alias keeps its own
        // index. For example, a third distinct alias gets index 2. That number is the view type
        // that createViewHolder receives.
        int index = messageTypes.indexOf(customMessageType);
        configMap.put(index, config);
        configMap.put(msgClass, index);


        // 插入 typeNames
        if (typeNames == null) {
            typeNames = new HashMap<>(7);
        }
        typeNames.put(msgClass, customMessageType);

    }

    /**
     * 创建 自定义消息 ViewHolder
     *
     * @param parent            container
     * @param type              自定义消息在经过 {@link #registerCustomMessage} 时的索引值, 即所谓 viewType
     * @param direction         消息方向 SEND or RECEIVE
     * @param messages          消息列表
     * @param clickListener     自定义皮肤中事件事件(复写 onClick(View)), 类型由 Item 根据需要决定
     * @param conversationType  会话类型 点对点 or 点对群组
     * @param conversationId    会话ID
     *
     * @return 自定义消息 ViewHolder
     */
    public CustomMessageViewHolder createViewHolder(ViewGroup parent, int type, BaseMessage.MessageDirection direction, List<BaseMessage> messages, GzbChatAdapter.MessageItemClickListener clickListener, GzbConversationType conversationType, String searchKey, GzbId gzbId, String conversationId) {
        // type must be an index produced by addConfig. Any other value looks up no
        // MessageTypeInfo.
        MessageTypeInfo messageTypeInfo = getConfigByIndex(type);
        View root = null;
        // Only SEND and RECEIVE choose a layout. For any other direction, root stays null and is
        // passed to the view holder as it is.
        if (direction.equals(BaseMessage.MessageDirection.SEND)) {
            root = LayoutInflater.from(parent.getContext()).inflate(messageTypeInfo.sendLayoutRes, parent, false);
        } else if(direction.equals(BaseMessage.MessageDirection.RECEIVE)) {
            root = LayoutInflater.from(parent.getContext()).inflate(messageTypeInfo.receiveLayoutRes, parent, false);
        }

        CustomMessageViewHolder holder = newViewHolderInstance(root, messageTypeInfo.viewHolderClass, direction, messages, clickListener, conversationType, searchKey, gzbId, conversationId);
        // parent is the RecyclerView asking for the holder, so its adapter is the chat adapter.
        if (holder != null && parent instanceof RecyclerView && ((RecyclerView) parent).getAdapter() instanceof GzbChatAdapter) {
            holder.attachAdapter((GzbChatAdapter) ((RecyclerView) parent).getAdapter());
        }
        return holder;
    }

    /**
     * 根据自定义消息类, 查找对应的自定义消息管理器的索引值
     */
    public final int getTypeIndex(Class<? extends CustomMessage> customMessageClass) {
        // Returns -1 only when nothing has been registered yet. Otherwise the stored Integer is
        // unboxed.
        return configMap == null ? -1 : (int) configMap.get(customMessageClass);
    }

    private MessageTypeInfo getConfigByName(String messageType) {
        return configMap == null ? null : (MessageTypeInfo) configMap.get(messageType);
    }

    private MessageTypeInfo getConfigByIndex(int viewType) {
        return configMap == null ? null : (MessageTypeInfo) configMap.get(viewType);
    }


    /**
     * 通过反射, 创建 customMessage 相应的 ViewHolder 对象
     * <p>
     * param root               viewHolder 对应的 layout 构建出来的 View 对象
     * param viewHolderClz      viewHolder 的字节码对象
     */
    private static CustomMessageViewHolder newViewHolderInstance(View root, Class<? extends CustomMessageViewHolder> viewHolderClz, BaseMessage.MessageDirection direction, List<BaseMessage> messages, GzbChatAdapter.MessageItemClickListener clickListener, GzbConversationType conversationType, String searchKey, GzbId gzbId, String conversationId) {
        // The view holder class needs a public constructor with exactly these eight parameter
        // types, in this order. searchKey and conversationId both use the String slots, at
        // positions 6 and 8.
        Class[] paramTypes = {View.class, BaseMessage.MessageDirection.class, List.class, GzbChatAdapter.MessageItemClickListener.class, GzbConversationType.class, String.class, GzbId.class, String.class};
        Object[] params = {root, direction, messages, clickListener, conversationType, searchKey, gzbId, conversationId};


        Constructor constructor = null;
        try {
            constructor = viewHolderClz.getConstructor(paramTypes);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "#newViewHolderInstance : ", e);
        }
        // Reflection failures are logged and the method returns null, so callers can receive a
        // null holder.
        try {
            return (CustomMessageViewHolder) constructor.newInstance(params);
        } catch (InstantiationException e) {
            Logger.e(TAG, "#newViewHolderInstance : ", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "#newViewHolderInstance : ", e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "#newViewHolderInstance : ", e);
        }
        return null;
    }





    /**
     * ************************* CustomMessageHandler Delegate START *******************************
     */
    @Override
    public CustomMessage onNewCustomContentMsg(String msgType, byte[] content) {
        return newCustomMessageInstance(msgType, content);
    }

    @Override
    public CustomMessage onNewCustomNotification(byte[] content) {
        // Uses the same fixed alias that registerCustomNotification registers under.
        return newCustomMessageInstance("key_custom_notification", content);
    }


    @Override
    public String getCustomType(Class<? extends CustomMessage> customMessageClass) {
        // Returns null before any registration and for classes that were never registered.
        return typeNames == null ? null : typeNames.get(customMessageClass);
    }
    /**
     * ************************* CustomMessageHandler Delegate END *********************************
     */


    @SuppressWarnings("unchecked")
    private <T extends CustomMessage> T newCustomMessageInstance(String messageType, byte[] content) {
        // For an unregistered alias this returns null without logging.
        MessageTypeInfo messageTypeInfo = getConfigByName(messageType);
        if (messageTypeInfo == null) {
            return null;
        }

        // The message class needs a public constructor that takes exactly one byte[]. The raw
        // content is handed to it unchanged.
        Class[] paramTypes = {byte[].class};
        Object[] params = {content};
        Constructor constructor = null;
        try {
            constructor = messageTypeInfo.messageClass.getConstructor(paramTypes);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "#newCustomMessageInstance : ", e);
        }
        // Constructor or reflection failures are logged and yield null.
        try {
            return (T) constructor.newInstance(params);
        } catch (InstantiationException e) {
            Logger.e(TAG, "#newCustomMessageInstance : ", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "#newCustomMessageInstance : ", e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "#newCustomMessageInstance : ", e);
        }
        return null;
    }


    /**
     * Base class for registered view holders. Subclasses still need the public eight-argument
     * constructor that newViewHolderInstance looks up.
     */
    public static class CustomMessageViewHolder<CM extends CustomMessage> extends GzbChatAdapter.BaseViewHolder<CM> {

        /**
         * Passes nulls for every base-class argument. This no-arg form is not the one that
         * newViewHolderInstance invokes.
         */
        protected CustomMessageViewHolder() {
            super(null, null, null, null, null, null, null, null);
        }

        /**
         * The constructor newViewHolderInstance invokes. The direction is already reflected in the
         * inflated layout; the adapter is attached afterwards by createViewHolder.
         */
        public CustomMessageViewHolder(View view, BaseMessage.MessageDirection direction, List<BaseMessage> messages, GzbChatAdapter.MessageItemClickListener clickListener, GzbConversationType conversationType, String chatWithId, GzbId chatWithGzbId, String chatWithName) {
            super(view, messages, clickListener, conversationType, chatWithId, chatWithGzbId, chatWithName, null);
        }

        /**
         * The base class reads the adapter for multi-select state when it binds a message.
         */
        void attachAdapter(GzbChatAdapter adapter) {
            this.adapter = adapter;
        }


        @Override
        public void bindMessage(CM message, int position) {
            super.bindMessage(message, position);
        }

        @Override
        public void recycle() {
            super.recycle();
        }
    }

    /**
     * One registration: the send and receive layouts, the holder class and the message class,
     * shared under several configMap keys.
     */
    public static class MessageTypeInfo {
        /**
         * layout resource id used to display custom message sending
         */
        @LayoutRes
        int sendLayoutRes;
        /**
         * layout resource id used to display custom message receiving
         */
        @LayoutRes
        int receiveLayoutRes;
        /**
         * viewHolder used to bind custom message data
         */
        Class<? extends CustomMessageViewHolder> viewHolderClass;
        /**
         * the implementation of {@link CustomMessage}
         */
        Class<? extends CustomMessage> messageClass;
    }
}
