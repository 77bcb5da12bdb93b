/*
 * Gives the SDK one entry point for public accounts: local reads and writes go through
 * PublicAccountHelper, and server requests go out as IQ stanzas through GzbIMClient. The reads
 * that return PublicAccount objects (the lists, the single lookup and the name and pinyin
 * searches) pass each account through setPublicAccountMatchedName, so callers see a localized name
 * where the language config has one. Server replies that change the database are queued on
 * mExecutor rather than handled inside the request listener. onBind must run with an IMLib before
 * isServiceReady reports true and before incoming packets reach PublicAccountMsgHandler.
 * Do-not-disturb state lives in user preferences and is pushed to the server as one whole list.
 */
package com.syvitec.sdk.publicaccount;

import android.content.Context;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.publicaccount.PublicAccountHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.exception.PacketTimeoutException;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.lang.LangEntityIdHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.privateconfig.packet.DisableReminderIQ;
import com.syvitec.sdk.smack.ext.publicaccount.packet.GetPublicSubscribers;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountGet;
import com.syvitec.sdk.smack.ext.publicaccount.packet.PublicAccountListGet;
import com.syvitec.sdk.smack.ext.publicaccount.packet.SearchPublicAccountIQ;
import com.syvitec.sdk.smack.ext.publicaccount.packet.SubscribePublicAccountIQ;
import com.syvitec.sdk.smack.ext.publicaccount.packet.UnSubscribePublicAccountIQ;
import com.syvitec.sdk.thread.executors.SerialExecutor;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class GzbPublicAccountModule extends ContentObserver {

    private static final String TAG = "GzbPublicAccountModule";
    /**
     * Application context rather than the caller's, so the module can outlive an Activity passed
     * to the constructor; used for helper writes, language lookups and preferences.
     */
    private Context mContext;
    private UriMatcher mUriMatcher;
    /**
     * Null until onBind runs; isServiceReady judges readiness by this field alone.
     */
    private IMLib mIMLib;

    private PublicAccountHelper mHelper;
    private PublicAccountMsgHandler mPaMsgHandler;
    /**
     * Queue for database work triggered by server replies, so pullAllPublicAccounts and
     * pullPublicAccounts do not write to the database inside the request listener.
     */
    private SerialExecutor mExecutor;

    public GzbPublicAccountModule(Context context) {
        // The main-looper Handler means ContentObserver callbacks for this observer are delivered
        // on the main thread.
        super(new Handler(Looper.getMainLooper()));
        mContext = context.getApplicationContext();

        mExecutor = SerialExecutor.newInstance("For GzbPublicAccountModule");
        mHelper = PublicAccountHelper.getInstance();
        // The message handler gets this module so it can call back into it, but it receives no
        // packets until onBind registers it.
        mPaMsgHandler = new PublicAccountMsgHandler(this, mContext);
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isServiceReady() {
        return mIMLib != null;
    }

    public void onBind(IMLib IMLib) {
        this.mIMLib = IMLib;
        // mPaMsgHandler is passed in both argument positions, so it serves as the packet listener
        // and as its own filter.
        this.mIMLib.addAsyncPacketListener(mPaMsgHandler, mPaMsgHandler);
    }

    /**
     * Looks up the language config for the account's id and overwrites the name in place only when
     * the matched value is non-empty; a null account or an empty match leaves everything
     * unchanged.
     */
    private void setPublicAccountMatchedName(PublicAccount publicAccount) {
        if (publicAccount != null) {
            String name = GzbIMClient.getInstance()
                    .langModule()
                    .getLanguageConfig(LangEntityIdHelper
                            .getPublicAccountNameId(publicAccount.getJid()
                                    .getId()))
                    .getMatchedLangValue(mContext);
            if (!TextUtils.isEmpty(name)) {
                publicAccount.setName(name);
            }
        }
    }

    /**
     * Loads every stored account and localizes each name in place before returning; the other list
     * and search reads below follow the same pattern.
     */
    public List<PublicAccount> getPublicAccountList() {
        List<PublicAccount> publicAccountList = mHelper.getAllPublicAccounts();
        for (PublicAccount publicAccount : publicAccountList) {
            setPublicAccountMatchedName(publicAccount);
        }
        return publicAccountList;
    }

    public List<PublicAccount> getSubscribeAccountList() {
        List<PublicAccount> publicAccountList = mHelper.getAllSubscribeAccounts();
        for (PublicAccount publicAccount : publicAccountList) {
            setPublicAccountMatchedName(publicAccount);
        }
        return publicAccountList;
    }

    public List<PublicAccount> getSystemAccountList() {
        List<PublicAccount> publicAccountList = mHelper.getAllSystemPublicAccounts();
        for (PublicAccount publicAccount : publicAccountList) {
            setPublicAccountMatchedName(publicAccount);
        }
        return publicAccountList;
    }

    /**
     * Converts the id to a jid for the helper lookup; a null result passes straight through
     * because setPublicAccountMatchedName ignores null.
     */
    public PublicAccount getPublicAccountBy(GzbId gzbId) {
        PublicAccount publicAccount = mHelper.getPublicAccountBy(GzbJid.getJid(gzbId));
        setPublicAccountMatchedName(publicAccount);
        return publicAccount;
    }

    public List<PublicAccount> getPublicAccountsByTid(String uid) {
        List<PublicAccount> publicAccountList = mHelper.getPublicAccountsByTid(uid);
        for (PublicAccount publicAccount : publicAccountList) {
            setPublicAccountMatchedName(publicAccount);
        }
        return publicAccountList;
    }

    /**
     * The add, update and delete methods pass the application context and the accounts straight to
     * PublicAccountHelper and return its boolean unchanged.
     */
    public boolean addPublicAccount(PublicAccount publicAccount) {
        return mHelper.addPublicAccount(getContext(), publicAccount);
    }

    public boolean addPublicAccounts(PublicAccount... publicAccounts) {
        return mHelper.addPublicAccounts(getContext(), publicAccounts);
    }

    public boolean updatePublicAccount(PublicAccount publicAccount) {
        return mHelper.updatePublicAccount(getContext(), publicAccount);
    }

    public boolean updatePublicAccounts(PublicAccount... publicAccounts) {
        return mHelper.updatePublicAccounts(getContext(), publicAccounts);
    }

    public boolean deletePublicAccount(PublicAccount publicAccount) {
        return mHelper.deletePublicAccount(getContext(), publicAccount);
    }

    public boolean deletePublicAccounts(PublicAccount... publicAccounts) {
        return mHelper.deletePublicAccounts(getContext(), publicAccounts);
    }

    /**
     * Requests the full account list from the server. On a PublicAccountListGet reply the sync
     * runs on mExecutor, and the logged time spans from sending the request to the end of the
     * sync. Replies of another type and failures change nothing locally; failures are only logged.
     */
    public void pullAllPublicAccounts() {
        final long startTime = System.currentTimeMillis();
        PublicAccountListGet get = new PublicAccountListGet();
        get.setAccountsType("full");
        get.setSubscribeEnabled("both");
        GzbIMClient.getInstance().sendStanza(get, new IRequestListener() {
            @Override
            public void onSuccess(final Stanza stanza) {
                if (stanza instanceof PublicAccountListGet) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            doGetAllPublicAccounts((PublicAccountListGet) stanza);
                            Logger.w(TAG, "[syncAllData] pullAllPublicAccounts time "
                                    + (System.currentTimeMillis() - startTime) + "ms");
                        }
                    });
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "#getAllPublicAccounts : ", exception);
            }
        });
    }

    /**
     * Makes the database match the server list inside one transaction, which is marked successful
     * only if every step finishes without throwing; endTransaction runs in the finally block
     * either way. Matching uses List.contains, so it depends on PublicAccount.equals.
     */
    private void doGetAllPublicAccounts(PublicAccountListGet stanza) {
        DBHelper.beginTransaction();
        try {
            List<PublicAccount> list = stanza.getAccounts();
            List<PublicAccount> allList = getPublicAccountList();
            for (PublicAccount publicAccount : list) {
                if (allList.contains(publicAccount)) {
                    updatePublicAccount(publicAccount);
                } else {
                    addPublicAccount(publicAccount);
                }
            }

            // Second pass removes stale rows: with stored {A, B} and reply {B, C}, the first loop
            // updates B and adds C, and this loop deletes A.
            for (PublicAccount publicAccount : allList) {
                if (!list.contains(publicAccount)) {
                    deletePublicAccount(publicAccount);
                }
            }
            DBHelper.setTransactionSuccessful();
        } finally {
            DBHelper.endTransaction();
        }
    }

    /**
     * Fetches only the given ids, converted to user jid strings, and merges the reply through
     * doGetPublicAccounts on mExecutor; failures are only logged.
     */
    public void pullPublicAccounts(List<GzbId> gzbIds) {
        PublicAccountGet get = new PublicAccountGet();
        get.setAccountJids(GzbIdUtils.generateUserJidList(gzbIds));
        get.setAccountsType("full");
        GzbIMClient.getInstance().sendStanza(get, new IRequestListener() {
            @Override
            public void onSuccess(final Stanza stanza) {
                if (stanza instanceof PublicAccountGet) {
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            doGetPublicAccounts((PublicAccountGet) stanza);
                        }
                    });
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "#getPublicAccounts : ", exception);
            }
        });
    }

    /**
     * Server-side search. The accounts reach the callback exactly as parsed from the reply,
     * without the localized-name step the local reads apply. A reply of another type calls neither
     * callback method, and any request failure maps to ERROR_REQUEST_FAILED.
     */
    public void searchPublicAccount(String subscribeEnable, boolean filterSubscribed, final IResult<List<PublicAccount>, GzbErrorCode> callback) {
        SearchPublicAccountIQ iq = new SearchPublicAccountIQ();
        iq.setSubscribeEnabled(subscribeEnable);
        iq.setFilterSubscribed(filterSubscribed);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (stanza instanceof SearchPublicAccountIQ) {
                    List<PublicAccount> accounts = ((SearchPublicAccountIQ) stanza).getAccounts();
                    if (callback != null) {
                        callback.onSuccess(accounts);
                    }
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * Succeeds only when the reply IQ has type result; any other IQ type or a request failure
     * reports ERROR_REQUEST_FAILED. The local database is not touched here, and a null callback is
     * allowed because every branch checks it.
     */
    public void subscribePublicAccount(String jid, final IResult<Void, GzbErrorCode> callback) {
        SubscribePublicAccountIQ iq = new SubscribePublicAccountIQ();
        iq.setJid(jid);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (((IQ) stanza).getType() == IQ.Type.result) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null){
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * Mirrors subscribePublicAccount with an unsubscribe IQ and the same mapping of results and
     * errors.
     */
    public void unSubscribePublicAccount(String jid, final IResult<Void, GzbErrorCode> callback) {
        UnSubscribePublicAccountIQ iq = new UnSubscribePublicAccountIQ();
        iq.setJid(jid);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if (((IQ) stanza).getType() == IQ.Type.result) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else if (callback != null){
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                if (callback != null) {
                    callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                }
            }
        });
    }

    /**
     * Partial merge: accounts in the reply are updated or added, but nothing is deleted, because
     * the reply covers only the requested ids. Unlike doGetAllPublicAccounts it runs without a
     * transaction.
     */
    public void doGetPublicAccounts(PublicAccountGet stanza) {
        List<PublicAccount> list = stanza.getAccounts();
        List<PublicAccount> allList = getPublicAccountList();
        for (PublicAccount publicAccount : list) {
            if (allList.contains(publicAccount)) {
                updatePublicAccount(publicAccount);
            } else {
                addPublicAccount(publicAccount);
            }
        }

    }

    /**
     * Waits on sendStanzaSync and returns a fresh list: a null reply, a reply of another type, or
     * a null or empty subscriber list all give an empty list, never null.
     */
    public List<PublicSubscriber> getSubscribers(GzbId gzbId) {
        GetPublicSubscribers iq = new GetPublicSubscribers();
        iq.setJid(GzbJid.getJid(gzbId));
        List<PublicSubscriber> list = new ArrayList<>();
        IQ result = GzbIMClient.getInstance().sendStanzaSync(iq);
        if(result instanceof GetPublicSubscribers) {
            List<PublicSubscriber> publicSubscribers = ((GetPublicSubscribers) result).getPublicSubscribers();

            if(publicSubscribers != null && !publicSubscribers.isEmpty()) {
                list.addAll(publicSubscribers);
            }
        }
        return list;
    }

    /**
     * Builds the public-type jid from the bare id and asks the helper for the stored avatar URL.
     */
    public String getPublicAccountAvatar(String tUserId) {
        String url = PublicAccountHelper.getInstance().getPublicAccountAvatarByJid(
                GzbIdUtils.generateJid(tUserId, GzbIdType.PUBLIC));
        // Empty or null URLs are returned as they are; any other URL goes through
        // GzbIMClient.mServerAddr.replaceUrlDomain first.
        return TextUtils.isEmpty(url) ? url : GzbIMClient.mServerAddr.replaceUrlDomain(url);
    }

    /**
     * Reads the stored name directly, so unlike getPublicAccountBy it skips the localized name.
     */
    public String getPublicAccountName(String tUserId) {
        return PublicAccountHelper.getInstance().getPublicAccountNameByJid(
                GzbIdUtils.generateJid(tUserId, GzbIdType.PUBLIC));
    }

    /**
     * Fixed id for the customer-service account; it is static so it can be used without an
     * instance, and getCustomServiceJid and getCustomService build on it.
     */
    public static GzbId getCustomServiceId(){
        return new GzbId("customerservice", GzbIdType.PUBLIC);
    }

    public GzbJid getCustomServiceJid(){
        return GzbJid.obtain(getCustomServiceId());
    }

    public PublicAccount getCustomService(){
        return getPublicAccountBy(getCustomServiceId());
    }

    /**
     * Each call returns a new GzbId, so comparisons against it rely on GzbId.equals, as in
     * hasNameCard.
     */
    public GzbId getSystemNotifyId(){
        return new GzbId("systemnotify", GzbIdType.PUBLIC);
    }

    public GzbId getAppId(){
        return new GzbId("App", GzbIdType.PUBLIC);
    }

    /**
     * True only for non-null public-type ids that are neither the system-notify id nor the App id;
     * the customer-service id, for example, returns true.
     */
    public boolean hasNameCard(GzbId uid){
        return uid != null && GzbIdType.PUBLIC.equals(uid.getGzbIdType())
                && !getSystemNotifyId().equals(uid) && !getAppId().equals(uid);
    }

    public boolean isPublicAccountAdmin(String id, String tUserId) {
        // An empty or null admin string means no admins and returns false. Example: with admins
        // "alice@h,bob", the ids "bob" and "alice" match, while "ali" does not because the next
        // character is 'c'. Pattern.quote keeps any regex characters in id literal.
        String admins = mHelper.getPublicAccountAdmins(GzbIdUtils.generateJid(tUserId,
                GzbIdType.PUBLIC));
        // The id must match a whole comma-separated admin jid or its part before '@', so an id
        // that is only part of another admin id does not count as an admin.
        return TextUtils.isEmpty(admins) ? false : Pattern.compile("(?<![^,])"
                + Pattern.quote(id) + "(?![^,@])").matcher(admins).find();
    }

    /**
     * These checks take a bare id and convert it to a public-type jid before the helper query,
     * like the other tUserId methods.
     */
    public boolean isPublicAccountInteractive(String tUserId) {
        return mHelper.isInteractive(GzbIdUtils.generateJid(tUserId, GzbIdType.PUBLIC));
    }

    public boolean isPublicAccountExist(GzbId gzbId) {
        return mHelper.isPublicAccountExist(GzbJid.getJid(gzbId));
    }

    /**
     * Adds the sid's jid to, or removes it from, the stored do-not-disturb set, then sends the
     * whole resulting list to the server in one DisableReminderIQ. The per-user flag is saved to
     * preferences only when the reply is an IQ of type result, and only then is success reported.
     * The sid is converted to a public-type jid first, so the set, the IQ and the saved flag all
     * use that form.
     */
    public void notDisturb(String jid, String sid, final boolean isDnd, final IResult<Void, GzbErrorCode> callback) {
        final String finalSid = GzbIdUtils.generateJid(sid, GzbIdType.PUBLIC);

        Set<String> dndIds = UserPreHelper.getDndIdsFromPreferences(mContext);
        if(isDnd) {
            dndIds.add(finalSid);
        } else {
            dndIds.remove(finalSid);
        }

        // The list is a snapshot of the set after the add or remove, so the IQ carries every
        // do-not-disturb jid, not only this one.
        final ArrayList<String> dndIdList = new ArrayList<>(dndIds);
        final String userJid = jid;

        final DisableReminderIQ iq = new DisableReminderIQ(dndIdList);
        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                if(stanza instanceof IQ
                        && ((IQ) stanza).getType() == IQ.Type.result) {

                    UserPreHelper.saveNotDisturbFlagToPreferece(mContext, userJid, finalSid, isDnd);
                    if(callback != null) {
                        callback.onSuccess(null);
                    }
                }
            }

            @Override
            public void onFailure(PacketException exception) {
                Logger.e(TAG, "notDisturb " + exception);
                if(callback != null) {
                    GzbErrorCode error;
                    // A timeout maps to ERROR_SERVER_NOT_RESPOND and any other failure to
                    // ERROR_REQUEST_FAILED; the exception message becomes the error description.
                    if(exception instanceof PacketTimeoutException) {
                        error = GzbErrorCode.ERROR_SERVER_NOT_RESPOND;
                    } else {
                        error = GzbErrorCode.ERROR_REQUEST_FAILED;
                    }
                    error.setDescription(exception.getMessage());
                    callback.onError(error);
                }
            }
        });
    }

    /**
     * Reads only the local preference flag saved by notDisturb and makes no server request; id and
     * sid must use the same forms as in notDisturb so the lookup key matches.
     */
    public boolean isNotDisturb(String id, String sid) {
        return UserPreHelper.getNotDisturbFlagFromPreferece(mContext, id,
                GzbIdUtils.generateJid(sid, GzbIdType.PUBLIC));
    }

    public boolean isShareEnable(String tUserId) {
        return mHelper.getPublicAccountShareEnable(GzbIdUtils.generateJid(tUserId, GzbIdType.PUBLIC));
    }

    /**
     * Passes the name and limit to the helper's local search, then localizes each result's name
     * like the other list reads.
     */
    public List<PublicAccount> searchPublicAccountByName(String name, int limit) {
        List<PublicAccount> publicAccountList = mHelper.searchPublicAccountByName(name, limit);
        for (PublicAccount publicAccount : publicAccountList) {
            setPublicAccountMatchedName(publicAccount);
        }
        return publicAccountList;
    }

    /**
     * Same as searchPublicAccountByName but matches on pinyin.
     */
    public List<PublicAccount> searchPublicAccountByPinyin(String pinyin, int limit) {
        List<PublicAccount> publicAccountList = mHelper.searchPublicAccountByPinyin(pinyin, limit);
        for (PublicAccount publicAccount : publicAccountList) {
            setPublicAccountMatchedName(publicAccount);

        }
        return publicAccountList;
    }

    /**
     * 根据号码获取昵称
     */
    public String getPublicAccountNameByCallNum(String callNum) {
        // Two lookups: call number to jid in the helper, then jid to name through
        // getPublicAccountNameByJid, which returns an empty string when no account is found.
        String jid = getPublicAccounJidByCallNum(callNum);
        return getPublicAccountNameByJid(jid);
    }

    /**
     * Returns an empty string when no account matches or when building the GzbId or the lookup
     * throws; otherwise returns the name from getPublicAccountBy, which carries the localized
     * value where one exists.
     */
    public String getPublicAccountNameByJid(String jid) {
        String con = "";
        try {
            PublicAccount publicAccount = getPublicAccountBy(new GzbId(jid));
            if (null != publicAccount) {
                con = publicAccount.getName();
            }
        } catch (Exception err) {
            return con;
        }
        return con;
    }

    /**
     * Direct helper passthrough whose result feeds getPublicAccountNameByCallNum.
     */
    public String getPublicAccounJidByCallNum(String callNum) {
        return mHelper.getPublicAccountJidByCallNum(callNum);
    }
}
