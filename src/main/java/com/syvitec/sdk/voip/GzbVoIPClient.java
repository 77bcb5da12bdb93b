/*
 * Singleton facade for SIP calling. init builds it with the application context, and construction
 * starts and binds GzbVoIPService, whose VoIPLib binder arrives through mServiceConnection. login
 * checks credentials against the SIP registration snapshot stored in preferences. It then
 * registers through VoIPLib, or sets pendingRegister until the binder arrives. login and the
 * connection callback lock the same instance, so the pending flag and the binder are checked and
 * set together; logout clears both flags so a later login can run again.
 */
package com.syvitec.sdk.voip;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.sipcall.GzbSipCallModule;
import com.syvitec.sdk.utils.ProcessRebirth;
import com.syvitec.sdk.utils.log.Logger;

/**
 * VoIP client module
 * encapsulate the function about VoIP
 */

public class GzbVoIPClient {
    private final static String TAG = "GzbVoIPClient";
    private VoIPLib mVoIPLib;
    /**
     * Static so getInstance can still pass a context to ProcessRebirth; it holds the context of
     * the most recently constructed instance.
     */
    static private Context mContext;
    private Handler mHandler;
    static private GzbVoIPClient sInstance;

    private GzbSipCallModule mGzbSipCallModule;

    private final int MSG_REBIND = 1;

    /**
     * Set after a login that passed validation; while it is true, further login calls only log an
     * error until logout.
     */
    private boolean loginFlag = false;

    /**
     * True when login succeeded before the service bound; the connection callback then registers
     * using the saved snapshot.
     */
    private boolean pendingRegister = false;

    private GzbVoIPClient(Context context) {
        mContext = context;
        // Main-looper handler; a MSG_REBIND message repeats the start-and-bind sequence on the
        // main thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_REBIND) {
                    initBindService();
                }
            }
        };
        mGzbSipCallModule = new GzbSipCallModule(context);
        // Binding starts in the constructor, so the binder may arrive before or after the first
        // login.
        initBindService();
    }

    /**
     * init
     * @param context app context. need be called in Application
     */
    static public synchronized void init(Context context) {
        // Each call replaces the instance and starts another bind; the application context is used
        // so no activity is held by the singleton.
        sInstance = new GzbVoIPClient(context.getApplicationContext());
    }

    static public boolean isInit() {
        return sInstance != null;
    }

    /**
     * get instance
     * @return instance
     */
    static public GzbVoIPClient getInstance() {
        // When init has not run, an error is logged and ProcessRebirth is asked to restart the app
        // with a launch_info bundle; this caller still receives null.
        if (sInstance == null) {
            Logger.e(TAG, "GzbVoIPClient not init");
            Bundle bundle = new Bundle();
            bundle.putString("launch_info", "launch app by dev and launch on " + GzbVoIPClient.class.getName());
            ProcessRebirth.triggerRebirth(mContext, bundle);
        }
        return sInstance;
    }

    @Deprecated
    public void register(String sbcServer, String sipServer, String account, String authAccount, String passwd) {
        if (mVoIPLib != null) {
            mVoIPLib.register(sbcServer, sipServer, account, authAccount, passwd);
        } else {
            Logger.e(TAG, "VoIP register error: mVoIPLib is null");
        }
    }

    /**
     * Login process. It will be called after IM login successful.
     * @param account SIP account
     * @param passwd  SIP password
     */
    public synchronized void login(String account, String passwd) {
        // The server addresses and accounts come from the registration snapshot in preferences,
        // not from the arguments; only passwd is taken from the caller and saved.
        String sipServer = SharePreHelper.getSipRegSnapshotSipServer(mContext);
        String sbcServer = SharePreHelper.getSipRegSnapshotSbcServer(mContext);
        String configAccount = SharePreHelper.getSipRegSnapshotAccount(mContext);
        String configAuthAccount = SharePreHelper.getSipRegSnapshotAuthAccount(mContext);

        if (loginFlag) {
            Logger.e(TAG, "has logined before !!! logout before re-login");
        } else {
            // Checks run in order: missing credentials, then any empty snapshot field, then an
            // account that differs from the snapshot account. Each failure only logs and leaves
            // loginFlag false, so the caller gets no signal.
            if (TextUtils.isEmpty(account) || TextUtils.isEmpty(passwd)) {
                Logger.e(TAG, "userId or passwd is null");
            } else if (TextUtils.isEmpty(sipServer) || TextUtils.isEmpty(sbcServer)
                    || TextUtils.isEmpty(configAccount) || TextUtils.isEmpty(configAuthAccount)) {
                Logger.e(TAG, "sipConfig has null");
            } else if (!account.equals(configAccount)) {
                Logger.e(TAG, "sipConfig has error");
            } else {
                // The password is saved and loginFlag is set. If mVoIPLib is not bound yet,
                // register runs once the service connects.
                SharePreHelper.saveSipRegSnapshotPasswd(mContext, passwd);
                if (mVoIPLib != null) {
                    // Passes the snapshot's auth account in the argument order register expects:
                    // SBC server first, then SIP server.
                    register(sbcServer, sipServer, account, configAuthAccount, passwd);
                } else {
                    pendingRegister = true;
                }
                loginFlag = true;
            }
        }
    }

    /**
     *  Logout process. It will be called after IM logout successful.
     */
    public void logout() {
        // The call module is told first, then the account is deleted from the bound library if
        // there is one. Clearing pendingRegister stops a later binder connection from registering
        // the logged-out account.
        mGzbSipCallModule.onLogOut();
        if (mVoIPLib != null) {
            mVoIPLib.deleteAcc();
        }
        pendingRegister = false;
        loginFlag = false;
    }

    /**
     * Reconnect use the new parameter to register
     * @param sipServer SIP server
     * @param sbcServer SBC server
     * @param account SIP account
     * @param authAccount SIP account
     * @param passwd  SIP password
     */
    public void reconnect(String sipServer, String sbcServer, String account, String authAccount, String passwd) {
        // The argument order here is SIP server before SBC server, the reverse of register.
        if (mVoIPLib != null) mVoIPLib.reconnect(sipServer, sbcServer, account, authAccount, passwd);
    }

    /**
     * repair the connection.
     */
    public void keepAlive() {
        // Re-activates the SIP account on the bound library; does nothing before the service is
        // bound.
        if (mVoIPLib != null) mVoIPLib.activeAcc();
    }

    /**
     * Unregister, but the account wouldn't be deleted.
     */
    public void unregister() {
        if (mVoIPLib != null) mVoIPLib.unregister();
    }

    /**
     * get GzbSipCallModule
     */
    @Deprecated
    public GzbSipCallModule getGzbSipCallModule() {
        return mGzbSipCallModule;
    }

    /**
     * get GzbSipCallModule
     */
    public GzbSipCallModule sipCallModule() {
        return mGzbSipCallModule;
    }

    public boolean isInited() {
        // This and isAccAdded report false until the binder has connected.
        return mVoIPLib != null ? mVoIPLib.isInited() : false;
    }

    public boolean isAccAdded() {
        return mVoIPLib != null ? mVoIPLib.isAccAdded() : false;
    }

    /**
     * bind and start GzbVoIPService
     */
    public void initBindService() {
        try {
            mContext.startService(new Intent(mContext, GzbVoIPService.class));

            // The explicit action matches what GzbVoIPService.onBind requires, and setPackage
            // limits the bind to this app's own package.
            Intent intent = new Intent("com.syvitec.sdk.voipservice");
            intent.setPackage(mContext.getPackageName());
            // BIND_AUTO_CREATE creates the service if it is not running; the startService call
            // before it keeps the service running independently of the binding.
            mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // Failures are only logged, and mVoIPLib stays as it was.
            Logger.e(TAG, "can not initBindService:" + e);
        }
    }

    /**
     * callback of  VoIP libs when service connected
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Locks the client just as login does, so a concurrent login either registers directly
            // or leaves pendingRegister for this block to handle.
            synchronized (GzbVoIPClient.this) {
                mVoIPLib = (VoIPLib) binder;
                mGzbSipCallModule.onBind(mVoIPLib);
                // The deferred registration reads every value from the snapshot, including the
                // password that login saved.
                if (pendingRegister) {
                    pendingRegister = false;
                    register(SharePreHelper.getSipRegSnapshotSbcServer(mContext),
                            SharePreHelper.getSipRegSnapshotSipServer(mContext),
                            SharePreHelper.getSipRegSnapshotAccount(mContext),
                            SharePreHelper.getSipRegSnapshotAuthAccount(mContext),
                            SharePreHelper.getSipRegSnapshotPasswd(mContext));
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.e(TAG, "onServiceDisconnected");
            // The binder is replaced by a locally built VoIPLib and the call module is rebound to
            // it, so mVoIPLib is non-null again and the null-guarded methods call into the new
            // instance.
            mVoIPLib = null;
            mVoIPLib = new VoIPLib(mContext);
            mGzbSipCallModule.onBind(mVoIPLib);
        }
    };

    public String getSipAccount() {
        return SharePreHelper.getSipRegSnapshotAccount(mContext);
    }

    public String getSipPasswd() {
        return SharePreHelper.getSipRegSnapshotPasswd(mContext);
    }
}
