/*
 * Connects the SDK's contact and organization features to the server. Most methods build a Smack
 * IQ or Presence stanza, send it through the GzbIMClient singleton and turn the reply into an
 * IResult callback, with a GzbErrorCode on failure. Organization data (department lists, DCMap,
 * main vcards and changed vcards) arrives as download URLs: downloadOrgFile fetches each file into
 * PATHConstant.ORG_PATH with a blocking OkHttp call, and the matching parser then imports it.
 * Several methods write the reply into local helper tables (tenements, metas, vcards, positions)
 * before invoking the callback, so callers observe the stored state. The last group of methods
 * calls JSON-RPC services over HTTPS through Retrofit instead of XMPP, and the only instance state
 * is the Context kept at construction.
 */
package com.syvitec.sdk.contact;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.contact.data.ClientStatus;
import com.syvitec.sdk.contact.data.Tenement;
import com.syvitec.sdk.contact.json.DCMapParser;
import com.syvitec.sdk.contact.json.DepartmentParser;
import com.syvitec.sdk.contact.json.MainVcardParser;
import com.syvitec.sdk.contact.vcard.Meta;
import com.syvitec.sdk.contact.vcard.TenementInfo;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.contact.vcard.VcardItem;
import com.syvitec.sdk.contact.vcard.VcardMeta;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.DCMapsHelper;
import com.syvitec.sdk.dba.organization.ExtAttrHelper;
import com.syvitec.sdk.dba.organization.MetaHelper;
import com.syvitec.sdk.dba.organization.PositionsHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.dba.organization.VcardHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.http.retrofit.GzbApisServiceGenerator;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyFileUpload;
import com.syvitec.sdk.smack.ext.organization.packet.BindAuthPhoneIQ;
import com.syvitec.sdk.smack.ext.organization.packet.CheckPrivilegeIQ;
import com.syvitec.sdk.smack.ext.organization.packet.DeleteTenementIQ;
import com.syvitec.sdk.smack.ext.organization.packet.ExitTenementIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetAllFriendsMainVcardIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetChangedVCardsIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetDCMapIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetDListByTidIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetFullDepartmentIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetMainVcardByGidIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetVcardIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetVcardMetasByTenementIQ;
import com.syvitec.sdk.smack.ext.organization.packet.GetVcardMetasIQ;
import com.syvitec.sdk.smack.ext.organization.packet.LoadOrgIQ;
import com.syvitec.sdk.smack.ext.organization.packet.SetMainCorpIQ;
import com.syvitec.sdk.smack.ext.organization.packet.TenementCreateIQ;
import com.syvitec.sdk.smack.ext.organization.packet.TenementGetIQ;
import com.syvitec.sdk.smack.ext.organization.packet.UpdateVcardIQ;
import com.syvitec.sdk.smack.ext.organization.packet.UserInviteIQ;
import com.syvitec.sdk.smack.ext.organization.packet.UserInvitedCancelIQ;
import com.syvitec.sdk.smack.ext.presence.packet.ClientStatusExtension;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceSubscribeIQ;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceSubscribeVcardIQ;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceUnSubscribeIQ;
import com.syvitec.sdk.smack.ext.presence.packet.PresenceUnSubscribeVcardIQ;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.LanguageUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.VersionUtils2;
import com.syvitec.utils.BytesUtils;
import com.syvitec.utils.CursorUtils;
import com.syvitec.utils.DeviceUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.DigestUtils;
import com.syvitec.utils.UrlUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.XMPPError;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * 通讯录原生 smack 接口实现
 **/
class NativeXMPPInterface {

    /**
     * Base log tag for this class. The four tags below add a prefix to it, so the log lines for
     * each organization data kind can be filtered separately.
     */
    private static final String TAG = "XMPPContactInterface";

    /**
     * Log tag for the department list import. It is also passed to downloadOrgFile, so that
     * method's download log lines carry the same tag.
     */
    private static final String ORG_DLIST_TAG = "OrgAnaly_DList_" + TAG;
    /**
     * Log tag for the DCMap import. getDCMap uses it for its own timing lines and passes it to
     * downloadOrgFile for each file it fetches.
     */
    private static final String ORG_DCMAP_TAG = "OrgAnaly_DCMap_" + TAG;
    /**
     * Log tag for the full main vcard import done by getMainVcards, including its per-file
     * download logging.
     */
    private static final String ORG_MVCARD_TAG = "OrgAnaly_MVcard_" + TAG;
    /**
     * Log tag for the paged changed-vcard import in getChangedVCardsByJson. It is used only for
     * the downloads in its URL branch.
     */
    private static final String ORG_CHANGED_MVCARD_TAG = "OrgAnaly_MVcard_Changed_" + TAG;


    /**
     * Context used for preferences, local database helpers, parser singletons, language selection
     * and version lookup. It is the only instance state, so separate calls share nothing through
     * this object beyond the singletons they reach.
     */
    private Context mContext;

    /**
     * Only stores the context. No stanza is sent and no connection is checked until a method is
     * called.
     */
    public NativeXMPPInterface(Context context) {
        mContext = context;
    }


    /**
     * Convenience overload that passes a retry count of zero to the full form, so the request is
     * sent through the retrying path without extra attempts.
     */
    void getVcards(List<VcardMeta> vcardList, boolean withMeta, final IResult<List<Vcard>, GzbErrorCode> callback) {
        getVcards(vcardList, withMeta, callback, 0);
    }

    /**
     * Fetches full vcards for a batch of VcardMeta entries in one GetVcardIQ. Each entry is sent
     * with its version, and withMeta asks for meta data as well. The reply's vcard list goes
     * straight to the callback. Nothing is written to the local database here, so storing the
     * vcards is the caller's job.
     */
    void getVcards(List<VcardMeta> vcardList, boolean withMeta, final IResult<List<Vcard>, GzbErrorCode> callback, int retryCount) {
        final GetVcardIQ iq = new GetVcardIQ();
        // The jid wins when non-empty, and the key is used only otherwise. Entries with neither
        // are dropped silently. For example, [{jid a, v3}, {jid empty, key k, v1}, {both empty}]
        // produces a request for a at version 3 and key k at version 1, and the third entry is not
        // sent.
        for (VcardMeta vcardMeta : vcardList) {
            if (!TextUtils.isEmpty(vcardMeta.getJid())) {
                iq.addJid(vcardMeta.getJid(), vcardMeta.getVersion());
            } else if (!TextUtils.isEmpty(vcardMeta.getKey())) {
                iq.addKey(vcardMeta.getKey(), vcardMeta.getVersion());
            }
        }
        iq.setWithMeta(withMeta);

        GzbIMClient.getInstance().sendStanzaWithRetry(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                // A reply that is not a GetVcardIQ produces no callback at all, so a caller
                // waiting for exactly one result gets none in that case.
                if (packet instanceof GetVcardIQ) {
                    GetVcardIQ vcardIQ = (GetVcardIQ) packet;
                    if (callback != null) {
                        callback.onSuccess(vcardIQ.getVcardList());
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                // The request's stanza id is logged so a failure can be matched to the outgoing
                // packet. The exception message becomes the description on ERROR_REQUEST_FAILED
                // before it reaches the caller.
                Logger.e(TAG, "getVcards stanzaId " + iq.getStanzaId() + "\n" + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        }, retryCount);
    }

    /**
     * Pulls vcards changed since startTime in pages of 1000, beginning at startIndex. Each page's
     * reply is stored locally, either by downloading and parsing files or by writing inline
     * vcards. The next page is then requested until the server's count is covered. The callback
     * receives a single onSuccess(null) after the last page, or onError if any page's request
     * fails.
     */
    void getChangedVCardsByJson(final String scope, final String tenementId, final String startTime, final int startIndex, final IResult<Void, GzbErrorCode> callback) {
        final GetChangedVCardsIQ iq = new GetChangedVCardsIQ();
        iq.setScope(scope);
        // The tenement id is sent only when the scope is exactly "tenement". A null, empty or
        // different scope leaves it unset, so the server applies that scope alone.
        if (!TextUtils.isEmpty(scope) && scope.equals("tenement")) {
            iq.setTenementId(tenementId);
        }
        // The request asks for URL results, vcards with meta included and at most 1000 entries per
        // page. The 1000 here must match the step used below when computing the next startIndex,
        // or pages would overlap or be skipped.
        iq.setResultType("url");
        iq.setStartTime(startTime);
        iq.setStartIndex(startIndex);
        iq.setIncludeVCard(true);
        iq.setWithMeta(true);
        iq.setMaxNumber(1000);

        // All parsing and database work runs inside this listener, after the reply arrives. That
        // includes the blocking downloads in the URL branch.
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof GetChangedVCardsIQ) {
                    GetChangedVCardsIQ changeIQ = (GetChangedVCardsIQ) packet;
                    // The reply's own result type picks the branch. A URL reply is imported from
                    // files, and any other value is treated as inline vcards carried in the IQ
                    // itself, so both forms are handled even though URLs were requested.
                    if (changeIQ.getResultType().equals("url")) {
                        List<String> downloadUrlList = changeIQ.getDownloadUrls();
                        if (!downloadUrlList.isEmpty()) {
                            // Files are downloaded and parsed one by one in reply order. A failed
                            // download returns an empty path and is skipped without affecting
                            // paging or the final callback, so a page can end in success with part
                            // of its data missing.
                            for (String downloadUrl : downloadUrlList) {
                                long downloadStartTime = System.currentTimeMillis();
                                String filePath = downloadOrgFile(ORG_CHANGED_MVCARD_TAG, downloadUrl);
                                Logger.d(TAG, "download ChangedVCards json file, time spend: " + (System.currentTimeMillis() - downloadStartTime) + "ms");

                                if (!TextUtils.isEmpty(filePath)) {
                                    MainVcardParser.getInstance(mContext).parse(filePath);
                                }
                            }
                        }

                        // Paging check. For example, with a count of 2500, pages start at 0, 1000
                        // and 2000. At 2000, 2000 + 1000 = 3000 is not below 2500, so the callback
                        // fires. A count of exactly 1000 stops after the first page.
                        if (startIndex + 1000 < changeIQ.getCount()) {
                            // The next page is requested from a new task on the serial executor
                            // rather than called directly inside this listener. The same scope,
                            // tenement, start time and callback are carried forward, so only the
                            // final page reports to the caller.
                            ExecutorHelper.executeSerial(new TaskRunnable() {
                                @Override
                                protected void doRun() {
                                    getChangedVCardsByJson(scope, tenementId, startTime, startIndex + 1000, callback);
                                }
                            });
                        } else {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }

                    } else {
                        // Inline branch: the reply's vcards are normalized one by one and then
                        // written in bulk, all inside one database transaction for this page. An
                        // empty list skips the transaction but still goes through the paging check
                        // below.
                        List<Vcard> changedVcards = changeIQ.getVcardList();
                        if (!changedVcards.isEmpty()) {
                            // setTransactionSuccessful is reached only when every write in the
                            // block returns normally. If any helper throws, endTransaction runs in
                            // the finally block without the success mark, and this page's writes
                            // are not committed.
                            DBHelper.beginTransaction();
                            try {
                                for (Vcard changedVcard : changedVcards) {

                                    String changedJid = changedVcard.getJid();
                                    // A deleted user keeps a vcard, but its nickname gets the
                                    // SDK's deleted-user text as a prefix and its DCMap rows are
                                    // removed. The vcard itself is still bulk inserted below with
                                    // the marked name.
                                    if (changedVcard.getStatus().equals("delete")) {
                                        String deleteStr = GzbSdk.getInstance().getStrUserDeleted();
                                        changedVcard.setNickName(deleteStr + changedVcard.getNickName());
                                        DCMapsHelper.deleteByJid(changedJid);
                                    }

                                    // Positions are replaced, not merged: all rows for the jid are
                                    // deleted first and then rebuilt from the vcard's tenement
                                    // list. A vcard with a null or empty list therefore ends with
                                    // no positions at all.
                                    PositionsHelper.delete(changedVcard.getJid());

                                    List<TenementInfo> tenementInfos = changedVcard.getTenementList();
                                    if ((tenementInfos != null) && (!tenementInfos.isEmpty())) {
                                        PositionsHelper.bulkInsert(mContext, changedVcard.getJid(), tenementInfos);

                                        for (TenementInfo tenementInfo : tenementInfos) {
                                            // Each tenement listed on the vcard also updates that
                                            // tenement's stored icon. If several vcards name the
                                            // same tenement, the last one processed sets the icon.
                                            TenementHelper.setIcon(tenementInfo.getTid(), tenementInfo.getIcon());
                                        }
                                    }

                                    // Copies the show mode of the first meta whose id is "mobile"
                                    // onto the vcard, and the flag ends the scan once it is found.
                                    // For example, metas {name, mobile, email} stop after mobile.
                                    // If no meta has that id, the vcard's mobile show mode is left
                                    // unchanged.
                                    Map<String, Meta> metaMap = changedVcard.getMetaMap();
                                    boolean iteratedAll = false;
                                    Iterator<String> iterator = metaMap.keySet().iterator();
                                    while (iterator.hasNext() && !iteratedAll) {
                                        String metaKey = iterator.next();
                                        Meta vcardMeta = metaMap.get(metaKey);
                                        if (vcardMeta.getId().equals("mobile")) {
                                            changedVcard.setMobileShowMode(vcardMeta.getShowMode());
                                            iteratedAll = true;
                                        }
                                    }
                                }

                                // The bulk writes run after the loop, so they store the adjusted
                                // nicknames and mobile show modes. Extended attributes, metas and
                                // vcards are written in that order within the same transaction.
                                ExtAttrHelper.batchUpdateWithVcard(changedVcards);
                                MetaHelper.bulkInsertWithVcards(changedVcards);
                                VcardHelper.bulkInsert(mContext, changedVcards);
                                DBHelper.setTransactionSuccessful();
                            } finally {
                                DBHelper.endTransaction();
                            }
                        }
                        // Same paging rule as the URL branch: another page is scheduled while
                        // startIndex + 1000 is below the reported count, and otherwise the caller
                        // is told of success.
                        if (startIndex + 1000 < changeIQ.getCount()) {
                            ExecutorHelper.executeSerial(new TaskRunnable() {
                                @Override
                                protected void doRun() {
                                    getChangedVCardsByJson(scope, tenementId, startTime, startIndex + 1000, callback);
                                }
                            });
                        } else {
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                // Any send failure on any page is reported as ERROR_SERVER_NOT_RESPOND, and no
                // further pages are requested. Pages already committed stay in the local database.
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_SERVER_NOT_RESPOND);
                }
            }
        });
    }

    /**
     * Blocks on a TenementGetIQ and reconciles the local tenement table with the server's list.
     * Every server tenement is added or updated, and local tenements missing from the reply are
     * removed afterwards on the serial executor. On success the callback gets an empty string; any
     * other outcome reports ERROR_CONTACT_FAILED and changes nothing locally.
     */
    void getTenements(final IResult<String, GzbErrorCode> callback) {
        TenementGetIQ tenementGetIQ = new TenementGetIQ();

        IQ iq = GzbIMClient.getInstance().sendStanzaSync(tenementGetIQ);

        if (iq != null && iq.getType() == IQ.Type.result && iq instanceof TenementGetIQ) {
            // Starts from every locally known tenement id and removes each one the server returns,
            // so what remains are tenements the server no longer lists. For example, local [t1,
            // t2, t3] and server [t2, t4] leave [t1, t3] for removal, while t2 and t4 are written
            // locally.
            final List<String> localTenementIds = TenementHelper.getTenementIds();

            List<Tenement> tenementList = ((TenementGetIQ) iq).getTenements();
            for (Tenement tenement : tenementList) {
                if (localTenementIds.contains(tenement.getTid())) {
                    localTenementIds.remove(tenement.getTid());
                }

                // A missing short name is filled from the full name before storing, so stored
                // tenements always have a non-empty short name whenever the name itself is
                // non-empty.
                if (TextUtils.isEmpty(tenement.getShortName())) {
                    tenement.setShortName(tenement.getName());
                }
                TenementHelper.addORupdateTenement(mContext, tenement);

                if (tenement.getStatus().equals("lock")) {
                    // 锁定状态暂不处理
                }
            }

            // Removals run later on the serial executor, so the callback below usually fires
            // before the stale tenements are gone. The list is effectively final and is only read
            // by that task.
            ExecutorHelper.executeSerial(new Runnable() {
                @Override
                public void run() {
                    if (!localTenementIds.isEmpty()) {
                        for (String tid : localTenementIds) {
                            GzbIMClient.getInstance().contactModule().removeTenement(tid);
                        }
                    }
                }
            });

            if (callback != null) {
                String extraInfo = "";
                callback.onSuccess(extraInfo);
            }
        } else {
            if (callback != null) {
                callback.onError(GzbErrorCode.ERROR_CONTACT_FAILED);
            }
        }
    }

    /**
     * Blocks on a TenementGetIQ filtered to one tid and returns the first tenement in the reply. A
     * missing reply, a non-result type, another stanza class or an empty list all return null, and
     * nothing is stored locally.
     */
    Tenement getTenementByTid(String tid) {
        TenementGetIQ tenementGetIQ = new TenementGetIQ();
        tenementGetIQ.setTid(tid);

        IQ iq = GzbIMClient.getInstance().sendStanzaSync(tenementGetIQ);
        if (iq != null && iq.getType() == IQ.Type.result && iq instanceof TenementGetIQ) {
            List<Tenement> tenementList = ((TenementGetIQ) iq).getTenements();
            if ((tenementList != null) && (!tenementList.isEmpty())) {
                return tenementList.get(0);
            }
        }

        return null;
    }


    /**
     * Blocks on a department-list request for the given tenement ids, then downloads and parses
     * every returned file through DepartmentParser. There is no return value or callback, so
     * success shows only in what the parser stores, and a missing or mismatched reply ends the
     * call silently.
     */
    void getDepartmentList(List<String> tids) {
        Logger.i(ORG_DLIST_TAG, ">>> getDepartmentList");
        long startTime = System.currentTimeMillis();
        GetDListByTidIQ loadOrgIQ = new GetDListByTidIQ(tids);

        IQ iq = GzbIMClient.getInstance().sendStanzaSync(loadOrgIQ);
        // instanceof is false for a null reply, so no separate null check is needed. The reply
        // must also report the "departments" type before any file is fetched.
        if (iq instanceof LoadOrgIQ) {
            if (((LoadOrgIQ) iq).getXmppType().equals("departments")) {
                Logger.d(ORG_DLIST_TAG, "getDepartmentList downloadUrl success, time spend: " + (System.currentTimeMillis() - startTime) + "ms");
                List<String> downloadUrlList = ((LoadOrgIQ) iq).getDownloadUrls();
                long parseStartTime = System.currentTimeMillis();
                // Each URL is downloaded and then parsed before the next one is fetched. A
                // download that yields an empty path is skipped and does not stop the remaining
                // files.
                if (!downloadUrlList.isEmpty()) {
                    for (String downloadUrl : downloadUrlList) {
                        long downloadStartTime = System.currentTimeMillis();
                        String filePath = downloadOrgFile(ORG_DLIST_TAG, downloadUrl);
                        Logger.d(ORG_DLIST_TAG, "download DepartmentList file, time spend: " + (System.currentTimeMillis() - downloadStartTime) + "ms");
                        if (!TextUtils.isEmpty(filePath)) {
                            DepartmentParser.getInstance(mContext).parse(filePath);
                        }
                    }
                }
                // Despite the label, this duration starts before the first download, so it covers
                // both downloading and parsing of all files.
                Logger.d(ORG_DLIST_TAG, "parse DList, total time spend: " + (System.currentTimeMillis() - parseStartTime) + "ms");
                Logger.i(ORG_DLIST_TAG, "<<< getDepartmentList, total time spend: " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }
    }


    /**
     * Blocks on a DCMap request for the given tids and gid map, then imports every returned file,
     * and reports whether all of it succeeded. Both arguments must be non-null because their sizes
     * are logged first.
     */
    boolean getDCMap(List<String> tids, Map<String, String> gids) {
        Logger.d(ORG_DCMAP_TAG, ">>> getDCMap, tids.size: " + tids.size() + ", gidMap.size: " + gids.size());
        boolean result;
        GetDCMapIQ getDCMapIQ = new GetDCMapIQ(tids, gids);

        long allStartTime = System.currentTimeMillis();
        IQ iq = GzbIMClient.getInstance().sendStanzaSync(getDCMapIQ);
        // Result rules: false when there is no LoadOrgIQ reply; true when the reply has a
        // different type or lists no URLs; otherwise true only if every download gives a path and
        // every parse returns true.
        if (iq != null && iq instanceof LoadOrgIQ) {
            if (((LoadOrgIQ) iq).getXmppType().equals("departmentWithMember")) {
                Logger.d(ORG_DCMAP_TAG, "getDCMap downloadUrl, time spend: " + (System.currentTimeMillis() - allStartTime) + "ms");
                List<String> downloadUrlList = ((LoadOrgIQ) iq).getDownloadUrls();
                if (!downloadUrlList.isEmpty()) {
                    result = true;
                    for (String downloadUrl : downloadUrlList) {
                        long downloadStartTime = System.currentTimeMillis();

                        String filePath = downloadOrgFile(ORG_DCMAP_TAG, downloadUrl);
                        Logger.d(ORG_DCMAP_TAG, "download DCMap file, gids:" + gids.toString() + ", time spend: " + (System.currentTimeMillis() - downloadStartTime) + "ms");
                        if (!TextUtils.isEmpty(filePath)) {
                            // The && short-circuits, so after the first failure the later files
                            // are still downloaded but no longer parsed. For example, with three
                            // URLs where the second download fails, the result becomes false and
                            // the third file is fetched but never parsed.
                            result = result && DCMapParser.getInstance(mContext).parse(filePath);
                        } else {
                            result = false;
                        }
                    }
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } else {
            result = false;
        }

        Logger.d(ORG_DCMAP_TAG, "<<< getDCMap, total time spend: " + (System.currentTimeMillis() - allStartTime) + "ms");
        return result;
    }


    /**
     * Blocks on a main-vcard request and imports every returned file through MainVcardParser. When
     * getAllFriends is true the request is GetAllFriendsMainVcardIQ and gids are ignored;
     * otherwise the vcards are requested by the gid map.
     */
    boolean getMainVcards(Map<String, String> gids, boolean getAllFriends) {
        Logger.i(ORG_MVCARD_TAG, ">>> getMainVcards");
        // The result starts true and becomes false only when a download returns no path or a parse
        // returns false. Every other outcome keeps it true, including a missing reply, a different
        // reply type or an empty URL list.
        boolean result = true;
        LoadOrgIQ loadOrgIQ = getAllFriends ? new GetAllFriendsMainVcardIQ() : new GetMainVcardByGidIQ(gids);

        long allStartTime = System.currentTimeMillis();
        IQ iq = GzbIMClient.getInstance().sendStanzaSync(loadOrgIQ);
        if (iq != null && iq instanceof LoadOrgIQ) {
            // Only a reply typed "mainVCard" leads to downloads. Any other type skips straight to
            // the timing log with the result unchanged.
            if (((LoadOrgIQ) iq).getXmppType().equals("mainVCard")) {

                List<String> downloadUrlList = ((LoadOrgIQ) iq).getDownloadUrls();
                if (!downloadUrlList.isEmpty()) {
                    result = true;
                    for (String downloadUrl : downloadUrlList) {
                        long downloadStartTime = System.currentTimeMillis();

                        String filePath = downloadOrgFile(ORG_MVCARD_TAG, downloadUrl);

                        Logger.d(ORG_MVCARD_TAG, "download MainVcard file, time spend: " + (System.currentTimeMillis() - downloadStartTime) + "ms");

                        if (!TextUtils.isEmpty(filePath)) {
                            // Same short-circuit as in getDCMap: once the result is false, later
                            // files are downloaded but not parsed.
                            result = result && MainVcardParser.getInstance(mContext).parse(filePath);
                        } else {
                            result = false;
                        }
                    }
                }
            }
        }
        Logger.i(ORG_MVCARD_TAG, "<<< getMainVcards, total time spend: " + (System.currentTimeMillis() - allStartTime) + "ms");
        return result;
    }

    /**
     * Downloads one organization file over HTTPS into PATHConstant.ORG_PATH and returns its path.
     * An empty string means failure, and every caller checks for it with TextUtils.isEmpty. The
     * call blocks the current thread for the whole download, and the tag only routes log lines.
     */
    private String downloadOrgFile(String tag, String downloadUrl) {
        FileOutputStream fos = null;
        InputStream inputStream = null;
        String orgFilePath = "";

        // The local name starts as everything after the last '/', including any query string. Its
        // UTF-8 bytes are then passed to BytesUtils.toHex, whose result becomes the file name, so
        // the same URL tail always maps to the same local file.
        String fileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1);
        try {
            byte[] fileNameBytes = fileName.getBytes(Charset.forName("UTF-8"));
            fileName = BytesUtils.toHex(fileNameBytes, 16);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Because the name is derived only from the URL tail, downloading a URL with the same tail
        // again overwrites the earlier file in place.
        File orgFile = new File(PATHConstant.ORG_PATH, fileName);

        long startDownloadTime = System.currentTimeMillis();
        try {
            HashMap<String, String> extraParams = new HashMap<>();
            // A download token is fetched for every call and appended as the "token" query
            // parameter. It is added after the domain replacement, so the logged URL below omits
            // it.
            extraParams.put("token", GzbIMClient.getInstance().getDownloadToken(mContext));

            // replaceUrlDomain rewrites the server-supplied URL through the shared server address
            // settings before any parameters are appended.
            String replaceUrl = GzbIMClient.mServerAddr.replaceUrlDomain(downloadUrl);

            String downLoadUrl = UrlUtils.appendParams(replaceUrl, extraParams);
            // 日志中不带 token 参数
            Logger.v(tag, "to download OrgFile, downLoadUrl: " + replaceUrl);

            Request downloadRequest = new Request.Builder().url(downLoadUrl).build();
            // A cloned OkHttps client executes the request synchronously, so the thread waits here
            // until headers arrive or the call throws.
            okhttp3.Call downloadCall = OkHttpHelper.cloneOkHttpsClient().newCall(downloadRequest);
            Response response = downloadCall.execute();

            // Only a successful HTTP status leads to writing the file. Any other status is logged,
            // no file is written, and the method returns an empty path.
            if (response != null && response.isSuccessful()) {
                byte fileReader[] = new byte[2048];
                int read;

                inputStream = response.body().byteStream();
                fos = new FileOutputStream(orgFile);

                // The body is copied in 2048-byte chunks until read returns -1, which marks the
                // end of the stream.
                while ((read = inputStream.read(fileReader)) != -1) {
                    fos.write(fileReader, 0, read);
                }
                long endDownloadTime = System.currentTimeMillis();

                Logger.v(tag, "download org file success, size: " + FileSizeUtils.formatSize(response.body().contentLength()) + ", time exhaust: " + (endDownloadTime - startDownloadTime) + "ms");

                // The path is set only after the whole body has been copied. An exception during
                // the copy leaves it empty, even though a partial file may remain on disk.
                orgFilePath = orgFile.getPath();
            } else {
                Logger.e(tag, "download org file error, response is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(tag, "download org file error: " + e.getMessage());
        } finally {
            // Both streams are closed on every path, whether the copy succeeded, failed or never
            // started.
            CursorUtils.closeQuietly(inputStream);
            CursorUtils.closeQuietly(fos);
        }

        return orgFilePath;
    }

    /**
     * Asks the server to create a tenement with the given name. The returned tenement is stored
     * locally, with its short name defaulted to its name, and the new tid goes to the callback.
     * Any send failure becomes ERROR_CONTACT_FAILED, and a reply of another class produces no
     * callback.
     */
    void createTenement(String name, final IResult<String, GzbErrorCode> callback) {
        final TenementCreateIQ tcIQ = new TenementCreateIQ();
        tcIQ.setTenementName(name);
        GzbIMClient.getInstance().sendStanza(tcIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (stanza instanceof TenementCreateIQ) {
                    TenementCreateIQ tcReply = (TenementCreateIQ) stanza;

                    Tenement tenement = tcReply.getTenement();
                    if (TextUtils.isEmpty(tenement.getShortName())) {
                        tenement.setShortName(tenement.getName());
                    }
                    TenementHelper.addORupdateTenement(mContext, tenement);

                    if (callback != null) {
                        callback.onSuccess(tenement.getTid());
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_CONTACT_FAILED);
                }
            }
        });
    }


    /**
     * Invites the given users to a tenement and reports the invited user jids from the server's
     * reply, in reply order. A reply without an invited-user list yields an empty list rather than
     * an error.
     */
    void inviteUsers(String tid, List<User> users, final IResult<List<String>, GzbErrorCode> callback) {
        UserInviteIQ inviteIQ = UserInviteIQ.createRequest(tid, users);

        GzbIMClient.getInstance().sendStanza(inviteIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof UserInviteIQ) {
                    UserInviteIQ inviteIQ = (UserInviteIQ) packet;
                    List<String> invitedUserJids = new LinkedList<>();
                    if (inviteIQ.getInvitedUsers() != null) {
                        for (User user : inviteIQ.getInvitedUsers()) {
                            invitedUserJids.add(user.getInvitedUserJid());
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(invitedUserJids);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_CONTACT_FAILED;
                    // The description is chosen among the exception's default, US and TW messages
                    // by the context's language. It replaces the default description only when the
                    // chosen text is non-empty.
                    String desc = LanguageUtils.getMatchedLanguageText(mContext, e.getMessage(), e.getMessageUS(), e.getMessageTW());
                    if (!TextUtils.isEmpty(desc)) {
                        errorCode.setDescription(desc);
                    }
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Cancels a pending invitation for one user in a team. Success carries null and failure
     * carries ERROR_CONTACT_FAILED, and a reply of another class produces no callback.
     */
    void cancelInviteUser(String teamId, String userId, final IResult<Void, GzbErrorCode> callback) {
        UserInvitedCancelIQ cancelIQ = UserInvitedCancelIQ.createRequest(teamId, userId);

        GzbIMClient.getInstance().sendStanza(cancelIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof UserInvitedCancelIQ) {
                    UserInvitedCancelIQ cancelIQ = (UserInvitedCancelIQ) packet;
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_CONTACT_FAILED);
                }
            }
        });
    }


    /**
     * Leaves a tenement. A result-type IQ is success and any other IQ type is
     * ERROR_CONTACT_EXIT_FAILED. Local tenement data is not changed here.
     */
    void exitTenement(String tid, final IResult<Void, GzbErrorCode> callback) {
        ExitTenementIQ exitRequest = new ExitTenementIQ(tid);
        GzbIMClient.getInstance().sendStanza(exitRequest, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof IQ) {
                    IQ resultIQ = (IQ) packet;
                    if (resultIQ.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_CONTACT_EXIT_FAILED);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                // When the failure wraps an XMPP error response, its descriptive text is logged
                // before the generic exit error is reported. The error's own condition is not
                // passed on.
                Throwable throwable = e.getCause();
                if (throwable != null && throwable instanceof XMPPException.XMPPErrorException) {
                    XMPPError xmppError = ((XMPPException.XMPPErrorException) throwable).getXMPPError();
                    if (xmppError != null) {
                        Logger.e(TAG, "" + xmppError.getDescriptiveText(null));
                    }
                }

                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_CONTACT_EXIT_FAILED);
                }
            }
        });
    }


    /**
     * Deletes a tenement on the server. Success is a result-type IQ, and errors use a code derived
     * from the server's error condition when it maps to a known GzbErrorCode, otherwise
     * ERROR_CONTACT_DEL_FAILED.
     */
    void deleteTenement(String tid, final IResult<Void, GzbErrorCode> callback) {
        DeleteTenementIQ deleteExitRequest = new DeleteTenementIQ(tid);
        GzbIMClient.getInstance().sendStanza(deleteExitRequest, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof IQ) {
                    IQ resultIQ = (IQ) packet;
                    if (resultIQ.getType() == IQ.Type.result) {
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_CONTACT_DEL_FAILED);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                GzbErrorCode errorCode = GzbErrorCode.ERROR_CONTACT_DEL_FAILED;
                Throwable throwable = e.getCause();
                if (throwable != null && throwable instanceof XMPPException.XMPPErrorException) {
                    XMPPError xmppError = ((XMPPException.XMPPErrorException) throwable).getXMPPError();
                    if (xmppError != null) {
                        Logger.e(TAG, "" + xmppError.getDescriptiveText(null));

                        try {
                            // The condition text is converted with GzbErrorCode.fromString. An
                            // unknown condition throws EnumConstantNotPresentException, which is
                            // caught, leaving the default delete error in place.
                            String errorCodeStr = xmppError.getConditionText();
                            errorCode = GzbErrorCode.fromString(errorCodeStr);
                        } catch (EnumConstantNotPresentException e1) {
                            e1.printStackTrace();
                        }
                    }
                }

                if (callback != null) {
                    callback.onError(errorCode);
                }
            }
        });
    }


    /**
     * Requests the full department path for a department in a corp and passes the reply's list of
     * department strings to the callback unchanged. Nothing is stored locally.
     */
    void getFullDepartment(String corpId, String departmentId, final IResult<List<String>, GzbErrorCode> callback) {
        GetFullDepartmentIQ departmentIQ = new GetFullDepartmentIQ(corpId, departmentId);
        GzbIMClient.getInstance().sendStanza(departmentIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                GetFullDepartmentIQ request = (GetFullDepartmentIQ) packet;
                if (callback != null) {
                    callback.onSuccess(request.getDeparts());
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_CONTACT_FAILED);
                }
            }
        });
    }


    /**
     * Marks a tenement as the user's main corp. The local table is updated only after the server
     * answers with a result-type IQ, and the tid is then echoed to the callback.
     */
    void setMainCorp(final String tid, final IResult<String, GzbErrorCode> callback) {
        SetMainCorpIQ mainCorpRequest = new SetMainCorpIQ(tid);
        GzbIMClient.getInstance().sendStanza(mainCorpRequest, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof IQ) {
                    IQ result = (IQ) packet;
                    if (result.getType() == IQ.Type.result) {
                        TenementHelper.setMainCorp(mContext, tid);

                        if (callback != null) {
                            callback.onSuccess(tid);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_CONTACT_EXIT_FAILED);
                        }
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_SERVER_NOT_RESPOND);
                }
            }
        });
    }


    /**
     * Fetches the system vcard meta definitions, optionally with corp metas, and replaces all
     * stored system metas with them. This happens before the callback, so the local table already
     * matches the delivered list when the caller runs.
     */
    void getVCardMetas(boolean withCorpMetas, final IResult<List<Meta>, GzbErrorCode> callback) {
        final GetVcardMetasIQ getVcardMetasRequestIQ = new GetVcardMetasIQ();
        getVcardMetasRequestIQ.setWithCorpMetas(withCorpMetas);

        GzbIMClient.getInstance().sendStanza(getVcardMetasRequestIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof GetVcardMetasIQ && ((GetVcardMetasIQ) packet).getType() == IQ.Type.result) {
                    List<Meta> metas = ((GetVcardMetasIQ) packet).getMetaList();

                    MetaHelper.replaceAllSystemMetas(metas);

                    if (callback != null) {
                        callback.onSuccess(metas);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "getVCardMetas " + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Older form that delivers the metas as a map. It stores them through MetaHelper.bulkInsert
     * instead of replacing the whole set, and userId is not used in the request.
     */
    @Deprecated
    void getVCardMetas(final String userId, boolean withCorpMetas, final IResult<Map<String, Meta>, GzbErrorCode> callback) {
        final GetVcardMetasIQ getVcardMetasRequestIQ = new GetVcardMetasIQ();
        getVcardMetasRequestIQ.setWithCorpMetas(withCorpMetas);

        GzbIMClient.getInstance().sendStanza(getVcardMetasRequestIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof GetVcardMetasIQ && ((GetVcardMetasIQ) packet).getType() == IQ.Type.result) {
                    MetaHelper.bulkInsert(((GetVcardMetasIQ) packet).getMetaMap());

                    if (callback != null) {
                        callback.onSuccess(((GetVcardMetasIQ) packet).getMetaMap());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "getVCardMetas " + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Older form that fetches meta maps per tenement for the given tids. They are stored under
     * userId before the same nested map is passed to the callback.
     */
    @Deprecated
    void getVCardMetasByTenement(final String userId, List<String> tids, final IResult<Map<String, Map<String, Meta>>, GzbErrorCode> callback) {
        final GetVcardMetasByTenementIQ getVcardMetasRequestIQ = new GetVcardMetasByTenementIQ();
        getVcardMetasRequestIQ.setTids(tids);

        GzbIMClient.getInstance().sendStanza(getVcardMetasRequestIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof GetVcardMetasByTenementIQ && ((GetVcardMetasByTenementIQ) packet).getType() == IQ.Type.result) {
                    MetaHelper.bulkInsertTenementMeta(userId, ((GetVcardMetasByTenementIQ) packet).getMetaMaps());

                    if (callback != null) {
                        callback.onSuccess(((GetVcardMetasByTenementIQ) packet).getMetaMaps());
                    }
                } else {
                    if (callback != null) {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "getVCardMetasByTenement " + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }


    /**
     * Sends the given vcard items as a profile update. Success carries an empty string and
     * requires a result-type IQ reply. A null callback is allowed, and the avatar upload uses it
     * that way for a background update.
     */
    void updateVcard(List<VcardItem> vcardItems, final IResult<String, GzbErrorCode> callback) {
        final UpdateVcardIQ updateVcardIQ = new UpdateVcardIQ();
        updateVcardIQ.setVcardMetaItems(vcardItems);

        GzbIMClient.getInstance().sendStanza(updateVcardIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                // Logs only whether a reply arrived, not its contents.
                Logger.d(TAG, "updateVcard onSuccess: " + (packet != null));
                if (callback != null) {
                    if (packet instanceof IQ && ((IQ) packet).getType() == IQ.Type.result) {
                        callback.onSuccess("");
                    } else {
                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "updateVcard " + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }

        });
    }

    /**
     * Uploads a new avatar and updates the user's vcard with its URL. A SHA-256 digest of the file
     * goes with the upload request. The reply either needs no upload and gives a download URL at
     * once, or gives an upload URL for an HTTP file upload whose JSON response carries the final
     * URL.
     */
    void upLoadAvatar(String userId, final String avatarFilePath, final IResult<String, GzbErrorCode> callBack) {
        final File file = new File(avatarFilePath);
        // The avatar request and the later upload size both come from this File. The digest is
        // computed from the path before the request is sent.
        final ApplyFileUpload fileUpload = ApplyFileUpload.createAvatarUploadUrl(file);
        fileUpload.setDigest(DigestUtils.digestFile(avatarFilePath,"SHA-256"));

        GzbIMClient.getInstance().sendStanza(fileUpload,
                new IRequestListener() {
                    @Override
                    public void onSuccess(Stanza packet) {
                        if (packet instanceof ApplyFileUpload) {
                            final ApplyFileUpload fileUpload = (ApplyFileUpload) packet;
                            // No upload needed: the reply's download URL is reported at once and
                            // sent as the new avatar vcard item. Unlike the upload path, the local
                            // vcard table is not updated here.
                            if (!fileUpload.isNeedUpload()) {
                                if (callBack != null) {
                                    callBack.onSuccess(fileUpload.getDownloadUrl());

                                    // 更新个人名片信息
                                    List<VcardItem> vcardItems = new ArrayList<>();
                                    // An avatar item uses an empty first argument, the field name
                                    // "avatar" and the URL as its value. updateVcard runs with no
                                    // callback, so its outcome is not reported.
                                    VcardItem item = new VcardItem("", "avatar", fileUpload.getDownloadUrl());
                                    vcardItems.add(item);
                                    updateVcard(vcardItems, null);
                                }
                            } else {
                                // Describes the upload for the HTTP file module: file-type cache
                                // entry, a fresh random id per attempt, the local path, the
                                // server's upload URL and the file length.
                                final HttpCacheFile cacheFile = new HttpCacheFile();
                                cacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
                                cacheFile.setId(UUID.randomUUID().toString());
                                cacheFile.setPath(avatarFilePath);
                                cacheFile.setUrl(fileUpload.getUploadUrl());
                                cacheFile.setFileSize(file.length());

                                GzbIMClient.getInstance().httpFileModule().uploadFile(cacheFile,
                                        new FileProgressListener(cacheFile) {
                                            @Override
                                            public void onStart(HttpCacheFile cacheFile) {

                                            }

                                            @Override
                                            public void onCancel(HttpCacheFile cacheFile) {
                                                // Cancellation is reported the same way as an upload
                                                // error, with ERROR_FILE_UPLOAD_FAILED.
                                                GzbErrorCode errorCode = GzbErrorCode.ERROR_FILE_UPLOAD_FAILED;
                                                if (callBack != null) {
                                                    callBack.onError(errorCode);
                                                }
                                            }

                                            @Override
                                            public void onProgress(HttpCacheFile cacheFile) {

                                            }

                                            @Override
                                            public void onError(HttpCacheFile cacheFile, int code) {
                                                GzbErrorCode errorCode = GzbErrorCode.ERROR_FILE_UPLOAD_FAILED;
                                                if (callBack != null) {
                                                    callBack.onError(errorCode);
                                                }
                                            }

                                            @Override
                                            public void onFinish(HttpCacheFile httpCacheFile, Response response) {
                                                // The upload response body is parsed as JSON and its
                                                // "downloadURL" string becomes the avatar URL. A
                                                // missing key yields null from getString, and null
                                                // is what gets reported and stored.
                                                if (response != null && response.isSuccessful()) {
                                                    try {
                                                        JSONObject jsonObject = JSON.parseObject(response.body().string());
                                                        String downloadUrl = jsonObject.getString("downloadURL");

                                                        if (callBack != null) {
                                                            callBack.onSuccess(downloadUrl);

                                                            // 更新个人名片信息
                                                            VcardHelper.updateAvatarUrl(mContext, downloadUrl, GzbIMClient.getInstance().getCurrentUserId());

                                                            // After the local vcard row for the current user
                                                            // gets the new URL, the same URL is sent to the
                                                            // server as an avatar vcard item.
                                                            List<VcardItem> vcardItems = new ArrayList<>();
                                                            VcardItem item = new VcardItem("", "avatar", downloadUrl);
                                                            vcardItems.add(item);
                                                            updateVcard(vcardItems, null);
                                                        }
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        GzbErrorCode errorCode = GzbErrorCode.ERROR_FILE_UPLOAD_FAILED;
                                                        if (callBack != null) {
                                                            callBack.onError(errorCode);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }

                    @Override
                    public void onFailure(PacketException e) {
                        // Failure of the initial upload request is logged with the exception and
                        // reported as a file upload failure. No HTTP upload is attempted.
                        Logger.e(TAG, "upLoadAvatar ", e);
                        GzbErrorCode errorCode = GzbErrorCode.ERROR_FILE_UPLOAD_FAILED;
                        if (callBack != null) {
                            callBack.onError(errorCode);
                        }
                    }
                });

    }

    /**
     * Binds an auth code together with a phone and email to the account. A result-type reply is
     * success, and any other reply type or send failure becomes ERROR_REQUEST_FAILED.
     */
    void bindAuthKey(String authCode, String authPhone, String authEmail, final IResult<Void, GzbErrorCode> callBack) {
        final BindAuthPhoneIQ iq = new BindAuthPhoneIQ();
        iq.setAuthCode(authCode);
        iq.setAuthPhone(authPhone);
        iq.setAuthEmail(authEmail);

        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                IQ iq = (IQ) packet;

                if (iq.getType() == IQ.Type.result) {
                    if (callBack != null) {
                        callBack.onSuccess(null);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callBack != null) {
                    callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * Subscribes to presence for a user or chat room. The id is turned into a jid for the
     * conversation type, and the request is sent without a listener, so no result or failure
     * reaches the caller.
     */
    void subscribePresence(String userId, GzbConversationType conversationType) {
        PresenceSubscribeIQ subscribeIQ = new PresenceSubscribeIQ();
        String userJid = GzbIdUtils.generateUserJid(userId, conversationType);
        // Chat rooms go into the chat room jid field, and every other conversation type goes into
        // the user jid field.
        if (conversationType == GzbConversationType.CHATROOM) {
            subscribeIQ.setChatRoomJid(userJid);
        } else {
            subscribeIQ.setUserJid(userJid);
        }

        GzbIMClient.getInstance().sendStanza(subscribeIQ);
    }

    /**
     * Mirror of subscribePresence that ends the subscription. The jid rules are the same and no
     * reply is observed.
     */
    void unSubscribePresence(String userId, GzbConversationType conversationType) {
        PresenceUnSubscribeIQ unSubscribeIQ = new PresenceUnSubscribeIQ();
        String userJid = GzbIdUtils.generateUserJid(userId, conversationType);
        if (conversationType == GzbConversationType.CHATROOM) {
            unSubscribeIQ.setChatRoomJid(userJid);
        } else {
            unSubscribeIQ.setUserJid(userJid);
        }

        GzbIMClient.getInstance().sendStanza(unSubscribeIQ);
    }

    /**
     * Subscribes to vcard changes for a user. The id is sent as given in the user jid field and is
     * also the key used to read the reply's version map. If the server's version differs from the
     * stored main version, a fresh vcard fetch is started.
     */
    void subscribeVCard(final String userId, final IResult<String, GzbErrorCode> callback) {
        final PresenceSubscribeVcardIQ subscribeVcardIQ = new PresenceSubscribeVcardIQ();
        subscribeVcardIQ.setUserJid(userId);

        GzbIMClient.getInstance().sendStanza(subscribeVcardIQ, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof PresenceSubscribeVcardIQ) {
                    PresenceSubscribeVcardIQ response = (PresenceSubscribeVcardIQ) packet;
                    Map<String, String> vcardVersionMap = response.getVcardVersionMap();
                    if (vcardVersionMap != null && !vcardVersionMap.isEmpty()) {
                        String version = vcardVersionMap.get(userId);
                        String currentVersion = VcardHelper.getMainVersion(userId);
                        // A refetch happens when there is no local version or it differs from the
                        // server's. For example, local "3" and server "4" trigger
                        // asyncGetVcardFromServer, while equal versions skip it. The callback
                        // still reports success with the user id either way.
                        if (TextUtils.isEmpty(currentVersion) || !currentVersion.equals(version)) {
                            GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(userId, null);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(userId);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "subscribeVCard " + e);
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * Ends a vcard subscription for the user id as given. It is sent without a listener, so the
     * outcome is not observed.
     */
    void unSubscribeVCard(String userId) {
        final PresenceUnSubscribeVcardIQ unSubscribeVcardIQ = new PresenceUnSubscribeVcardIQ();
        unSubscribeVcardIQ.setUserJid(userId);

        GzbIMClient.getInstance().sendStanza(unSubscribeVcardIQ);
    }

    /**
     * Broadcasts the client's availability: an available presence with extraInfo as its status
     * text and the mode from the given status, plus a client-status extension describing this app,
     * device and network.
     */
    void sendStatusPresence(ClientStatus.Status status, String extraInfo) {
        // Priority is fixed at 0 and the presence mode comes from status.toPresenceMode.
        Presence presence = new Presence(Presence.Type.available, extraInfo, 0, status.toPresenceMode());
        ClientStatusExtension clientStatusExtension = new ClientStatusExtension();
        clientStatusExtension.setVersionInfo(VersionUtils2.getVersionName(mContext));

        // The login type is "localFirstLogin" while the first-use preference is set, and "normal"
        // otherwise. This method only reads that preference and does not change it.
        if (UserPreHelper.getFirstUseFromPreference(mContext)) {
            Logger.d(TAG, "sendStatusPresence, login type is [ gzbStatus = localFirstLogin]");
            clientStatusExtension.setLoginType("localFirstLogin");
        } else {
            Logger.d(TAG, "sendStatusPresence, login type is [ gzbStatus = normal]");
            clientStatusExtension.setLoginType("normal");
        }

        // The extension also carries the network type name, the stored device token as device id,
        // the device model and a system string combining the Android version and API level.
        clientStatusExtension.setNetWorkType(NetworkUtils.getNetWorkType(mContext).getName());
        clientStatusExtension.setDeviceId(UserPreHelper.getDeviceTokenFromPreference(mContext));
        clientStatusExtension.setDevice(DeviceUtils.getDeviceModel());
        clientStatusExtension.setSystem("Android " + DeviceUtils.getSystemVersion() + ", APILevel " + DeviceUtils.getApiLevel());

        presence.addExtension(clientStatusExtension);
        GzbIMClient.getInstance().sendStanza(presence);
    }

    /**
     * Asks whether a privilege of the given type holds for a target in a tenement and passes the
     * reply's boolean to the callback. A failure becomes ERROR_REQUEST_FAILED with the exception
     * message as description.
     */
    void checkPrivilege(String tenementId, String targetId, String type, final IResult<Boolean, GzbErrorCode> callback) {
        final CheckPrivilegeIQ iq = new CheckPrivilegeIQ(tenementId, targetId, type);

        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof CheckPrivilegeIQ) {
                    CheckPrivilegeIQ privilegeIQ = (CheckPrivilegeIQ) packet;
                    if (callback != null) {
                        callback.onSuccess(privilegeIQ.getResult());
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "checkPrivilege stanzaId " + iq.getStanzaId() + "\n" + e);
                if (callback != null) {
                    GzbErrorCode errorCode = GzbErrorCode.ERROR_REQUEST_FAILED;
                    errorCode.setDescription(e.getMessage());
                    callback.onError(errorCode);
                }
            }
        });
    }

    /**
     * Searches user names through the JSON-RPC HTTPS service, not XMPP. The full response wrapper
     * goes to the callback on success, so callers read the result from it.
     */
    void searchUserName(String key, final IResult<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError>, GzbErrorCode> callBack) {
        // Host and port come from the shared server address for this context. A new service is
        // built on every call, and its callbacks run on PARALLEL_EXECUTOR rather than the main
        // thread.
        String ip = GzbIMClient.mServerAddr.getEimHttpsIP(mContext);
        int httpsPort = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);
        GzbApisService.SearchUserNameApisService searchUserNameApisService = GzbApisServiceGenerator.createService(GzbApisService.SearchUserNameApisService.class,
                ip, httpsPort, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        GzbApisService.SearchUserNameApisService.SearchUserNameParams searchUserNameParams = new GzbApisService.SearchUserNameApisService.SearchUserNameParams();
        searchUserNameParams.key = key;
        GzbApisService.SearchUserNameApisService.SearchUserNameMeta userNameMeta = new GzbApisService.SearchUserNameApisService.SearchUserNameMeta(searchUserNameParams);
        Call<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError>> searchUserNameCall =
                searchUserNameApisService.searchUserName(userNameMeta);
        searchUserNameCall.enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError>>() {
            @Override
            public void onResponse(Call<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError>> call, retrofit2.Response<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError>> response) {
                GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError> userNameResponse = response.body();
                // A non-2xx HTTP reply has no body here and is reported as a failed request.
                if (userNameResponse == null) {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                    return;
                }
                // The result takes precedence: any non-null result is success even if an error is
                // present as well. Only when the result is null is the error examined, and a body
                // with neither is reported as ERROR_REQUEST_FAILED.
                GzbApisService.SearchUserNameApisService.SearchUserNameResult result = userNameResponse.getResult();
                GzbApisService.SearchUserNameApisService.SearchUserNameError error = userNameResponse.getError();
                if (result != null) {
                    if (callBack != null) {
                        callBack.onSuccess(response.body());
                    }
                } else if (error != null) {
                    if (callBack != null) {
                        // The server's numeric code is mapped with GzbErrorCode.fromInt. The
                        // description is replaced only when the server sent a non-empty message,
                        // otherwise the code keeps its existing description.
                        GzbErrorCode errorCode = GzbErrorCode.fromInt(error.getCode());
                        if (!TextUtils.isEmpty(error.getMessage())) {
                            errorCode.setDescription(error.getMessage());
                        }
                        callBack.onError(errorCode);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Call<GzbApisService.JsonRpcResponse<GzbApisService.SearchUserNameApisService.SearchUserNameResult, GzbApisService.SearchUserNameApisService.SearchUserNameError>> call, Throwable t) {
                Logger.e(TAG, "searchUserName onFailure " + t.getMessage());

                // Transport and parsing failures map to ERROR_JSONRPC_ERROR, with the throwable's
                // message as description or a fixed fallback text when the message is empty.
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                if (TextUtils.isEmpty(t.getMessage())) {
                    errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                } else {
                    errorCode.setDescription(t.getMessage());
                }
                if (callBack != null) {
                    callBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Requests an auth code for an auth key, with the given type, send mode and channel. The
     * current user id is added to the parameters automatically. Responses are handled with the
     * same rules as searchUserName.
     */
    void requestAuthCodeByAuthKey(String authKey, String type, String sendMode, String channel, final IResult<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>, GzbErrorCode> callBack) {
        String ip = GzbIMClient.mServerAddr.getEimHttpsIP(mContext);
        int httpsPort = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);
        GzbApisService.ApplyAuthCodeByAuthKeyApisService applyAuthCodeByAuthKeyApisService = GzbApisServiceGenerator.createService(GzbApisService.ApplyAuthCodeByAuthKeyApisService.class,
                ip, httpsPort, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyParams applyAuthCodeByAuthKeyParams = new GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyParams();
        applyAuthCodeByAuthKeyParams.authKey = authKey;
        applyAuthCodeByAuthKeyParams.type = type;
        applyAuthCodeByAuthKeyParams.sendMode = sendMode;
        applyAuthCodeByAuthKeyParams.sendChannel = channel;
        applyAuthCodeByAuthKeyParams.userId = GzbIMClient.getInstance().getCurrentUserId();
        GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyMeta applyAuthCodeByAuthKeyMeta = new GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyMeta(applyAuthCodeByAuthKeyParams);
        Call<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>> applyAuthCodeCall =
                applyAuthCodeByAuthKeyApisService.applyAuthCodeByAuthKey(applyAuthCodeByAuthKeyMeta);
        applyAuthCodeCall.enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>>() {
            @Override
            public void onResponse(Call<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>> call, retrofit2.Response<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>> response) {
                GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError> applyAuthCodeResponse = response.body();
                // A missing body is reported as ERROR_REQUEST_FAILED before the result and error
                // are read.
                if (applyAuthCodeResponse == null) {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                    return;
                }
                GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult result = applyAuthCodeResponse.getResult();
                GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError error = applyAuthCodeResponse.getError();
                // Same precedence as the other JSON-RPC calls: a non-null result means success,
                // then a non-null error, and otherwise a generic request failure.
                if (result != null) {
                    if (callBack != null) {
                        callBack.onSuccess(response.body());
                    }
                } else if (error != null) {
                    if (callBack != null) {
                        GzbErrorCode errorCode = GzbErrorCode.fromInt(error.getCode());
                        if (!TextUtils.isEmpty(error.getMessage())) {
                            errorCode.setDescription(error.getMessage());
                        }
                        callBack.onError(errorCode);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Call<GzbApisService.JsonRpcResponse<GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyResult, GzbApisService.ApplyAuthCodeByAuthKeyApisService.ApplyAuthCodeByAuthKeyError>> call, Throwable t) {
                Logger.e(TAG, "applyAuthCodeByAuthKey onFailure " + t.getMessage());

                // Transport failures are mapped the same way as in searchUserName, falling back to
                // the fixed text when there is no message.
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                if (TextUtils.isEmpty(t.getMessage())) {
                    errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                } else {
                    errorCode.setDescription(t.getMessage());
                }
                if (callBack != null) {
                    callBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Checks an auth code against an auth key. The JSON-RPC result here is a bare Integer, and any
     * non-null value counts as success regardless of its number.
     */
    void requestVerifyCodeByAuthKey(String authKey, String authCode, final IResult<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>, GzbErrorCode> callBack) {
        String ip = GzbIMClient.mServerAddr.getEimHttpsIP(mContext);
        int httpsPort = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);
        GzbApisService.AuthCodeByAuthKeyApisService authCodeByAuthKeyApisService = GzbApisServiceGenerator.createService(GzbApisService.AuthCodeByAuthKeyApisService.class,
                ip, httpsPort, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyParams authCodeByAuthKeyParams = new GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyParams();
        authCodeByAuthKeyParams.authKey = authKey;
        authCodeByAuthKeyParams.authCode = authCode;
        GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyMeta authCodeByAuthKeyMeta = new GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyMeta(authCodeByAuthKeyParams);
        Call<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>> verifyCodeCall =
                authCodeByAuthKeyApisService.requestVerifyCode(authCodeByAuthKeyMeta);
        verifyCodeCall.enqueue(new Callback<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>>() {
            @Override
            public void onResponse(Call<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>> call, retrofit2.Response<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>> response) {
                GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError> verifyCodeResponse = response.body();
                if (verifyCodeResponse == null) {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                    return;
                }
                // A result of 0 is still non-null and is therefore reported as success. Callers
                // must inspect the number themselves.
                Integer result = verifyCodeResponse.getResult();
                GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError error = verifyCodeResponse.getError();
                if (result != null) {
                    if (callBack != null) {
                        callBack.onSuccess(response.body());
                    }
                } else if (error != null) {
                    if (callBack != null) {
                        GzbErrorCode errorCode = GzbErrorCode.fromInt(error.getCode());
                        if (!TextUtils.isEmpty(error.getMessage())) {
                            errorCode.setDescription(error.getMessage());
                        }
                        callBack.onError(errorCode);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Call<GzbApisService.JsonRpcResponse<Integer, GzbApisService.AuthCodeByAuthKeyApisService.AuthCodeByAuthKeyError>> call, Throwable t) {
                Logger.e(TAG, "requestVerifyCodeByAuthKey onFailure " + t.getMessage());

                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                if (TextUtils.isEmpty(t.getMessage())) {
                    errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                } else {
                    errorCode.setDescription(t.getMessage());
                }
                if (callBack != null) {
                    callBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Registers a user with phone, auth code, name and password through the register service.
     * Responses follow the usual result, then error, then generic failure order.
     */
    void requestUserRegister(String phone, String authCode, String name, String pwd, final IResult<GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError>, GzbErrorCode> callBack) {
        String ip = GzbIMClient.mServerAddr.getEimHttpsIP(mContext);
        int httpsPort = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);
        GzbApisService.UserRegisterApisService userRegisterApisService = GzbApisServiceGenerator.createService(GzbApisService.UserRegisterApisService.class,
                ip, httpsPort, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        GzbApisService.UserRegisterApisService.UserRegisterParams userRegisterParams = new GzbApisService.UserRegisterApisService.UserRegisterParams();
        userRegisterParams.phone = phone;
        userRegisterParams.authCode = authCode;
        userRegisterParams.name = name;
        userRegisterParams.password = pwd;
        GzbApisService.UserRegisterApisService.UserRegisterMeta userRegisterMeta = new GzbApisService.UserRegisterApisService.UserRegisterMeta(userRegisterParams);

        Call<GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError>> userRegisterCall =
                userRegisterApisService.requestVerifyCode(userRegisterMeta);
        userRegisterCall.enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError>>() {
            @Override
            public void onResponse(Call<GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError>> call, retrofit2.Response<GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError>> response) {
                GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError> userRegisterResponse = response.body();
                if (userRegisterResponse == null) {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                    return;
                }
                GzbApisService.UserRegisterApisService.UserRegisterResult result = userRegisterResponse.getResult();
                GzbApisService.UserRegisterApisService.UserRegisterError error = userRegisterResponse.getError();
                if (result != null) {
                    if (callBack != null) {
                        callBack.onSuccess(response.body());
                    }
                } else if (error != null) {
                    if (callBack != null) {
                        GzbErrorCode errorCode = GzbErrorCode.fromInt(error.getCode());
                        // Unlike the other JSON-RPC calls, the error description is chosen among
                        // the default, US and TW messages by the context's language, and it is
                        // applied only when non-empty.
                        String desc = LanguageUtils.getMatchedLanguageText(mContext, error.getMessage(), error.getMessageUS(), error.getMessageTW());
                        if (!TextUtils.isEmpty(desc)) {
                            errorCode.setDescription(desc);
                        }
                        callBack.onError(errorCode);
                    }
                } else {
                    if (callBack != null) {
                        callBack.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                    }
                }
            }

            @Override
            public void onFailure(Call<GzbApisService.JsonRpcResponse<GzbApisService.UserRegisterApisService.UserRegisterResult, GzbApisService.UserRegisterApisService.UserRegisterError>> call, Throwable t) {
                Logger.e(TAG, "requestVerifyCodeByAuthKey onFailure " + t.getMessage());

                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                if (TextUtils.isEmpty(t.getMessage())) {
                    errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                } else {
                    errorCode.setDescription(t.getMessage());
                }
                if (callBack != null) {
                    callBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Changes the password using an auth key and auth code. The response wrapper is passed through
     * without inspection, so a JSON-RPC error arrives through onSuccess and callers must check it
     * themselves.
     */
    void requestModifyPwd(String authKey, String authCode, String pwd, final IResult<GzbApisService.JsonRpcResponse<GzbApisService.ModifyPwdApisService.ModifyPwdResult, GzbApisService.ModifyPwdApisService.ModifyPwdError>, GzbErrorCode> callBack) {
        String ip = GzbIMClient.mServerAddr.getEimHttpsIP(mContext);
        int httpsPort = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);
        GzbApisService.ModifyPwdApisService modifyPwdApisService = GzbApisServiceGenerator.createService(GzbApisService.ModifyPwdApisService.class,
                ip, httpsPort, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        GzbApisService.ModifyPwdApisService.ModifyPwdParams modifyPwdParams = new GzbApisService.ModifyPwdApisService.ModifyPwdParams();
        modifyPwdParams.authKey = authKey;
        modifyPwdParams.authCode = authCode;
        modifyPwdParams.password = pwd;
        GzbApisService.ModifyPwdApisService.ModifyPwdMeta modifyPwdMeta = new GzbApisService.ModifyPwdApisService.ModifyPwdMeta(modifyPwdParams);
        Call<GzbApisService.JsonRpcResponse<GzbApisService.ModifyPwdApisService.ModifyPwdResult, GzbApisService.ModifyPwdApisService.ModifyPwdError>> modifyPwdCall =
                modifyPwdApisService.modifyPwd(modifyPwdMeta);
        modifyPwdCall.enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.ModifyPwdApisService.ModifyPwdResult, GzbApisService.ModifyPwdApisService.ModifyPwdError>>() {
            @Override
            public void onResponse(Call<GzbApisService.JsonRpcResponse<GzbApisService.ModifyPwdApisService.ModifyPwdResult, GzbApisService.ModifyPwdApisService.ModifyPwdError>> call, retrofit2.Response<GzbApisService.JsonRpcResponse<GzbApisService.ModifyPwdApisService.ModifyPwdResult, GzbApisService.ModifyPwdApisService.ModifyPwdError>> response) {
                // response.body() is null for a non-2xx HTTP status in Retrofit, so onSuccess can
                // receive null here.
                if (callBack != null) {
                    callBack.onSuccess(response.body());
                }
            }

            @Override
            public void onFailure(Call<GzbApisService.JsonRpcResponse<GzbApisService.ModifyPwdApisService.ModifyPwdResult, GzbApisService.ModifyPwdApisService.ModifyPwdError>> call, Throwable t) {
                // Transport failures use the same ERROR_JSONRPC_ERROR mapping as the other
                // JSON-RPC calls.
                Logger.e(TAG, "requestVerifyCodeByAuthKey onFailure " + t.getMessage());
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                if (TextUtils.isEmpty(t.getMessage())) {
                    errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                } else {
                    errorCode.setDescription(t.getMessage());
                }
                if (callBack != null) {
                    callBack.onError(errorCode);
                }
            }
        });
    }

    /**
     * Verifies a password through the check service. As in requestModifyPwd, the wrapper goes to
     * onSuccess uninspected, so both the result and the error must be checked by the caller.
     */
    void checkPassword(String pwd, final IResult<GzbApisService.JsonRpcResponse<GzbApisService.CheckPwdApisService.CheckPwdResult, GzbApisService.CheckPwdApisService.CheckPwdError>, GzbErrorCode> callBack) {
        String ip = GzbIMClient.mServerAddr.getEimHttpsIP(mContext);
        int httpsPort = GzbIMClient.mServerAddr.getEimHttpsPort(mContext);
        GzbApisService.CheckPwdApisService checkPwdApisService = GzbApisServiceGenerator.createService(GzbApisService.CheckPwdApisService.class,
                ip, httpsPort, GzbApisServiceGenerator.getRetrofitBuilder().callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        GzbApisService.CheckPwdApisService.CheckPwdParams checkPwdParams = new GzbApisService.CheckPwdApisService.CheckPwdParams();
        checkPwdParams.password = pwd;
        GzbApisService.CheckPwdApisService.CheckPwdMeta checkPwdMeta = new GzbApisService.CheckPwdApisService.CheckPwdMeta(checkPwdParams);
        Call<GzbApisService.JsonRpcResponse<GzbApisService.CheckPwdApisService.CheckPwdResult, GzbApisService.CheckPwdApisService.CheckPwdError>> checkPwdCall =
                checkPwdApisService.checkPwd(checkPwdMeta);
        checkPwdCall.enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.CheckPwdApisService.CheckPwdResult, GzbApisService.CheckPwdApisService.CheckPwdError>>() {
            @Override
            public void onResponse(Call<GzbApisService.JsonRpcResponse<GzbApisService.CheckPwdApisService.CheckPwdResult, GzbApisService.CheckPwdApisService.CheckPwdError>> call, retrofit2.Response<GzbApisService.JsonRpcResponse<GzbApisService.CheckPwdApisService.CheckPwdResult, GzbApisService.CheckPwdApisService.CheckPwdError>> response) {
                // The body may be null when the HTTP status is not successful, and that null is
                // still delivered through onSuccess.
                if (callBack != null) {
                    callBack.onSuccess(response.body());
                }
            }

            @Override
            public void onFailure(Call<GzbApisService.JsonRpcResponse<GzbApisService.CheckPwdApisService.CheckPwdResult, GzbApisService.CheckPwdApisService.CheckPwdError>> call, Throwable t) {
                Logger.e(TAG, "requestVerifyCodeByAuthKey onFailure " + t.getMessage());
                // Failures before any response, such as network errors, become ERROR_JSONRPC_ERROR
                // with the message or the fallback text.
                GzbErrorCode errorCode = GzbErrorCode.ERROR_JSONRPC_ERROR;
                if (TextUtils.isEmpty(t.getMessage())) {
                    errorCode.setDescription("JSON RPC ERROR TYPE RESPONSE THAT HAS NO ERROR DESCRIPTION INFO!");
                } else {
                    errorCode.setDescription(t.getMessage());
                }
                if (callBack != null) {
                    callBack.onError(errorCode);
                }
            }
        });
    }
}
