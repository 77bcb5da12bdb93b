/*
 * Drives reading, refreshing and uploading of the device's local contacts for an activity,
 * reporting through the default EventBus. Attaching registers the activity as subscriber and
 * starts a content observer on the app's local-contact table and the system raw contacts.
 * Detaching undoes both and drops the sticky LocalContactsEvent2. loadAllContacts,
 * loadContactsWhileChange and syncContacts each cancel their previous task and queue a new one on
 * the serial worker executor, while presetContacts runs on the main-thread executor. The upload
 * chain asks for an upload slot, uploads the compressed contacts file, then notifies the server,
 * posting an ApplySyncContactsFinishEvent at each stage.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbConfiguration;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.dba.localcontact.LocalContactTable;
import com.syvitec.sdk.http.HttpCacheFile;
import com.syvitec.sdk.http.progress.listener.impl.FileProgressListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.localcontact.LocalContact;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.json.JSONPresetContacts;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyFileUpload;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.loader.ForceLoadContentObserver;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Response;

public class LocalContactsPresenter extends BasePresenter<Activity> implements ForceLoadContentObserver.IObserver {
    private static final String TAG = "LocalContactsPresenter";
    /**
     * Holds a single pattern: the local-contact table path, mapped to code 1. onChange uses it
     * only to recognise that one URI.
     */
    private UriMatcher uriMatcher;
    private GetAllContactsTask getAllContactsTask;
    private LoadContactWhileChangeTask loadContactTask;
    private UploadContactsTask uploadContactsTask;
    private PresetContactsTask presetContactsTask;
    private Context context;
    private Activity activity;
    private ForceLoadContentObserver contactsObserver;

    public LocalContactsPresenter(Context context) {
        super(context, "LocalContactsPresenter");
        this.context=context.getApplicationContext();
        List<Uri> uriList=new ArrayList<>(7);
        uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
        // substring(1) drops the leading "/" of the encoded path before it is passed to addURI.
        uriMatcher.addURI(LocalContactTable.CONTENT_URI.getEncodedAuthority(),LocalContactTable.CONTENT_URI.getEncodedPath().substring(1),1);
        uriList.add(LocalContactTable.CONTENT_URI);
        uriList.add(ContactsContract.RawContacts.CONTENT_URI);
        contactsObserver=new ForceLoadContentObserver(this.context, this, uriList);
    }

    @Override
    public void attachView(@Nullable Activity view) {

        attachActivity(view);
    }

    @Override
    public void detachView(@Nullable Activity view) {
        detachActivity(view);
    }

    public void attachActivity(@Nullable Activity activity) {
        super.attachView(activity);
        this.activity=activity;
        // The activity is the EventBus subscriber for the LocalContactsEvent2 and
        // ApplySyncContactsFinishEvent posts made by the tasks below.
        eventBus().register(this.activity);
        contactsObserver.registerObserver();
    }

    public void detachActivity(@Nullable Activity activity) {
        super.detachView(activity);

        // Removes the last sticky contacts list, so a later subscriber does not receive it.
        eventBus().removeStickyEvent(LocalContactsEvent2.class);
        eventBus().unregister(this.activity);
        contactsObserver.unregisterObserver();
    }

    protected EventBus eventBus() {
        return EventBus.getDefault();
    }

    @MainThread
    @UiThread
    @WorkerThread
    public void loadAllContacts() {

        // Cancels and forgets the previous task, so at most one GetAllContactsTask is tracked.
        cancelLoadAllContacts();

        Logger.i(TAG, "asyncGetAllLocalContacts");

        getAllContactsTask = new GetAllContactsTask();
        runOnWorkerThread(getAllContactsTask);
    }

    public void cancelLoadAllContacts() {
        if(getAllContactsTask != null){
            getAllContactsTask.cancel();
            getAllContactsTask = null;
        }
    }
    /**
     * Unlike loadAllContacts, this only refreshes the local contact data and posts no event.
     */
    public void loadContactsWhileChange(){
        cancelLoadContactsWhileChange();
        loadContactTask=new LoadContactWhileChangeTask();
        runOnWorkerThread(loadContactTask);
    }
    public void cancelLoadContactsWhileChange(){
        if(loadContactTask!=null){
            loadContactTask.cancel();
            loadContactTask=null;
        }
    }

    /**
     * Replaces any tracked upload task. tenantId and syncToken are passed through to the final
     * notifySyncContacts call.
     */
    public void syncContacts(String tenantId,String syncToken){
        if(uploadContactsTask!=null){
            uploadContactsTask.cancel();
            uploadContactsTask=null;
        }
        uploadContactsTask=new UploadContactsTask(tenantId, syncToken);
        runOnWorkerThread(uploadContactsTask);

    }

    public void presetContacts(){
        if(presetContactsTask!=null){
            presetContactsTask.cancel();
            presetContactsTask=null;
        }
        // This runs on the main-thread executor, not the worker, so the preference reads and
        // contact inserts happen on the UI thread.
        runOnUiThread(new PresetContactsTask());
    }
    private class PresetContactsTask extends TaskRunnable{

        public void insertPresetContacts() {
            // Nothing is inserted when the preset config is empty or does not parse to an object.
            String presetJson = SharePreHelper.getGeneralConfig(context, "localContacts.presetContacts");
            if(TextUtils.isEmpty(presetJson)){
                return;
            }

            JSONPresetContacts presetContacts = JSON.parseObject(presetJson, JSONPresetContacts.class);
            if(presetContacts == null){
                return;
            }
            String version = SharePreHelper.getLocalPresetNumberVersion(context);
            // Inserts run when no version is stored yet or when the stored one differs from the
            // config's version. A matching version means this set was already inserted fully.
            if(TextUtils.isEmpty(version) || !version.equals(presetContacts.getVersion())) {
                boolean isAllInsertSuccessful = true;//是否全部插入成功
                for(JSONPresetContacts.JSONPresetContactItem item : presetContacts.getItemList()){
                    boolean insertResult = GzbIMClient.getInstance().localContactModule().insertPresetNumberToLocalContact(context, item.getName(), item.getNumber());
                    Logger.d(TAG, "insertName: " + item.getName() + ", insertNum: " + item.getNumber() + ", result: " + insertResult);
                    // The flag stays true only if every insert returns true; once one returns
                    // false, it stays false for the rest of the loop.
                    isAllInsertSuccessful = isAllInsertSuccessful && insertResult;
                }

                //全部插入成功, 则将版本记录下来
                if(isAllInsertSuccessful){
                    SharePreHelper.saveLocalPresetNumberVersion(context, presetContacts.getVersion());
                }
            }

        }

        @Override
        protected void doRun() {
            insertPresetContacts();
        }
    }

    private class LoadContactWhileChangeTask extends TaskRunnable {
        @Override
        protected void doRun() {
            Logger.i("LoadContactWhileChangeTask", "load contact while change");
            GzbIMClient.getInstance().localContactModule().loadContactWhileChange();
        }
    }

    private class UploadContactsTask extends TaskRunnable {

        private String tenantId;
        private String syncToken;

        public UploadContactsTask(String tenantId, String syncToken) {
            this.tenantId = tenantId;
            this.syncToken = syncToken;
        }

        @Override
        protected void doRun() {
            // The refresh before compressing runs only when syncing local contacts is allowed, but
            // the file is fetched and uploaded in either case.
            if(GzbConfiguration.isAllowedSyncLocalContacts(context)) {
                GzbIMClient.getInstance().localContactModule().loadContactWhileChange();
            }

            final File contactFile = GzbIMClient.getInstance().localContactModule().getCompressedContactsFile();

            // Without a compressed file there is nothing to upload, so FAILED with progress 0 is
            // posted and the chain stops.
            if (contactFile == null) {
                notifySyncState(ApplySyncContactsFinishEvent.State.FAILED, 0);
                return;
            }

            // First step of the chain. The reply supplies the file id and upload URL used by
            // uploadFile, and an error ends the chain with FAILED.
            GzbIMClient.getInstance().localContactModule().applyFileUpload(contactFile, new IResult() {
                @Override
                public void onSuccess(Object result) {
                    handleUploadSuccess((ApplyFileUpload) result);
                }

                @Override
                public void onError(Object errorCode) {
                    handleUploadError((GzbErrorCode) errorCode);
                }

                public void handleUploadSuccess(ApplyFileUpload result) {
                    uploadFile(contactFile, result.getFileId(), result.getUploadUrl());
                }
                public void handleUploadError(GzbErrorCode errorCode) {
                    notifySyncState(ApplySyncContactsFinishEvent.State.FAILED, 0);
                }
            });

        }

        /**
         * Each state is a normal, non-sticky post, so only subscribers registered at that moment
         * receive it.
         */
        private void notifySyncState(ApplySyncContactsFinishEvent.State state, int progress) {
            ApplySyncContactsFinishEvent finishEvent = new ApplySyncContactsFinishEvent();
            finishEvent.state = state;
            finishEvent.progress = progress;
            eventBus().post(finishEvent);
        }

        private void uploadFile(File compressedFile, String fileId, String uploadUrl) {
            // Describes the compressed file as a file-backed upload, using the id and URL from the
            // previous step and the file's current length as its size.
            HttpCacheFile httpCacheFile = new HttpCacheFile();
            httpCacheFile.setCacheType(HttpCacheFile.CacheType.FILE);
            httpCacheFile.setId(fileId);
            httpCacheFile.setPath(compressedFile.getAbsolutePath());
            httpCacheFile.setUrl(uploadUrl);
            httpCacheFile.setFileSize(compressedFile.length());
            GzbIMClient.getInstance().httpFileModule().uploadFile(httpCacheFile, new FileProgressListener(httpCacheFile) {

                @Override
                public void onStart(HttpCacheFile file) {
                }

                @Override
                public void onCancel(HttpCacheFile file) {
                    notifySyncState(ApplySyncContactsFinishEvent.State.FAILED, 0);
                }

                @Override
                public void onProgress(HttpCacheFile file) {
                    // getProgress is taken as a fraction and the cast truncates: 0.456 gives 45,
                    // and 1.0 gives 100, which is then capped to 99.
                    int progress = (int) (file.getProgress() * 100.0);
                    progress = progress == 100 ? 99 : progress;//上传中最多报99%，100%在同步通知成功后发出
                    notifySyncState(ApplySyncContactsFinishEvent.State.PROCESSING, progress);
                }

                @Override
                public void onError(HttpCacheFile file, int errCode) {
                    notifySyncState(ApplySyncContactsFinishEvent.State.FAILED, 0);
                }

                @Override
                public void onFinish(HttpCacheFile file, Response response) {
                    // A missing or non-2xx response ends the chain with FAILED. A successful one
                    // is parsed as JSON to get the values for the sync notification.
                    if (response != null && response.isSuccessful()) {
                        try {
                            JSONObject responseJson = JSON.parseObject(response.body().string());
                            String fileId = responseJson.getString("");
                            // downloadURL from the upload response is passed to notifySyncContacts
                            // together with the tenant id and sync token captured by this task.
                            String downloadUrl = responseJson.getString("downloadURL");
                            GzbIMClient.getInstance().localContactModule().notifySyncContacts(downloadUrl, fileId, tenantId, syncToken, new IResult() {
                                @Override
                                public void onSuccess(Object result) {
                                    handleSyncSuccess((String) result);
                                }

                                @Override
                                public void onError(Object errorCode) {
                                    handleSyncError((GzbErrorCode) errorCode);
                                }

                                public void handleSyncSuccess(String result) {
                                    // This is the only place 100 is posted, and it happens after
                                    // the server accepts the sync notification.
                                    notifySyncState(ApplySyncContactsFinishEvent.State.SUCCESSFUL, 100);
                                }

                                public void handleSyncError(GzbErrorCode errorCode) {
                                    Logger.e("FileProgressListener", "CAN NOT send sync notify." + errorCode);
                                    notifySyncState(ApplySyncContactsFinishEvent.State.FAILED, 0);
                                }
                            });

                        } catch (IOException e) {
                            Logger.e("FileProgressListener", "upload file failed." + e);
                            notifySyncState(ApplySyncContactsFinishEvent.State.FAILED, 0);
                        }
                    }else{
                        notifySyncState(ApplySyncContactsFinishEvent.State.FAILED, 0);
                    }
                }
            });
        }
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.d(TAG,""+uri);
        // Only an exact match on the local-contact table path (code 1) is logged and ignored. Its
        // child URIs and the raw-contacts URIs return NO_MATCH and go on to the reload check.
        switch (uriMatcher.match(uri)) {
            case 1:
                Logger.i(TAG,"match LOCALCONTACT_URI_CODE");
                return;
            default:
                break;
        }
        // The reload also requires the sync permission from configuration; when sync is not
        // allowed, a change does nothing.
        if(GzbConfiguration.isAllowedSyncLocalContacts(context)) {
            loadContactsWhileChange();
        }
    }

    private class GetAllContactsTask extends TaskRunnable {

        protected EventBus eventBus() {
            return EventBus.getDefault();
        }

        @Override
        protected void doRun() {
            Logger.i("GetAllContactsTask", "load contact while change and load local contacts");
            if(GzbConfiguration.isAllowedSyncLocalContacts(context)) {
                GzbIMClient.getInstance().localContactModule().loadContactWhileChange();
            }
            LocalContactsEvent2 localContactsEvent = new LocalContactsEvent2();
            localContactsEvent.contacts = GzbIMClient.getInstance().localContactModule().getLocalContacts();
            // A null result becomes an empty list, so the event's @NonNull field holds for
            // subscribers.
            if (localContactsEvent.contacts == null) {
                localContactsEvent.contacts = Collections.emptyList();
            }
            // The post is sticky, so an activity that registers after this load still receives the
            // newest list until detach removes it.
            eventBus().postSticky(localContactsEvent);
        }
    }

    public static class LocalContactsEvent2 {
        @NonNull
        public List<LocalContact> contacts;
    }

    public static class ApplySyncContactsFinishEvent {
        /**
         * PROCESSING carries progress 0–99, SUCCESSFUL carries 100 and FAILED carries 0.
         */
        public enum  State{
            SUCCESSFUL,
            FAILED,
            PROCESSING
        }
        public State state;
        public int  progress;
    }
}
