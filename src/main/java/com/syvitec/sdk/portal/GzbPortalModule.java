/*
 * Watches the friend-apply-message table through the content resolver and mirrors each change into
 * the portal store kept by PortalHelper. It also exposes add, update and delete pass-throughs on
 * that store. onBind stores the IM library and registers this observer, and onUnBind clears it and
 * unregisters. Change callbacks arrive on the main-thread handler and are moved to a serial
 * executor. The executor reads the URI's first path segment and its "method" query parameter, then
 * calls addPortal, updatePortal or deletePortal. onConversationChange maps conversation events
 * onto the same calls. All store calls pass the application context.
 */
package com.syvitec.sdk.portal;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.constant.QueryParamConstant;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.friends.FriendApplyMessageTable;
import com.syvitec.sdk.dba.portal.ConversationPortalWrapper;
import com.syvitec.sdk.dba.portal.FriendApplyMessagePortalWrapper;
import com.syvitec.sdk.dba.portal.IPortal;
import com.syvitec.sdk.dba.portal.Portal;
import com.syvitec.sdk.dba.portal.PortalHelper;
import com.syvitec.sdk.friends.FriendApplyMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GzbPortalModule extends ContentObserver {

    private static final String TAG = "GzbPortalModule";

    /**
     * Singleton helper that every portal read and write below goes through.
     */
    private final PortalHelper mHelper;

    private UriMatcher mUriMatcher;
    private Context mContext;
    /**
     * Serial executor: change notifications are handled one at a time, in arrival order, off the
     * main thread.
     */
    private SerialExecutor mExecutor;
    private IMLib mIMLib;

    public GzbPortalModule(Context context) {
        // Binding the observer to a main-looper handler makes onChange run on the main thread,
        // which is why the body is handed to mExecutor.
        super(new Handler(Looper.getMainLooper()));
        // The application context is kept, so the module does not hold on to a shorter-lived
        // context such as an Activity.
        this.mContext = context.getApplicationContext();

        mHelper = PortalHelper.getInstance();
        mExecutor = SerialExecutor.newInstance("For GzbPortalModule");
    }

    public Context getContext() {
        return mContext;
    }

    public void onBind(IMLib imLib) {
        mIMLib = imLib;

        // Must run before any table notifications can reach this observer.
        startObserver();
    }

    public void onUnBind() {
        mIMLib =null;
        stopObserver();
    }

    private void startObserver() {
        List<Uri> uriList = new ArrayList<>(7);
        uriList.add(FriendApplyMessageTable.CONTENT_URI);

        ContentResolver contentResolver = getContext().getContentResolver();
        // Clears any registration left from an earlier bind before registering again.
        contentResolver.unregisterContentObserver(this);
        for (Uri uri : uriList) {
            if (uri != null) {
                // With notifyForDescendants set to true, changes on URIs beneath the table URI
                // also trigger onChange.
                contentResolver.registerContentObserver(uri, true, this);
            }
        }
    }

    private void stopObserver() {
        ContentResolver contentResolver = getContext().getContentResolver();
        contentResolver.unregisterContentObserver(this);
    }

    /**
     * For batch calls, only DELETE with type "all" does anything: it removes every
     * CONVERSATION-category portal. For a single change, a conversation of the named type and
     * given id is wrapped in a portal. For example, batch=false with UPDATE routes that portal to
     * updatePortal, and QUERY or other methods are ignored.
     */
    public void onConversationChange(boolean batch, QueryParamConstant.MethodType method, UUID conversationId, String type) {
        if (batch) {
            switch (method) {
                case DELETE:
                    if ("all".equals(type)) {
                        deletePortalsByContentCategory(IPortal.ContentCategory.CONVERSATION);
                    }
                    break;
                case ADD:
                case UPDATE:
                case QUERY:
                default:

                    break;
            }
        } else {
            // Only the conversation type and id are set. The other two obtain arguments are null.
            Conversation conversation = Conversation.obtain(GzbConversationType.fromName(type), null, null);
            conversation.setConversationId(conversationId);
            Portal portal = Portal.create(ConversationPortalWrapper.asWrapper(conversation));
            switch (method) {
                case ADD:
                    addPortal(portal);
                    break;
                case UPDATE:
                    updatePortal(portal);
                    break;
                case DELETE:
                    deletePortal(portal);
                    break;
                case QUERY:
                default:

                    break;
            }
        }
    }

    @Override
    public void onChange(boolean selfChange, final Uri uri) {
        mExecutor.execute(new TaskRunnable() {
            @Override
            protected void doRun() {

                // get(0) throws if the URI has no path segments. Type matching below ignores case.
                String type = uri.getPathSegments().get(0);
                String methodName = uri.getQueryParameter("method");
                QueryParamConstant.MethodType method = QueryParamConstant.MethodType.fromName(methodName);
                uri.getBooleanQueryParameter("batch", false);

                if (!type.equalsIgnoreCase("conversation")) {
                    if (type.equalsIgnoreCase("friendApplyMessage")) {
                        Logger.d(TAG, "监听到 FriendApplyMessageTable 验证消息(FriendApplyMessage)数据库变化的通知: uri = " + String.valueOf(uri));
                        // The portal wraps a newly constructed FriendApplyMessage, not a row read
                        // from the changed URI.
                        Portal portal = Portal.create(FriendApplyMessagePortalWrapper.asWrapper(new FriendApplyMessage()));
                        switch (method) {
                            case ADD:
                                addPortal(portal);
                                break;
                            case UPDATE:
                                updatePortal(portal);
                                break;
                            case DELETE:
                                deletePortal(portal);
                                break;
                            case QUERY:
                                break;
                            // QUERY falls through silently above. Any other method value is logged
                            // as an invalid URI here.
                            default:

                                Logger.w(TAG, "Invalid Uri: " + String.valueOf(uri));
                                break;
                        }
                    }
                }
            }
        });
    }


    /*************************************Portals*************************************************/

    /**
     * 获取所有的通行证信息
     *
     * @return 通行证列表
     */
    public List<IPortal> getPortalList() {
        return mHelper.getAllPortals(getContext());
    }

    /**
     * 根据通行证ID来获取通讯证信息
     *
     * @param id 通行证ID
     * @return 通讯证信息
     */
    public IPortal getPortalBy(UUID id) {
        return mHelper.getPortalBy(getContext(), id);
    }

    /**
     * 添加一个通行证
     *
     * @param portal 通行证信息
     * @return 如果添加成功，则为true，否则为false
     */
    public boolean addPortal(Portal portal) {
        return mHelper.addPortal(getContext(), portal);
    }

    /**
     * 批量插入通行证
     *
     * @param portal 通行证信息
     * @return 如果插入成功则为true，否则，则为false
     */
    public boolean addPortals(Portal... portal) {
        // The varargs arrive as an array. A call with no arguments passes an empty array to the
        // helper.
        return mHelper.addPortals(getContext(), portal);
    }

    /**
     * 更新一个通行证信息
     *
     * @param portal 最新的通行证信息
     * @return 如果更新成功，则返回true，否则返回false
     */
    public boolean updatePortal(Portal portal) {
        return mHelper.updatePortal(getContext(), portal);
    }

    /**
     * 批量更新通行证信息
     *
     * @param portal 通行证新信息
     * @return 如果更新成功，则为true，否则为false
     */
    public boolean updatePortals(Portal... portal) {
        return mHelper.updatePortals(getContext(), portal);
    }

    /**
     * 删除一个通行证信息
     *
     * @param portal 需要删除的通行证信息
     * @return 如果删除成功，则为true，否则为false
     */
    public boolean deletePortal(Portal portal) {
        return mHelper.deletePortal(getContext(), portal);
    }

    /**
     * 批量删除通行证信息
     *
     * @param portal 需要删除的通行证信息
     * @return 如果删除成功，则为true，否则为false
     */
    public boolean deletePortals(Portal... portal) {
        return mHelper.deletePortals(getContext(), portal);
    }

    /**
     * 根据内容类型来批量删除通行证信息
     *
     * @param contentCategory 目标通行证信息的内容类型
     * @return 如果删除成功，则为true；否false
     */
    private boolean deletePortalsByContentCategory(IPortal.ContentCategory contentCategory) {
        // Private; reached only from the batch DELETE "all" branch of onConversationChange.
        return mHelper.deletePortalsByContentCategory(getContext(), contentCategory);
    }

    /*************************************Portals*************************************************/

    /**
     * 删除所有会话
     */
    public boolean deleteAllPortals() {
        // Delegates to the conversation module of the GzbIMClient singleton rather than to
        // PortalHelper.
        return GzbIMClient.getInstance().conversationModule().deleteAllConversations();
    }


}
