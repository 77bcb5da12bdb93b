/*
 * Applies organization (tenement) events pushed from the server to local state and to the UI.
 * onReceiveOrgEvent picks a handler by the event's runtime type. Handlers refresh data through the
 * shared client's contact and app modules, write through MetaHelper and TenementHelper, and post
 * OrgManagerEvent or OrgUserRemovedEvent on the default EventBus. Several handlers read names or
 * roles from local storage before removing the tenement, so those values are still available for
 * the posted events. One instance is shared, holding the Context given when it was created.
 */
package com.syvitec.sdk.contact;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.contact.data.Tenement;
import com.syvitec.sdk.dba.organization.MetaHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.event.OrgManagerEvent;
import com.syvitec.sdk.event.OrgUserRemovedEvent;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.organization.packet.AcceptInvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.AcceptInvitedUserSyncOtherClientEvent;
import com.syvitec.sdk.smack.ext.organization.packet.AsAdminEvent;
import com.syvitec.sdk.smack.ext.organization.packet.CancelInvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.CancelInvitedUserSyncOtherClientEvent;
import com.syvitec.sdk.smack.ext.organization.packet.CreateTenementEvent;
import com.syvitec.sdk.smack.ext.organization.packet.DeleteTenementEvent;
import com.syvitec.sdk.smack.ext.organization.packet.ExitTenementSyncOtherClientEvent;
import com.syvitec.sdk.smack.ext.organization.packet.ExitTenementUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.InvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.InvitedUserSyncOtherCilentEvent;
import com.syvitec.sdk.smack.ext.organization.packet.LostAdminEvent;
import com.syvitec.sdk.smack.ext.organization.packet.OrgEvent;
import com.syvitec.sdk.smack.ext.organization.packet.RefuseInvitedUserNotifyEvent;
import com.syvitec.sdk.smack.ext.organization.packet.RefuseInvitedUserSyncOtherClientEvent;
import com.syvitec.sdk.smack.ext.organization.packet.RemoveMemberEvent;
import com.syvitec.sdk.smack.ext.organization.packet.UpdateTenementEvent;
import com.syvitec.sdk.smack.ext.organization.packet.VcardMetaEvent;
import com.syvitec.sdk.smack.ext.organization.packet.VcardUpdatedEvent;
import com.syvitec.sdk.smack.ext.organization.packet.VcardUpdatedSyncOtherClientEvent;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

class OrgMsgEventHandler {
    private static final String TAG = "OrgMsgEventHandler";

    /**
     * Created lazily on the first getInstance call and reused afterward.
     */
    private static OrgMsgEventHandler sInstance;

    private Context mContext;

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check keeps a thread that waited on the lock from creating a second instance. The
     * context passed on later calls is ignored.
     */
    static OrgMsgEventHandler getInstance(Context context) {
        if (sInstance == null) {
            synchronized (OrgMsgEventHandler.class) {
                if (sInstance == null) {
                    sInstance = new OrgMsgEventHandler(context);
                }
            }
        }
        return sInstance;
    }

    private OrgMsgEventHandler(Context context) {
        mContext = context;
    }

    /**
     * The first matching instanceof branch wins, so a type that passed two checks would get the
     * earlier handler. Invitation notices, cancellations, refusals and the accept notice are only
     * logged. An unrecognized type is logged as an error and otherwise ignored.
     */
    void onReceiveOrgEvent(OrgEvent orgEvent) {

        if (orgEvent instanceof VcardUpdatedEvent) {
            Logger.w(TAG, "[ATTENTION] received 'VcardUpdatedEvent'");
            handleVcardUpdatedEvent((VcardUpdatedEvent) orgEvent);
        } else if (orgEvent instanceof VcardUpdatedSyncOtherClientEvent) {
            Logger.w(TAG, "[ATTENTION] received 'VcardUpdatedSyncOtherClientEvent'");
            handleVcardUpdatedSyncOtherClientEvent((VcardUpdatedSyncOtherClientEvent) orgEvent);
        } else if (orgEvent instanceof VcardMetaEvent) {
            Logger.w(TAG, "[ATTENTION] received 'VcardMetaEvent'");
            handleVcardMetaEvent((VcardMetaEvent) orgEvent);
        } else if (orgEvent instanceof CreateTenementEvent) {
            Logger.w(TAG, "[ATTENTION] received 'CreateTenementEvent'");
            handleCreateTenementEvent((CreateTenementEvent) orgEvent);
        } else if (orgEvent instanceof InvitedUserSyncOtherCilentEvent) {
            Logger.w(TAG, "[ATTENTION] received 'InvitedUserSyncOtherCilentEvent'");
            handleInvitedUserSyncOtherCilentEvent((InvitedUserSyncOtherCilentEvent) orgEvent);
        } else if (orgEvent instanceof InvitedUserNotifyEvent) {
            Logger.i(TAG, "received 'InvitedUserNotifyEvent' and Nothind to do");
        } else if (orgEvent instanceof CancelInvitedUserSyncOtherClientEvent) {
            Logger.i(TAG, "received 'CancelInvitedUserSyncOtherClientEvent' and Nothing to do");
        } else if (orgEvent instanceof CancelInvitedUserNotifyEvent) {
            Logger.i(TAG, "received 'CancelInvitedUserNotifyEvent' and Nothing to do");
        } else if (orgEvent instanceof AcceptInvitedUserSyncOtherClientEvent) {
            Logger.w(TAG, "[ATTENTION] received 'AcceptInvitedUserSyncOtherClientEvent'");
            handleAcceptInvitedUserSyncOtherClientEvent((AcceptInvitedUserSyncOtherClientEvent) orgEvent);
        } else if (orgEvent instanceof AcceptInvitedUserNotifyEvent) {
            // 通知管理员，应该不需要处理
            Logger.i(TAG, "received 'AcceptInvitedUserNotifyEvent' and Nothing to do");
        } else if (orgEvent instanceof RefuseInvitedUserSyncOtherClientEvent) {
            Logger.i(TAG, "received 'RefuseInvitedUserSyncOtherClientEvent' and Nothing to do");
        } else if (orgEvent instanceof RefuseInvitedUserNotifyEvent) {
            Logger.i(TAG, "received 'RefuseInvitedUserNotifyEvent' and Nothing to do");
        } else if (orgEvent instanceof ExitTenementSyncOtherClientEvent) {
            Logger.w(TAG, "[ATTENTION] received 'ExitTenementSyncOtherClientEvent'");
            handleExitTenementSyncOtherClientEvent((ExitTenementSyncOtherClientEvent) orgEvent);
        } else if (orgEvent instanceof ExitTenementUserNotifyEvent) {
            Logger.w(TAG, "[ATTENTION] received 'ExitTenementUserNotifyEvent'");
            handleExitTenementUserNotifyEvent((ExitTenementUserNotifyEvent) orgEvent);
        } else if (orgEvent instanceof DeleteTenementEvent) {
            Logger.w(TAG, "[ATTENTION] received 'DeleteTenementEvent'");
            Logger.i(TAG, orgEvent.toString());
            handleDeleteTenementEvent((DeleteTenementEvent) orgEvent);
        } else if (orgEvent instanceof RemoveMemberEvent) {
            Logger.w(TAG, "[ATTENTION] received 'RemoveMemberEvent'");
            handleRemoveMemberEvent((RemoveMemberEvent) orgEvent);
        } else if (orgEvent instanceof AsAdminEvent) {
            Logger.w(TAG, "[ATTENTION] received 'AsAdminEvent'");
            handleAsAdminEvent((AsAdminEvent) orgEvent);
        } else if (orgEvent instanceof LostAdminEvent) {
            Logger.w(TAG, "[ATTENTION] received 'LostAdminEvent'");
            handleLostAdminEvent((LostAdminEvent) orgEvent);
        } else if (orgEvent instanceof UpdateTenementEvent) {
            Logger.w(TAG, "[ATTENTION] received 'UpdateTenementEvent'");
            handleUpdateTenementEvent((UpdateTenementEvent) orgEvent);
        } else {
            Logger.e(TAG, "[ATTENTION] UNKnown event instanceof OrgEvent received");
        }
    }

    void handleVcardUpdatedEvent(VcardUpdatedEvent event) {
        // 根据jid从服务端获取最新的vcard并更新
        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(event.getJid(), null);
    }

    /**
     * Refetches the vcard for the event's jid exactly as handleVcardUpdatedEvent does.
     */
    void handleVcardUpdatedSyncOtherClientEvent(VcardUpdatedSyncOtherClientEvent event) {
        GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(event.getJid(), null);
    }

    /**
     * Applies additions, then updates, then deletions; each step runs only when its list is
     * non-empty, and the lists themselves must not be null.
     */
    void handleVcardMetaEvent(VcardMetaEvent metaEvent) {
        if (!metaEvent.getAddList().isEmpty()) {
            MetaHelper.bulkInsert(metaEvent.getAddList());
        }
        if (!metaEvent.getUpdateList().isEmpty())
            MetaHelper.update(metaEvent.getUpdateList());
        if (!metaEvent.getDelList().isEmpty())
            MetaHelper.delete(metaEvent.getDelList());
    }

    /**
     * Ignored when the event has no jid or its jid is the current user's. Otherwise the new
     * tenement's organization data, the main vcards and all app infos are refreshed, in that
     * order.
     */
    void handleCreateTenementEvent(CreateTenementEvent event) {
        if (!TextUtils.isEmpty(event.getJid())) {
            // If getCurrentUserJid returns null, equals gives false, so the refresh still runs.
            if (!event.getJid().equals(GzbIMClient.getInstance().getCurrentUserJid())) {
                List<String> tenements = new ArrayList<>();
                tenements.add(event.getId());
                GzbIMClient.getInstance().contactModule().updateOrg(tenements);
                GzbIMClient.getInstance().contactModule().updateMainVcards();
                // 更新应用内容
                GzbIMClient.getInstance().appAgentModule().pullAllAppInfos();
            }
        }
    }

    /**
     * Copies the temporary tenement's version into storage. A missing temporary tenement is
     * skipped.
     */
    void handleInvitedUserSyncOtherCilentEvent(InvitedUserSyncOtherCilentEvent event) {
        Tenement tempTenemnet = GzbIMClient.getInstance().contactModule()
                .getTempTenementByTid(event.getTenementID());
        if (tempTenemnet != null) {
            TenementHelper.setRVersion(mContext, tempTenemnet.getTid(), tempTenemnet.getRVersion());
        }
    }

    /**
     * Unlike handleCreateTenementEvent, this does not compare the jid with the current user. Any
     * non-empty jid triggers a refresh of the accepted tenement, the main vcards and the app
     * infos.
     */
    void handleAcceptInvitedUserSyncOtherClientEvent(AcceptInvitedUserSyncOtherClientEvent event) {
        if (!TextUtils.isEmpty(event.getJid())) {
            List<String> tenements = new ArrayList<>();
            tenements.add(event.getTenementID());
            GzbIMClient.getInstance().contactModule().updateOrg(tenements);
            GzbIMClient.getInstance().contactModule().updateMainVcards();
            // 更新应用内容
            GzbIMClient.getInstance().appAgentModule().pullAllAppInfos();
        }
    }

    /**
     * Drops the current user from the tenement, then the tenement itself, then posts a successful
     * exit event so the UI can react.
     */
    void handleExitTenementSyncOtherClientEvent(ExitTenementSyncOtherClientEvent event) {
        String tid = event.getTenementID();
        // Read before removeTenement, so the exit event can still carry the tenement name.
        String tname = TenementHelper.getTenementNameByTid(tid);
        GzbIMClient.getInstance().contactModule()
                .removeUserFromTenement(tid, GzbIMClient.getInstance().getCurrentUserJid());
        GzbIMClient.getInstance().contactModule().removeTenement(tid);

        OrgManagerEvent managerEvent = new OrgManagerEvent(OrgManagerEvent.EventType.exit);
        managerEvent.setResult(true);
        managerEvent.setTid(tid);
        managerEvent.setTname(tname);
        EventBus.getDefault().post(managerEvent);
    }

    /**
     * Only the exited member's record is removed; the tenement stays and no UI event is posted.
     */
    void handleExitTenementUserNotifyEvent(ExitTenementUserNotifyEvent event) {
        String tid = event.getTenementID();
        String jid = event.getExitedUserJid();
        GzbIMClient.getInstance().contactModule().removeUserFromTenement(tid, jid);

    }

    /**
     * Skipped when the event has no jid or its jid is the current user's. Otherwise the tenement
     * is removed locally, but the delete event reaches the UI only when the current user is in the
     * admin list or is the super admin.
     */
    void handleDeleteTenementEvent(DeleteTenementEvent event) {
        String jId = GzbIMClient.getInstance().getCurrentUserJid();

        if (!TextUtils.isEmpty(event.getJid())) {
            if (!event.getJid().equals(jId)) {
                // The admin ids, super admin and name are all read before removeTenement, because
                // the role check and the event need them after removal.
                List<String> adminList = TenementHelper.getAdminIdByTid(event.getTenementID());
                String proprietorId = TenementHelper.getSupperAdminByTid(event.getTenementID());
                String tname = TenementHelper.getTenementNameByTid(event.getTenementID());
                GzbIMClient.getInstance().contactModule().removeTenement(event.getTenementID());
                // 管理员获取到企业删除消息后，以eventBus的方式通知界面前台。若非管理员，无需处理。
                if (adminList.contains(jId) || proprietorId.equals(jId)) {
                    OrgManagerEvent managerEvent = new OrgManagerEvent(
                            OrgManagerEvent.EventType.delete);
                    managerEvent.setResult(true);
                    managerEvent.setTid(event.getTenementID());
                    managerEvent.setTname(tname);
                    EventBus.getDefault().post(managerEvent);
                }
            }

        }
    }

    /**
     * For the current user, the tenement is dropped and an exit event is posted; for another
     * member, only that member's record goes. Either way an OrgUserRemovedEvent follows.
     */
    void handleRemoveMemberEvent(RemoveMemberEvent event) {
        // Looked up before removal, for the exit event.
        String tenementname = TenementHelper.getTenementNameByTid(event.getTenementID());
        if (event.getRemovedUserJid().equals(GzbIMClient.getInstance().getCurrentUserJid())) {

            // 从本地中删除用户和企业的相关信息。
            GzbIMClient.getInstance().contactModule()
                    .removeUserFromTenement(event.getTenementID(), event.getRemovedUserJid());
            GzbIMClient.getInstance().contactModule().removeTenement(event.getTenementID());

            // 如果是自己的话，通知界面前台返回。
            OrgManagerEvent managerEvent = new OrgManagerEvent(OrgManagerEvent.EventType.exit);
            managerEvent.setResult(true);
            managerEvent.setTid(event.getTenementID());
            managerEvent.setTname(tenementname);
            EventBus.getDefault().post(managerEvent);
        } else {
            // 非自己的话从本地中删除用户。
            GzbIMClient.getInstance().contactModule()
                    .removeUserFromTenement(event.getTenementID(), event.getRemovedUserJid());
        }
        // 通知界面有成员被移除。

        OrgUserRemovedEvent orgUserRemovedEvent = new OrgUserRemovedEvent();
        // This event takes the tenement name from the server event, while the exit event above
        // uses the locally stored name.
        orgUserRemovedEvent.setUserJid(event.getRemovedUserJid());
        orgUserRemovedEvent.setAdminName(event.getAdminName());
        orgUserRemovedEvent.setTenemnetName(event.getTenementName());
        EventBus.getDefault().post(orgUserRemovedEvent);

    }

    /**
     * Sets no admin flag itself: it saves the temporary tenement as fetched, so any role change
     * must already be in that data. A missing temporary tenement is skipped.
     */
    void handleAsAdminEvent(AsAdminEvent event) {

        Tenement tempTenemnet = GzbIMClient.getInstance().contactModule()
                .getTempTenementByTid(event.getTenementID());

        // 标记成为管理员
        if (tempTenemnet != null) {
            // An empty short name falls back to the full name before saving.
            if (TextUtils.isEmpty(tempTenemnet.getShortName())) {
                tempTenemnet.setShortName(tempTenemnet.getName());
            }
            TenementHelper.addORupdateTenement(mContext, tempTenemnet);
        }
    }

    /**
     * Same body as handleAsAdminEvent: re-saves the fetched temporary tenement, defaulting its
     * short name to its name.
     */
    void handleLostAdminEvent(LostAdminEvent event) {
        // 标记取消管理员
        Tenement tempTenemnet = GzbIMClient.getInstance().contactModule()
                .getTempTenementByTid(event.getTenementID());

        if (tempTenemnet != null) {
            if (TextUtils.isEmpty(tempTenemnet.getShortName())) {
                tempTenemnet.setShortName(tempTenemnet.getName());
            }
            TenementHelper.addORupdateTenement(mContext, tempTenemnet);
        }
    }

    /**
     * The stored status must be read before addORupdateTenement, because the save overwrites it. A
     * lock is detected only as a move from "active" to "lock". Any other change refreshes in the
     * background. A missing temporary tenement is skipped; a null status throws here.
     */
    void handleUpdateTenementEvent(final UpdateTenementEvent event) {
        Tenement tempTenemnet = GzbIMClient.getInstance().contactModule()
                .getTempTenementByTid(event.getTenementID());
        if (tempTenemnet == null) {
            return;
        }
        if (TextUtils.isEmpty(tempTenemnet.getShortName())) {
            tempTenemnet.setShortName(tempTenemnet.getName());
        }
        String status = TenementHelper.getStatus(event.getTenementID());
        TenementHelper.addORupdateTenement(mContext, tempTenemnet);
        // 企业由活动变为锁定时停用该企业，否则在后台重新拉取企业数据
        if (tempTenemnet.getStatus().equals("lock")
                && status.equals("active")) {
            // On the lock path, the current user is removed from the tenement and the tenement is
            // made inactive; no refresh runs.
            GzbIMClient.getInstance().contactModule()
                    .removeUserFromTenement(event.getTenementID(),
                            GzbIMClient.getInstance().getCurrentUserJid());
            GzbIMClient.getInstance().contactModule().inactiveTenement(event.getTenementID());
        } else {
            // The refresh runs off the calling thread; event is final so the Runnable can read its
            // tenement id.
            ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    List<String> tenements = new ArrayList<>();
                    tenements.add(event.getTenementID());
                    GzbIMClient.getInstance().contactModule().updateOrg(tenements);
                    GzbIMClient.getInstance().contactModule().updateMainVcards();
                    // 更新应用内容
                    GzbIMClient.getInstance().appAgentModule().pullAllAppInfos();
                }
            });

        }

    }

}
