/*
 * Keeps a user's favourite emoticons and downloadable emoji packages in step with the server
 * through IQ stanzas, and loads package metadata from local storage for lookups. EventBus events
 * either pull favourites at once, replacing the local table inside a database transaction, or only
 * set a preference flag that marks packages for a later pull. A package pull deletes stale package
 * folders, downloads each changed tar.gz archive over OkHttp, and extracts it under EMOJIS_FOLDER,
 * waiting on a latch until every download callback has finished. prepareEmojis reads each package
 * folder's meta.json into mEmojiPkgMetaDatas, which findEmojiItemMetaDataById searches.
 * EMOJIS_FOLDER is state shared by all of these, and pullEmotionPkgs reassigns it, so calls made
 * before and after it may use different folders.
 */
package com.syvitec.sdk.emoji;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.emotion.EmotionFavoritesHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.EmojiPrefHelper;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.smack.ext.emoji.packet.ActionType;
import com.syvitec.sdk.smack.ext.emoji.packet.EmotionChangedEvent;
import com.syvitec.sdk.smack.ext.emoji.packet.EmotionFavoritesChangedEvent;
import com.syvitec.sdk.smack.ext.emoji.packet.GetEmotionFavoritesIQ;
import com.syvitec.sdk.smack.ext.emoji.packet.GetPackagesIQ;
import com.syvitec.sdk.smack.ext.emoji.packet.ModifyEmotionFavoritesIQ;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

public class GzbEmojiModule {
    public static final String TAG = "GzbEmojiModule";
    /**
     * Application context taken in the constructor; used for preferences, assets and the download
     * token.
     */
    private Context mContext;
    private IMLib mIMLib;
    /**
     * Called with the server's list after the favourites table has been replaced and marked
     * successful, but before endTransaction runs.
     */
    private OnEmotionFavoritesChangedListener mOnEmotionFavoritesChangedListener;
    /* 从SD卡加载 标签表情*/
    private List<EmojiPkgMetaData> mEmojiPkgMetaDatas;

    public interface OnEmotionFavoritesChangedListener {
        void onChange(List<EmotionFavoriteItem> emotionFavoriteItems);
    }

    /**
     * Starts EMOJIS_FOLDER at the base path with no identify-code subfolder and registers "1" as
     * the only asset name for internal emojis.
     */
    public GzbEmojiModule(Context context) {
        mContext = context.getApplicationContext();
        mInternalEmojiFileNames = new LinkedList<String>();
        mInternalEmojiFileNames.add("1");

        EMOJIS_FOLDER = new File(PATHConstant.EMOJIS_PATH);
        if (!EMOJIS_FOLDER.exists()) {
            EMOJIS_FOLDER.mkdirs();
        }
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Registering with EventBus is what makes the two onEvent methods receive events; EventBus
     * throws if the same instance is registered a second time.
     */
    public void onBind(IMLib imLib) {
        mIMLib = imLib;
        EventBus.getDefault().register(this);
    }

    public void setOnEmotionFavoritesChangedListener(OnEmotionFavoritesChangedListener onEmotionFavoritesChangedListener) {
        mOnEmotionFavoritesChangedListener = onEmotionFavoritesChangedListener;
    }

    /**
     * A package change only sets the need-to-pull flag through delayPullEmotionPkgs; nothing is
     * sent to the server here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EmotionChangedEvent event) {
        delayPullEmotionPkgs();
    }

    /**
     * Unlike package changes, a favourites change triggers an immediate pull on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final EmotionFavoritesChangedEvent event) {
        pullEmotionFavorites();
    }

    /**
     * The flag set here is cleared by pullEmotionFavorites once a pulled list has been written.
     */
    public void delayPullEmotionFavorites() {
        EmojiPrefHelper.saveNeedToPullFavorites(getContext(), true);
    }

    public void pullEmotionFavorites() {
        // Sends the last stored global favourites version so the server can compare it with its
        // own.
        GetEmotionFavoritesIQ iq = new GetEmotionFavoritesIQ().setGlobalVersion(EmojiPrefHelper.getGlobalFavoritesVersion(getContext()));

        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {

            @Override
            public void onSuccess(Stanza packet) {
                // A reply of any other packet type is ignored and reaches neither branch.
                if (packet instanceof GetEmotionFavoritesIQ) {
                    final GetEmotionFavoritesIQ getEmotionFavoritesIQ = (GetEmotionFavoritesIQ)packet;
                    if (IQ.Type.result.equals(getEmotionFavoritesIQ.getType())) {
                        // With no database, the reply is dropped and neither the version nor the
                        // flag changes, so the next pull asks again with the old version.
                        if (null != DBHelper.getWritableDatabase()) {
                            DBHelper.beginTransaction();
                            try {
                                // The table is fully replaced, not merged: all rows are deleted,
                                // then the server's list is inserted, inside one transaction, so a
                                // failed insert rolls back to the old rows.
                                EmotionFavoritesHelper.deleteAll(null);
                                EmotionFavoritesHelper.addSome(getContext(), getEmotionFavoritesIQ.getEmotionFavoriteItems());
                                // The version and flag are saved only after both database writes
                                // have returned without throwing.
                                EmojiPrefHelper.saveGlobalFavoritesVersion(getContext(), getEmotionFavoritesIQ.getGlobalVersion());
                                EmojiPrefHelper.saveNeedToPullFavorites(getContext(), false);
                                DBHelper.setTransactionSuccessful();
                                if (mOnEmotionFavoritesChangedListener != null) {
                                    mOnEmotionFavoritesChangedListener.onChange(getEmotionFavoritesIQ.getEmotionFavoriteItems());
                                }
                            } catch (Throwable throwable) {
                                // Any throwable is handed to this listener's own onFailure; if it
                                // came before setTransactionSuccessful, endTransaction in the
                                // finally block rolls the writes back.
                                onFailure(new PacketException(throwable));
                                return;
                            } finally {
                                DBHelper.endTransaction();
                            }
                        }
                    } else {
                        // A reply of type error (any non-result type) is routed to onFailure.
                        onFailure(new PacketException());
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {

            }
        });
    }

    /**
     * Returns false when there is no database or when the query throws.
     */
    public boolean isExistedByFileId(final String fileId) {
        boolean isExisted = false;
        if (null != DBHelper.getWritableDatabase()) {
            DBHelper.beginTransaction();
            try {
                isExisted = EmotionFavoritesHelper.isExistedByFileId(fileId);
                DBHelper.setTransactionSuccessful();
            } catch (Throwable throwable) {
                return isExisted;
            } finally {
                DBHelper.endTransaction();
            }
        }
        return isExisted;
    }

    /**
     * Starts with an empty list so callers get an empty result, never null, when there is no
     * database or the query throws.
     */
    public List<EmotionFavoriteItem> getEmotionFavorites() {
        List<EmotionFavoriteItem> emotionFavoriteItemList = new LinkedList<EmotionFavoriteItem>();
        if (null != DBHelper.getWritableDatabase()) {
            DBHelper.beginTransaction();
            try {
                emotionFavoriteItemList = EmotionFavoritesHelper.findAll();
                DBHelper.setTransactionSuccessful();
            } catch (Throwable throwable) {
                return emotionFavoriteItemList;
            } finally {
                DBHelper.endTransaction();
            }
        }

        return emotionFavoriteItemList;
    }

    /**
     * Returns 0 when there is no database or the query throws.
     */
    public long getEmotionFavoritesCount() {
        long count = 0;
        if (null != DBHelper.getWritableDatabase()) {
            DBHelper.beginTransaction();
            try {
                count = EmotionFavoritesHelper.queryNumEntries();
                DBHelper.setTransactionSuccessful();
            } catch (Throwable throwable) {
                return count;
            } finally {
                DBHelper.endTransaction();
            }
        }

        return count;
    }

    /**
     * Sends a single file id with the ADD action; a result-type IQ reaches the caller's onSuccess,
     * while an error type or a non-IQ reply reaches its onFailure with an empty PacketException.
     * The caller's listener may be null.
     */
    public void addEmotionToFavorites(final String fileId, final IRequestListener callback) {
        ModifyEmotionFavoritesIQ iq = new ModifyEmotionFavoritesIQ().setActionType(ActionType.ADD).setFileIds(Collections.singletonList(fileId));

        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof IQ) {
                    IQ iq = (IQ)packet;
                    if (IQ.Type.result.equals(iq.getType())) {
                        if (null != callback) {
                            callback.onSuccess(packet);
                        }
                    } else {
                        onFailure(new PacketException());
                    }
                } else {
                    onFailure(new PacketException());
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (null != callback) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Same flow as addEmotionToFavorites with the REMOVE action and several ids, except that a
     * reply that is not an IQ reaches neither callback method.
     */
    public void removeEmotionFromFavorites(final List<String> fileIds, final IRequestListener callback) {
        ModifyEmotionFavoritesIQ iq = new ModifyEmotionFavoritesIQ().setActionType(ActionType.REMOVE).setFileIds(fileIds);

        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {

            @Override
            public void onSuccess(Stanza packet) {
                if (packet instanceof IQ) {
                    IQ iq = (IQ)packet;
                    if (IQ.Type.result.equals(iq.getType())) {
                        if (null != callback) {
                            callback.onSuccess(packet);
                        }
                    } else {
                        onFailure(new PacketException());
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (null != callback) {
                    callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Only records that packages must be pulled; pullEmotionPkgs clears the flag after a
     * successful update.
     */
    public void delayPullEmotionPkgs() {
        EmojiPrefHelper.saveNeedToPullPkg(getContext(), true);
    }

    public void pullEmotionPkgs() {
        /** 根据SDK标识码在SDCard中申请存储路径 */
        StringBuilder sbPkgsPath = new StringBuilder(PATHConstant.EMOJIS_PATH);
        String sdkIdentifyCode = SharePreHelper.getIdentifyCodeFromPreference(getContext());
        if (!TextUtils.isEmpty(sdkIdentifyCode)) {
            sbPkgsPath.append(sdkIdentifyCode).append('/');
        }
        EMOJIS_FOLDER = new File(sbPkgsPath.toString());
        if (!EMOJIS_FOLDER.exists()) {
            EMOJIS_FOLDER.mkdirs();
        }
        Logger.i(TAG, "#pullEmotionPkgs : " + EMOJIS_FOLDER);
        // The request built a second later reads this value back, so it carries -1 rather than the
        // last saved version unless the preference changes in between.
        EmojiPrefHelper.saveGlobalPkgVersion(getContext(), -1L);

        // The stanza is sent on the main thread one second after this call returns.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                GetPackagesIQ iq = new GetPackagesIQ().setGlobalVersion(EmojiPrefHelper.getGlobalPkgVersion(getContext()));
                GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {

                    @Override
                    public void onSuccess(Stanza packet) {
                        if (packet instanceof GetPackagesIQ) {
                            GetPackagesIQ getPackagesIQ = (GetPackagesIQ) packet;
                            // Order matters: stale folders are deleted first, then
                            // downloadNewestPkgs blocks on its latch, so the version and flag are
                            // saved only after every download callback has finished, whether it
                            // succeeded or failed.
                            if (getPackagesIQ.isNeedUpdate()) {
                                List<EmojiPkgMetaData> pkgMetaDatas = getPackagesIQ.getEmojiPkgMetaDatas();
                                deleteOldPkgs(pkgMetaDatas);
                                downloadNewestPkgs(pkgMetaDatas);
                                EmojiPrefHelper.saveGlobalPkgVersion(getContext(), getPackagesIQ.getGlobalVersion());
                                EmojiPrefHelper.saveNeedToPullPkg(getContext(), false);
                            }
                        }
                    }

                    @Override
                    public void onFailure(PacketException e) {

                    }
                });
            }
        }, TimeUnit.SECONDS.toMillis(1));
    }

    /**
     * Any subdirectory of EMOJIS_FOLDER whose name is not a current packageId is deleted, together
     * with its stored version and its sibling archive. Example: the server lists p1 and the folder
     * holds p1 and p2, so p2 and p2.tar.gz are removed. Plain files are kept, and a null or empty
     * list removes every subdirectory.
     */
    private void deleteOldPkgs(List<EmojiPkgMetaData> pkgMetaDatas) {
        Map<String, EmojiPkgMetaData> recentPkg = new HashMap<String, EmojiPkgMetaData>();
        if (null != pkgMetaDatas && !pkgMetaDatas.isEmpty()) {
            for (EmojiPkgMetaData pkg : pkgMetaDatas) {
                if (null != pkg) {
                    recentPkg.put(pkg.packageId, pkg);
                }
            }
        }

        File[] outOfDateSdCardPkgs = EMOJIS_FOLDER.listFiles();
        if (null != outOfDateSdCardPkgs && outOfDateSdCardPkgs.length > 0) {
            for (File outOfDatePkg : outOfDateSdCardPkgs) {
                if (!outOfDatePkg.isFile() && !recentPkg.containsKey(outOfDatePkg.getName())) {
                    /** 删除本地PkgId子目录 以及相关参数 和 压缩包文件 */
                    EmojiPrefHelper.removePkgVersion(getContext(), SharePreHelper.getIdentifyCodeFromPreference(getContext()), outOfDatePkg.getName());
                    FileSizeUtils.deleteFile(outOfDatePkg);
                    FileSizeUtils.deleteFile(new File(EMOJIS_FOLDER, outOfDatePkg.getName() + ".tar.gz"));
                }
            }
        }
    }

    private void downloadNewestPkgs(List<EmojiPkgMetaData> pkgMetaDatas) {
        try {
            List<EmojiPkgMetaData> needToDownloadPkgs = new LinkedList<EmojiPkgMetaData>();
            // A null list throws here and is caught below, so nothing is downloaded.
            for (EmojiPkgMetaData pkg : pkgMetaDatas) {
                String sdkIdentifyCode = SharePreHelper.getIdentifyCodeFromPreference(getContext());
                long localPkgVersion = EmojiPrefHelper.getPkgVersion(getContext(), sdkIdentifyCode, pkg.packageId);
                File localCacheCompressPkgFile = new File(EMOJIS_FOLDER, pkg.packageId + ".tar.gz");
                // Uses != rather than <, so any difference from the stored version triggers a
                // download. Example: stored 3 and server 4 downloads; equal versions download only
                // when the archive file is missing.
                if (pkg.version != localPkgVersion || !localCacheCompressPkgFile.exists()) {
                    pkg.src = GzbIMClient.mServerAddr.replaceUrlDomain(pkg.src);
                    needToDownloadPkgs.add(pkg);
                }
            }

            int count = needToDownloadPkgs.size();
            // Each package counts the latch down exactly once, so await returns after all
            // callbacks; with zero packages it returns at once.
            final CountDownLatch downloadCounter = new CountDownLatch(count);
            for (final EmojiPkgMetaData pkgMetaData : needToDownloadPkgs) {
                downloadEveryPkg(downloadCounter, pkgMetaData);
            }
            // Blocks the thread that delivered the IQ reply until every download has finished.
            downloadCounter.await();
        } catch (final Exception e) {
            Logger.e(TAG, "#downloadNewestPkgs", e);
        }
    }

    /**
     * The token is appended as a query parameter to the rewritten src URL; the callbacks run on
     * OkHttp's threads.
     */
    public void downloadEveryPkg(final CountDownLatch downloadCounter, final EmojiPkgMetaData pkgMetaData) {
        final String pkgSrc = pkgMetaData.src;

        final Request request = new Request.Builder().url(pkgSrc + "?token=" + GzbIMClient.getInstance().getDownloadToken(getContext())).build();

        OkHttpHelper.cloneOkHttpsClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.e(TAG, "#downloadEveryPkg fail! pkgMetaData = " + pkgMetaData, e);
                downloadCounter.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The archive is written as packageId.tar.gz in EMOJIS_FOLDER, replacing any
                    // earlier copy.
                    File savedPkgFile = storeFile(response, new File(EMOJIS_FOLDER, pkgMetaData.packageId + ".tar.gz"));
                    if (null != savedPkgFile && savedPkgFile.exists() && savedPkgFile.isFile()) {
                        try {
                            extractFile(savedPkgFile);
                            // The version is stored only after extraction succeeds, so a failed
                            // extraction keeps the old version and the next pull retries this
                            // package.
                            EmojiPrefHelper.savePkgVersion(getContext(), SharePreHelper.getIdentifyCodeFromPreference(getContext()), pkgMetaData.packageId, pkgMetaData.version);
                            EmojiPrefHelper.savePkgDownloadUrl(getContext(), SharePreHelper.getIdentifyCodeFromPreference(getContext()), pkgMetaData.packageId, pkgMetaData.src);
                        } catch (final Exception e) {
                            // The countDown in the finally below still runs, so the latch reaches
                            // zero for this package even when it fails.
                            throw new IOException(e);
                        }
                        Logger.d(TAG, "#downloadEveryPkg success! pkgMetaData = " + pkgMetaData);
                    } else {
                        Logger.e(TAG, "#storeFile fail! file = " + savedPkgFile);
                    }
                } finally {
                    downloadCounter.countDown();
                }
            }

            // Copies the body in 2 KB chunks into destFile, which FileOutputStream truncates
            // first; contentLength is -1 when the length is unknown.
            private File storeFile(final Response response, final File destFile) throws IOException {
                InputStream streamIn = null;
                FileOutputStream streamOut = null;
                final byte[] buffer = new byte[2048];
                int len = 0;
                long downloadedSize = 0L;
                long fileSize = 0L;
                float downloadRatio = 0.00F;
                try {
                    streamIn = response.body().byteStream();
                    fileSize = response.body().contentLength();
                    if (!destFile.exists()) {
                        destFile.createNewFile();
                    }
                    streamOut = new FileOutputStream(destFile);

                    while ((len = streamIn.read(buffer)) != -1) {
                        streamOut.write(buffer, 0, len);
                        downloadedSize += len;
                        downloadRatio = (downloadedSize * 1.00F) / fileSize;
                        int percentage = (int)(downloadRatio * 100.00F);
                    }
                    streamOut.flush();
                    return destFile;
                } finally {
                    if (null != streamIn) {
                        streamIn.close();
                    }
                    if (null != streamOut) {
                        streamOut.close();
                    }
                }
            }

            // The gzip layer is unwrapped before the tar layer, and entry paths are resolved under
            // EMOJIS_FOLDER itself, not under a folder named after the package.
            private void extractFile(final File tarGzPkg) throws IOException, ArchiveException {
                InputStream streamIn = null;
                ArchiveInputStream streamAis = null;
                try {
                    streamIn = new FileInputStream(tarGzPkg);
                    streamAis = new ArchiveStreamFactory().createArchiveInputStream(
                            "tar",
                            new GZIPInputStream(new BufferedInputStream(streamIn))
                    );
                    extractTarGzip(streamAis, EMOJIS_FOLDER);
                } finally {
                    if (null != streamIn) {
                        streamIn.close();
                    }
                    if (null != streamAis) {
                        streamAis.close();
                    }
                }
            }
        });
    }

    /**
     * Scans packages in list order and returns the first item whose id matches; the labelled break
     * leaves both loops at once. An empty id or unloaded data returns defVal. Because the method
     * is synchronized with prepareEmojis, a search waits while packages are loading.
     */
    @MainThread
    @UiThread
    @WorkerThread
    public synchronized EmojiItemMetaData findEmojiItemMetaDataById(String itemId, EmojiItemMetaData defVal) {
        EmojiItemMetaData ret = defVal;
        if (!TextUtils.isEmpty(itemId)) {
            if (null != mEmojiPkgMetaDatas && !mEmojiPkgMetaDatas.isEmpty()) {
                exit:
                for (EmojiPkgMetaData pkgMetaData : mEmojiPkgMetaDatas) {
                    if (null != pkgMetaData) {
                        List<EmojiItemMetaData> items = pkgMetaData.items;
                        if (null != items && !items.isEmpty()) {
                            for (EmojiItemMetaData item : items) {
                                if (null != item && itemId.equals(item.id)) {
                                    ret = item;
                                    break exit;
                                }
                            }
                        }
                    }
                }
            }
        }

        return ret;
    }

    /* 内置 Emoji 标签资源相关 */// START

    @WorkerThread
    public synchronized List<EmojiPkgMetaData> prepareEmojis() {
        // A plain file at the folder path is deleted but the folder is not recreated; the loader
        // then gets null from listFiles, logs it and returns an empty list. The folder read is
        // whatever EMOJIS_FOLDER holds now: the base path until pullEmotionPkgs has run.
        if (EMOJIS_FOLDER.exists() && EMOJIS_FOLDER.isFile()) {
            /* 路径被同名文件占用时 删除该文件 */
            EMOJIS_FOLDER.delete();
        }

        // 最后 加载全部 标签资源 数据到内存中
        mEmojiPkgMetaDatas = loadGzbEmojiconGroupEntitysFromSdcard(EMOJIS_FOLDER);
        // The same list object is kept in the field and searched by findEmojiItemMetaDataById.
        return mEmojiPkgMetaDatas;
    }

    /**
     * Asset names of internal emoji archives, filled in the constructor.
     */
    private final List<String> mInternalEmojiFileNames;

    /**
     * Mutable despite its constant-style name: set in the constructor, reassigned by
     * pullEmotionPkgs, and read by the delete, download, extract and load steps.
     */
    private File EMOJIS_FOLDER;

    /**
     * 解压需要更新的 预置标签资源压缩文件 到指定目录
     */
    private final void extractInternalEmojisFilesToSdCard(final File importDir) {
        for (String internalEmojiFileName : mInternalEmojiFileNames) {
            // With Integer.MAX_VALUE as the new version, an update is needed whenever meta.json is
            // missing or its version is lower. Example: version 5 gives 2147483647 > 5, so the
            // archive is extracted again.
            boolean needToUpdate = isNeedToUpdate(new File(importDir, internalEmojiFileName + "/meta.json"), Integer.MAX_VALUE);
            if (needToUpdate) {
                extractSingleInternalEmojisFilesToSdCard(getContext(), internalEmojiFileName, importDir);
            }
        }
    }

    /**
     * 判断本地内置 Emoji 表情包是否需要更新
     */
    private final boolean isNeedToUpdate(final File metaDataFile, final int newVersion) {
        // An unreadable meta.json yields -1 from getLocalVersionInfo, which also counts as
        // outdated.
        boolean ret = false;
        if (!metaDataFile.exists() || newVersion > getLocalVersionInfo(metaDataFile, -1)) {
            ret = true;
        }
        return ret;
    }

    /**
     * Streams the top-level keys of meta.json, turning every value into a string and parsing only
     * "version" as an int; a later "version" key overwrites an earlier one. Any parse or I/O error
     * is logged and the value reached so far is returned, which is defVal when "version" itself
     * failed.
     */
    private final int getLocalVersionInfo(final File metaDataFile, final int defVal) {
        int version = defVal;
        JSONReader reader = null;
        try {
            reader = new JSONReader(new FileReader(metaDataFile));
            reader.startObject();
            while (reader.hasNext()) {
                final String key = reader.readString();
                final String value = reader.readObject().toString();
                if ("version".equals(key)) {
                    version = Integer.valueOf(value);
                }
                Logger.printlnWithLevel(TAG, "key = " + key + ", value = " + value, Log.DEBUG);
            }
            reader.endObject();
        } catch (final Exception e) {
            Logger.e(TAG, "#getLocalVersionInfo", e);
        } finally {
            if (null != reader) {
                reader.close();
            }
        }
        return version;
    }

    /**
     * 解压单个 预置标签资源压缩文件 到指定目录
     */
    private final void extractSingleInternalEmojisFilesToSdCard(final Context context, final String assetsInternalEmojiTarGzFileName, final File outFolder) {
        // Opens the named file from the app's assets and extracts it as gzip then tar; errors are
        // logged, not thrown, and each close is attempted separately so one failure does not skip
        // the other.
        InputStream streamIn = null;
        ArchiveInputStream streamAis = null;
        try {
            streamIn = context.getAssets().open(assetsInternalEmojiTarGzFileName);
            streamAis = new ArchiveStreamFactory().createArchiveInputStream(
                    "tar",
                    new GZIPInputStream(new BufferedInputStream(streamIn))
            );
            extractTarGzip(streamAis, outFolder);
        } catch (final Exception e) {
            Logger.e(TAG, "#extractSingleInternalEmojisFilesToSdCard fail!", e);
        } finally {
            if (null != streamIn) {
                try {
                    streamIn.close();
                } catch (final Exception e) {
                    Logger.e(TAG, "#extractSingleInternalEmojisFilesToSdCard : close stream fail!", e);
                }
            }
            if (null != streamAis) {
                try {
                    streamAis.close();
                } catch (final Exception e) {
                    Logger.e(TAG, "#extractSingleInternalEmojisFilesToSdCard : close stream fail!", e);
                }
            }
        }
    }

    /**
     * Entry names are split on "/" and rejoined with File.separator under outFolder. Example:
     * outFolder /a/b and entry "p1/img/x.png" give /a/b/p1/img/x.png.
     */
    private final void extractTarGzip(final ArchiveInputStream ais, final File outFolder) throws IOException {
        String outPutFilePath = outFolder.getAbsolutePath();
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            in = new BufferedInputStream(ais);
            do {
                ArchiveEntry entry = ais.getNextEntry();
                if (entry == null) {
                    return;
                }
                String[] names = entry.getName().split("/");
                StringBuilder sbOutPutPath = new StringBuilder(outPutFilePath);
                for (String name : names) {
                    sbOutPutPath.append(File.separator).append(name);
                }

                File file = new File(sbOutPutPath.toString());
                // Entries that resolve outside outFolder, such as "../x", are logged and skipped
                // instead of written.
                if (!isInsideFolder(outFolder, file)) {
                    Logger.e(TAG, "#extractTarGzip skip entry outside of " + outPutFilePath + " : " + entry.getName());
                    continue;
                }
                String entryName = entry.getName();
                // Only names ending in "/" count as folders, so a file entry's parent directory
                // must already exist, for example from an earlier folder entry; otherwise
                // createNewFile throws IOException and the extraction ends.
                if (entryName.endsWith("/")) { // is a folder
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                } else { // is a file
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    byte[] buffer = new byte[1024 * 8];
                    int count;
                    // The archive stream returns -1 at the end of the current entry, so each copy
                    // loop stops at the entry boundary and the next getNextEntry moves on.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.flush();
                }

            } while (true);
        } finally {
            if (null != out) {
                out.close();
            }
            if (null != in) {
                in.close();
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing, and the trailing separator
     * keeps /a/bc from counting as inside /a/b.
     */
    private static boolean isInsideFolder(final File folder, final File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.equals(folderPath) || filePath.startsWith(prefix);
    }

    /**
     * Each child with a meta.json is parsed into an EmojiPkgMetaData; a parse failure skips only
     * that child. The panel image and each item's src and thumbnailSrc are made absolute under the
     * child folder, for example "a.png" in /x/p1 becomes /x/p1/a.png. Each item gets a link back
     * to its package, and the items are sorted by their natural order. The loop expects meta.json
     * to give a non-null items list.
     */
    private List<EmojiPkgMetaData> loadGzbEmojiconGroupEntitysFromSdcard(final File importDir) {
        List<EmojiPkgMetaData> container = new LinkedList<EmojiPkgMetaData>();
        File[] infoFiles = importDir.listFiles();
        if (null != infoFiles) {
            for (File f : infoFiles) {
                File metaJsonInfoFile = new File(f, "/meta.json");
                if (metaJsonInfoFile.exists()) {
                    JSONReader reader = null;
                    EmojiPkgMetaData gzbEmojiconGroupEntity = null;
                    try {
                        reader = new JSONReader(new FileReader(metaJsonInfoFile));
                        gzbEmojiconGroupEntity = reader.readObject(EmojiPkgMetaData.class);
                    } catch (final Exception e) {
                        Logger.e(TAG, "#loadGzbEmojiconGroupEntitysFromSdcard", e);
                    } finally {
                        if (null != reader) {
                            reader.close();
                        }
                    }
                    if (null != gzbEmojiconGroupEntity) {
                        // 添加扩展数据
                        final String groupDirPath = f.getAbsolutePath();
                        gzbEmojiconGroupEntity.src = groupDirPath + "/panel.png";

                        List<EmojiItemMetaData> itemGzbEmojiconEntitys = gzbEmojiconGroupEntity.items;
                        for (EmojiItemMetaData emojiconEntity : itemGzbEmojiconEntitys) {
                            if (null != emojiconEntity) {
                                emojiconEntity.whichPkgMetaData = gzbEmojiconGroupEntity;
                                emojiconEntity.src = groupDirPath + "/" + emojiconEntity.src;
                                emojiconEntity.thumbnailSrc = groupDirPath + "/" + emojiconEntity.thumbnailSrc;
                            }
                        }
                        Collections.sort(gzbEmojiconGroupEntity.items);

                        container.add(gzbEmojiconGroupEntity);
                    }
                }
            }
        } else {
            // listFiles returns null when the folder is missing or is not a directory, or on an
            // I/O error, and an empty list is returned in each case.
            Logger.e(TAG, "READ_EXTERNAL_STORAGE not permission! [" + importDir.getAbsolutePath() + "] cannot list file.");
        }
        return container;
    }

    /* 内置 Emoji 标签资源相关 */// END
}
