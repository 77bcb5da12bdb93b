/*
 * Keeps the local store of app agents in step with the server and lays localized names over what
 * it reads back. Reads and writes go through the shared AppHelper. pullAllAppInfos and readApps
 * send IQ stanzas through GzbIMClient, and their successful replies are handled on one serial
 * executor, so those database writes run one at a time in submission order. Names returned by the
 * getters are replaced with values from the language module when it has one. onBind must run
 * before isServiceReady reports true and before incoming packets reach AppAgentMsgHandler.
 */
package com.syvitec.sdk.webapps;

import android.content.ContentResolver;
import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.dba.organization.TenementsTable;
import com.syvitec.sdk.dba.webapps.AppHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.lang.LangEntityIdHelper;
import com.syvitec.sdk.smack.ext.webapp.packet.GetAllAppsRequest;
import com.syvitec.sdk.smack.ext.webapp.packet.ReadAppsRequest;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;

import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 管理app代理应用的模块对象
 *
 */
public class GzbAppAgentModule extends ContentObserver {

    private static final String TAG = "GzbAppAgentModule";

    private Context mContext;
    private AppAgentMsgHandler mAppAgentMsgHandler;
    private UriMatcher mUriMatcher;
    private static final int SHIFT_URI_CODE = 1;
    private static final int DELETE_TENEMENT_URI_CODE = 1;
    private static final String TENEMENT_OBSERVE_URI_AUTHORITY;
    private static final Uri TENEMENT_OBSERVE_URI = TenementsTable.CONTENT_URI;

    static {
        // Taken from the tenement table's content URI, so the matcher built in
        // startMessageObserver uses the same authority the observer is registered on.
        TENEMENT_OBSERVE_URI_AUTHORITY = TENEMENT_OBSERVE_URI.getEncodedAuthority();
    }

    private IMLib mIMLib;
    private SerialExecutor mExecutor;
    private AppHelper mHelper;

    public GzbAppAgentModule(Context context) {
        // A main-looper handler makes the ContentResolver deliver onChange on the main thread,
        // which is why onChange passes its work to mExecutor.
        super(new Handler(Looper.getMainLooper()));
        mContext = context.getApplicationContext();
        // Serial executor: tasks posted by pullAllAppInfos, readApps and onChange run one after
        // another in the order they were queued.
        mExecutor = SerialExecutor.newInstance("For GzbAppAgentModule");
        mHelper = AppHelper.getInstance();
        mAppAgentMsgHandler = new AppAgentMsgHandler(this);
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isServiceReady() {
        return mIMLib != null;
    }

    /**
     * Until this runs, mIMLib is null and isServiceReady returns false. The handler is passed as
     * both the listener and the filter, so it decides for itself which packets it handles.
     */
    public void onBind(IMLib message) {
        this.mIMLib = message;
        mIMLib.addAsyncPacketListener(mAppAgentMsgHandler, mAppAgentMsgHandler);
    }

    private void startMessageObserver() {
        ContentResolver resolver = getContext().getContentResolver();
        // Unregistering first keeps a repeated call from leaving this observer registered twice.
        // The true flag makes changes to URIs below the tenement URI trigger onChange as well.
        resolver.unregisterContentObserver(this);
        resolver.registerContentObserver(TENEMENT_OBSERVE_URI, true, this);
        // A new matcher is built on each call, replacing any earlier one.
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(TENEMENT_OBSERVE_URI_AUTHORITY, "TODO: 张三", DELETE_TENEMENT_URI_CODE);
    }

    @Override
    public void onChange(boolean selfChange, final Uri uri) {
        super.onChange(selfChange, uri);
        mExecutor.execute(new TaskRunnable() {
            @Override
            protected void doRun() {

            }
        });
    }

    public AppAgent getAppAgentBy(GzbId gzbId) {
        // Same lookup as getAvailableAppAgentBy, except that the helper flag is false here. A null
        // result is passed through unchanged, because setAppMatchedName ignores null.
        AppAgent appAgent = mHelper.getAppAgentBy(GzbJid.getJid(gzbId), false);
        setAppMatchedName(appAgent);
        return appAgent;
    }

    /**
     * @param gzbId
     * @return 没有删除的webapp
     */
    public AppAgent getAvailableAppAgentBy(GzbId gzbId) {
        AppAgent appAgent = mHelper.getAppAgentBy(GzbJid.getJid(gzbId), true);
        setAppMatchedName(appAgent);
        return appAgent;
    }

    public boolean addAppAgent(AppAgent appAgent) {
        return mHelper.addAppAgent(getContext(), appAgent);
    }

    public boolean addAppAgents(AppAgent... appAgents) {
        return mHelper.addAppAgents(getContext(), appAgents);
    }

    public boolean updateAppAgent(AppAgent appAgent) {
        return mHelper.updateAppAgent(getContext(), appAgent);
    }

    public boolean updateAppAgents(AppAgent... appAgents) {
        return mHelper.updateAppAgents(getContext(), appAgents);
    }

    public boolean deleteAppAgent(AppAgent appAgent) {
        return mHelper.deleteAppAgent(getContext(), appAgent);
    }

    public boolean deleteAppAgents(AppAgent... appAgents) {
        return mHelper.deleteAppAgents(getContext(), appAgents);
    }

    public int deleteAllAppAgents() {
        return mHelper.deleteAllAppAgents(getContext());
    }

    public int deleteAllAppAgents(String tid) {
        return mHelper.deleteAllAppAgentsByTenementID(getContext(), tid);
    }

    /**
     * Replies that are not a GetAllAppsRequest are dropped without logging. On failure only a log
     * line is written and the local table is left as it was.
     */
    public void pullAllAppInfos() {

        // Taken before the send, so the logged time covers the network round trip, the queue wait
        // and the database rewrite.
        final long t1 = System.currentTimeMillis();

        GetAllAppsRequest iq = new GetAllAppsRequest();
        iq.setType(IQ.Type.get);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(final Stanza stanza) {
                if (stanza instanceof GetAllAppsRequest) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            doGetAllAppInfos((GetAllAppsRequest) stanza);
                            Logger.w(TAG, "[syncAllData] pullAllAppInfos time " + (System.currentTimeMillis() - t1) + "ms");
                        }
                    });
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "#pullAllAppInfos : ", e);
            }
        });
    }

    private void doGetAllAppInfos(GetAllAppsRequest stanza) {
        // Full replacement: every stored agent is removed before the server's list is inserted. A
        // reply with an empty list leaves the table empty, because addAppAgents then receives a
        // zero-length array.
        deleteAllAppAgents();
        List<AppAgent> appList = stanza.getAppList();
        addAppAgents(appList.toArray(new AppAgent[appList.size()]));
    }

    public void readApps(final AppAgent... appAgents) {
        ReadAppsRequest iq = new ReadAppsRequest();
        iq.setType(IQ.Type.set);
        // Each agent needs a non-null app id, since getAppId is passed straight to GzbJid.getJid.
        // With no agents, the request goes out with no ids.
        for (AppAgent app : appAgents) {
            iq.addAppId(GzbJid.getJid(app.getAppId()));
        }
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(final Stanza stanza) {
                if (stanza instanceof ReadAppsRequest) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The local agents are marked read only after the server accepts the
                            // request, so on failure their isNew flag stays as it was.
                            doReadApps((ReadAppsRequest) stanza, appAgents);
                        }
                    });
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "#readApps : ", e);
            }
        });
    }

    private void doReadApps(ReadAppsRequest stanza, AppAgent... appAgents) {
        // Only the agents captured by readApps are changed. The reply supplies nothing beyond its
        // type check.
        for (AppAgent agent : appAgents) {
            agent.setIsNew(false);
            updateAppAgent(agent);
        }
    }

    /**
     * @param ecloudToUserId
     * @return 获取对话框随心页头像
     */
    public String getWebAppIconByAppId(String ecloudToUserId) {
        // The raw id is first turned into a WEB_APP jid. Only a non-empty icon URL gets its domain
        // rewritten to the current server address; null or empty is returned as is.
        String icon = AppHelper.getInstance().getWebAppIconByAppId(GzbIdUtils.generateJid(ecloudToUserId, GzbIdType.WEB_APP));
        if (!TextUtils.isEmpty(icon)) {
            icon = GzbIMClient.mServerAddr.replaceUrlDomain(icon);
        }
        return icon;
    }

    /**
     * @param mAppId
     * @return 获取对话框随心页公司名称
     */
    public String getWebAppCompanyNameByTid(String mAppId) {
        AppAgent appAgentBy = getAppAgentBy(new GzbId(mAppId, GzbIdType.WEB_APP));
        // Gives an empty string, not null, when no agent matches the id.
        return appAgentBy != null ? GzbIMClient.getInstance().contactModule().getTenementDisplayNameByTid(appAgentBy.getTid()) : "";
    }

    /**
     * @param ecloudToUserId
     * @return 获取webApp显示模式
     */
    public int getAppShowModeByAppId(String ecloudToUserId) {
        return AppHelper.getInstance().getAppShowModeByAppId(GzbIdUtils.generateJid(ecloudToUserId, GzbIdType.WEB_APP));
    }

    /**
     * @param tid
     * @return 获取webapp的列表
     */
    public List<AppAgent> getAppAgentsByTid(String tid) {
        // The localized names are written into the returned agents themselves.
        List<AppAgent> appAgentsByTid = mHelper.getAppAgentsByTid(tid);
        for (AppAgent appAgent : appAgentsByTid) {
            setAppMatchedName(appAgent);
        }
        return appAgentsByTid;
    }

    public boolean isWebAppExist(GzbId webAppId) {
        return mHelper.isWebAppExist(GzbJid.getJid(webAppId));
    }

    /**
     * @param appName
     * @param mTid
     * @return 通过appName获取webApp的列表
     */
    public List<AppAgent> searchAppByName(String appName, int mTid) {
        // Unlike the other getters, results are not passed through setAppMatchedName, so they keep
        // their stored names.
        return mHelper.searchAppByName(appName, mTid);
    }

    public List<SessionExtItem> getSessionExtItems() {
        // A stored name is replaced only when the language module yields a non-empty value;
        // otherwise it is kept.
        List<SessionExtItem> sessionExtItems = mHelper.getSessionExtItems();
        for (SessionExtItem sessionExtItem : sessionExtItems) {
            String id = sessionExtItem.getId();
            String matchedName = getMatchedName(LangEntityIdHelper.getAppSessionExtItemNameId(id));
            if (!TextUtils.isEmpty(matchedName)) {
                sessionExtItem.setName(matchedName);
            }
        }

        return sessionExtItems;
    }

    public List<MsgExtItem> getMsgExtItems() {
        List<MsgExtItem> msgExtItems = mHelper.getMsgExtItems();

        for (MsgExtItem msgExtItem : msgExtItems) {
            String id = msgExtItem.getId();
            String matchedName = getMatchedName(LangEntityIdHelper.getAppMsgExtItemNameId(id));
            if (!TextUtils.isEmpty(matchedName)) {
                msgExtItem.setName(matchedName);
            }
        }
        return msgExtItems;
    }

    private String getMatchedName(String nameLangEntityId) {
        // The result of getLanguageConfig is used directly, with no null check.
        return GzbIMClient.getInstance().langModule().getLanguageConfig(nameLangEntityId).getMatchedLangValue(mContext);
    }

    /**
     * Tries the name entry keyed by the agent's own app id first and falls back to its SaaS app
     * id. When both give empty, the stored name stays, as it does for a null agent.
     */
    private void setAppMatchedName(AppAgent appAgent) {
        if (appAgent != null) {
            String appId = appAgent.getAppId().getId();
            String appNameId = LangEntityIdHelper.getAppNameId(appId);
            String nameAppLabel = getMatchedName(appNameId);
            if (TextUtils.isEmpty(nameAppLabel)) {
                appNameId = LangEntityIdHelper.getAppNameId(appAgent.getSaasAppId());
                nameAppLabel = getMatchedName(appNameId);
            }
            if (!TextUtils.isEmpty(nameAppLabel)) {
                appAgent.setName(nameAppLabel);
            }
        }
    }
}
