/*
 * Fetches multilingual text packages from the server and stores them locally so they can be looked
 * up by entity id. pullLangUpdates sends a JSON-RPC request carrying the logged-in user name. For
 * each returned config whose version differs from the one saved in user preferences, it downloads
 * a tgz over HTTPS, unpacks it and parses the JSON files into LangConfigData items. All successful
 * configs are written to the database in one batch, and their versions are saved only if that
 * write succeeds. The pending Retrofit call is kept in mRequestCall so onUnBind can cancel it, and
 * getLanguageConfig reads back what was stored.
 */
package com.syvitec.sdk.lang;

import android.content.Context;

import com.alibaba.fastjson.JSONReader;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.dba.lang.LanguageHelper;
import com.syvitec.sdk.http.core.OkHttpHelper;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.http.retrofit.GzbApisServiceGenerator;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.utils.TgzUtil;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CursorUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.UrlUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GzbLangModule {
    public final static String TAG = "GzbLangModule";
    private Context mContext;
    private IMLib mIMLib;
    private Executor mExecutor = Executors.newSingleThreadExecutor();
    /**
     * The call currently in flight from pullLangUpdates, or null once it has answered or failed,
     * or after onUnBind has cancelled it.
     */
    private Call<GzbApisService.JsonRpcResponse<GzbApisService.LanguageConfigService.LanguageConfigResult, GzbApisService.LanguageConfigService.LanguageConfigError>> mRequestCall;
    public GzbLangModule(Context context) {
        mContext = context;
        // Only when the executor is a ThreadPoolExecutor is its core thread allowed to end after
        // 60 idle seconds, so an idle module does not hold a thread.
        if (mExecutor instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor)mExecutor).setKeepAliveTime(60, TimeUnit.SECONDS);
            ((ThreadPoolExecutor)mExecutor).allowCoreThreadTimeOut(true);
        }
    }

    public void onBind(IMLib imLib) {
        this.mIMLib = imLib;
    }

    /**
     * Cancels a pending language-config request, if there is one, so its result is not processed
     * after unbinding.
     */
    public void onUnBind() {
        if (mRequestCall != null) {
            mRequestCall.cancel();
            mRequestCall = null;
        }
    }


    /**
     * Reads the stored texts for one entity id, such as an id built by LangEntityIdHelper,
     * directly from LanguageHelper with no network access.
     */
    public LangConfigItemsWrapper getLanguageConfig(String entityId) {
        return LanguageHelper.getLanguageConfig(entityId);
    }

    /**
     * 获取语言更新的包，并进行更新与解析。
     */
    public void pullLangUpdates() {
        // Builds the service against the configured HTTPS host and port. Callbacks run on
        // PARALLEL_EXECUTOR rather than Retrofit's default callback executor, which is where
        // onResponse below does its blocking downloads and file work.
        GzbApisService.LanguageConfigService service = GzbApisServiceGenerator.createService(
                GzbApisService.LanguageConfigService.class,
                        GzbIMClient.mServerAddr.getEimHttpsIP(mContext),
                        GzbIMClient.mServerAddr.getEimHttpsPort(mContext),
                        GzbApisServiceGenerator.getRetrofitBuilder()
                                .callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR));
        GzbApisService.LanguageConfigService.LanguageConfigParams params = new GzbApisService.LanguageConfigService.LanguageConfigParams();
        // The request carries only the user name from the last login snapshot.
        params.setUserName(SharePreHelper.getXmppLoginSnapshotUserName(mContext));
        GzbApisService.LanguageConfigService.LanguageConfigMeta meta = new GzbApisService.LanguageConfigService.LanguageConfigMeta(params);
        // Stored in the field before enqueue so that onUnBind can cancel the request while it is
        // still pending.
        mRequestCall = service.getLangConfig(meta);

        mRequestCall.enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.LanguageConfigService.LanguageConfigResult, GzbApisService.LanguageConfigService.LanguageConfigError>>() {
            @Override
            public void onResponse(Call<GzbApisService.JsonRpcResponse<GzbApisService.LanguageConfigService.LanguageConfigResult, GzbApisService.LanguageConfigService.LanguageConfigError>> call,
                                   Response<GzbApisService.JsonRpcResponse<GzbApisService.LanguageConfigService.LanguageConfigResult, GzbApisService.LanguageConfigService.LanguageConfigError>> response) {
                Logger.i(TAG, "pullLangUpdates onResponse");
                // Cleared first, so the field stops pointing at a finished call whichever path the
                // method later returns by.
                mRequestCall = null;
                GzbApisService.JsonRpcResponse jsonRpcResponse = response.body();
                // With no body (for example, a non-2xx HTTP status), nothing is updated and the
                // stored versions stay as they were.
                if (jsonRpcResponse == null) {
                    Logger.e(TAG, "pullLangUpdates response null");
                    return;
                }
                if (jsonRpcResponse.getError() != null) {
                    Logger.e(TAG, "pullLangUpdates response error:" + ((GzbApisService.LanguageConfigService.LanguageConfigError)jsonRpcResponse.getError()).getMessage());
                    return;
                }
                GzbApisService.LanguageConfigService.LanguageConfigResult langConfigResult = (GzbApisService.LanguageConfigService.LanguageConfigResult) (jsonRpcResponse.getResult());
                if (langConfigResult == null) {
                    Logger.e(TAG, "pullLangUpdates response null");
                    return;
                }
                String currentLangVersion;
                List<LangConfigData> langConfigDataList = new ArrayList<>();
                // Each config is handled on its own. A failed download, unpack or parse drops only
                // that config, and the loop moves on to the next one.
                for (GzbApisService.LanguageConfigService.LanguageConfigResult.LangConfig langConfig : langConfigResult.getLangConfig()) {
                    currentLangVersion = UserPreHelper.getLanguageConfigVersion(mContext, langConfig.getId());
                    // Compares the saved version with the server's without regard to case, so
                    // stored "v2" and server "V2" count as equal and the download is skipped; only
                    // a different version triggers work.
                    if (!currentLangVersion.equalsIgnoreCase(langConfig.getVersion())) {
                        //下载
                        String tempFilePath = downloadLangConfigFile(langConfig.getUrl());
                        //解压
                        File langFile = unpackLangConfigFiles(tempFilePath);
                        //解析
                        if (langFile != null) {
                            LangConfigData langConfigData = new LangConfigData();
                            // If parsing fails, the partly filled LangConfigData is discarded, so
                            // none of its items are written and its version is not saved; it will
                            // be tried again on the next pull.
                            if (parseLangConfigFiles(langFile, langConfigData)) {
                                langConfigData.setId(langConfig.getId());
                                // Overwrites any version read from the "version" key inside the
                                // file, so the server-reported version is the one saved in
                                // preferences.
                                langConfigData.setVersion(langConfig.getVersion());
                                langConfigDataList.add(langConfigData);
                            }
                        }
                    } else {
                        Logger.i(TAG, "no need to update language configs, version:" + langConfig.getVersion());
                    }
                }
                //保存
                if (!langConfigDataList.isEmpty()) {
                    updateLangConfig(langConfigDataList);
                }
            }

            @Override
            public void onFailure(Call<GzbApisService.JsonRpcResponse<GzbApisService.LanguageConfigService.LanguageConfigResult, GzbApisService.LanguageConfigService.LanguageConfigError>> call, Throwable t) {
                Logger.e(TAG, "pullLangUpdates onFailure " + t.getMessage());
                // On a network failure, clearing the call is the only state change, and the next
                // pullLangUpdates starts from the beginning.
                mRequestCall = null;
            }
        });
    }

    /**
     *  下载多语言tgz包，并且获取文件路径
     *
     * @param url tgz链接
     */
    private String downloadLangConfigFile(String url) {
        // The millisecond timestamp prefix keeps file names apart between downloads; for example,
        // 1000 gives "1000_lang.tar.gz" under the lang temp folder.
        String tgzFileName = System.currentTimeMillis() + "_lang.tar.gz";
        String tarFilePath = PATHConstant.TEMP_FILES_PATH + "lang";
        try {
            // A failure to create the folder is only logged. The later FileOutputStream then
            // throws, and the method returns "".
            File file = new File(tarFilePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
            Logger.e(TAG, "can not make lang file dir");
        }
        File tarFile = new File(tarFilePath, tgzFileName);
        InputStream input = null;
        FileOutputStream out = null;
        okhttp3.Response response = null;
        long startTime = System.currentTimeMillis();
        try {
            HashMap<String, String> paras = new HashMap<>();
            // Adds the download token as a query parameter and replaces the URL's domain with the
            // configured server address before the request is made.
            paras.put("token", GzbIMClient.getInstance().getDownloadToken(mContext));
            String downLoadUrl = UrlUtils.appendParams(GzbIMClient.mServerAddr
                    .replaceUrlDomain(url), paras);
            Logger.i(TAG, "to download lang file, downLoadUrl: " + downLoadUrl);
            // This is a blocking call on a cloned HTTPS client. It runs on the callback executor
            // thread, not on the thread that called pullLangUpdates.
            OkHttpClient httpClient = OkHttpHelper.cloneOkHttpsClient();
            Request request = new Request.Builder().url(downLoadUrl).build();
            response = httpClient.newCall(request).execute();
            // A non-success status or a missing body returns "" without creating the file.
            if (response == null || !response.isSuccessful() || response.body() == null) {
                Logger.e(TAG, "download lang file error, response is null");
            } else {
                int read;
                byte[] buffer = new byte[2048];
                input = response.body().byteStream();
                out = new FileOutputStream(tarFile);
                while ((read = input.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                long endTime = System.currentTimeMillis();
                Logger.i(TAG, "download lang file success, size: " + FileSizeUtils.formatFileSize(response.body().contentLength()) + ", time exhaust: " + (endTime - startTime) + "ms");
                // The finally block still runs before control leaves, so both streams are closed
                // before the caller opens the file.
                return tarFile.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "download lang file error: " + e.getMessage());
        } finally {
            CursorUtils.closeQuietly(input);
            CursorUtils.closeQuietly(out);
        }
        // An empty string signals failure; unpackLangConfigFiles then finds no such file and
        // returns null.
        return "";
    }

    /**
     * Unpacks a tgz with TgzUtil and returns the File it reports, which the caller treats as a
     * directory of JSON files. Returns null when the path does not exist or unpacking throws.
     */
    private File unpackLangConfigFiles(String tarFilePath) {
        try {
            File file = new File(tarFilePath);
            if (!file.exists()) {
                Logger.e(TAG, "unpack failed, file not exist:" + tarFilePath);
                return null;
            }
            Logger.d(TAG, "tar file size: " + FileSizeUtils.formatFileSize(file.length()));
            long beginTime = System.currentTimeMillis();
            File result = TgzUtil.untarFile(new File(tarFilePath));
            Logger.d(TAG, "untar file, time exhaust: " + (System.currentTimeMillis() - beginTime) + "ms");
            return result;
        } catch (Exception e) {
            Logger.e(TAG, "can not unpack lang config");
        }
        return null;
    }


    /**
     * Parses every plain file directly inside langDir into langData and deletes each one, then
     * deletes the directory. Returns false if the directory is missing or unreadable, if any
     * single file fails to parse, or if anything throws.
     */
    private boolean parseLangConfigFiles(File langDir, LangConfigData langData) {
        try {
            boolean result = true;
            // listFiles returns null when the path is not a directory or cannot be read.
            if (langDir == null || !langDir.exists() || langDir.listFiles() == null
            ) {
                result = false;
            } else {
                for (File file : langDir.listFiles()) {
                    if(file.isFile()) {
                        // One bad file sets the result to false, but the loop continues, so later
                        // files are still parsed and deleted.
                        if(!parseLangFile(file, langData)) {
                            result = false;
                        }
                        file.delete();
                    }
                }
                langDir.delete();
            }
            return result;
        }
        catch (Exception e) {
            Logger.e(TAG, "error occurred while parsing lang file. error:" + e);
            return false;
        }
    }

    /**
     * Reads one object of string keys and string values and turns each pair into a LangConfigItem
     * tagged with lang. For example, with lang "en-US", {"app.name.7":"Mail"} adds an item with id
     * "app.name.7" and value "Mail". The reader must be positioned just before the object's
     * opening brace.
     */
    private boolean parseLangObject(JSONReader reader, String lang, List<LangConfigItem> langConfigItems) {
        reader.startObject();
        while (reader.hasNext())
        {
            LangConfigItem item = new LangConfigItem();
            item.setLang(lang);
            item.setId(reader.readString());
            item.setValue(reader.readString());
            langConfigItems.add(item);
        }
        reader.endObject();
        return true;
    }


    /**
     * Streams one UTF-8 JSON file whose top level maps "version" to a string and maps language
     * codes to objects of id-to-text pairs, appending every item to langData. Returns false if
     * reading throws.
     */
    private boolean parseLangFile(File langFile, LangConfigData langData)
    {
        JSONReader reader = null;
        try
        {
            reader = new JSONReader(new InputStreamReader(new FileInputStream(langFile), "UTF-8"));
            // Top-level object: each key is read, and its value is then consumed by the matching
            // branch.
            reader.startObject();
            while (reader.hasNext())
            {
                String key = reader.readString();
                if ("version".equals(key))
                {
                    langData.setVersion(reader.readString());
                    Logger.i(TAG,"language version:" + langData.getVersion());
                }
                else if ("zh-CN".equalsIgnoreCase(key))
                {
                    // Matching ignores case, but the key is stored as written, so a key "ZH-CN"
                    // tags its items "ZH-CN".
                    parseLangObject(reader, key, langData.getLangConfigItems());
                }
                else if ("zh-TW".equalsIgnoreCase(key))
                {
                    parseLangObject(reader, key, langData.getLangConfigItems());
                }
                else if ("en-US".equalsIgnoreCase(key))
                {
                    parseLangObject(reader, key, langData.getLangConfigItems());
                }
            }
            reader.endObject();
        }
        catch (Exception e)
        {
            Logger.e(TAG,"parseLangFile error:" + e);
            return false;
        }
        finally
        {
            // Closes the reader, and the file stream under it, on both success and failure.
            CursorUtils.closeQuietly(reader);
        }
        return true;
    }
    
    /**
     * The collected result for one server config: its id, its version and every text item parsed
     * from its files, across all languages.
     */
    private class LangConfigData {
        String version = "";//表示语言的版本
        String id;
        List<LangConfigItem> langConfigItems = new ArrayList<>();

        public String getVersion() {
            return version;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public List<LangConfigItem> getLangConfigItems() {
            return langConfigItems;
        }
    }

    /**
     * Merges the items from all configs into one list and passes it to LanguageHelper in a single
     * call. Versions are saved per config id only when that call returns true, so a failed write
     * keeps the old versions and the next pull downloads again.
     */
    private void updateLangConfig(List<LangConfigData> newLang) {
        List<LangConfigItem> configItems = new ArrayList<>();
        for (LangConfigData data : newLang) {
            configItems.addAll(data.getLangConfigItems());
        }
        if (LanguageHelper.updateLanguageConfig(configItems)) {
            for (LangConfigData data : newLang) {
                UserPreHelper.saveLanguageConfigVersion(mContext, data.getId(), data.getVersion());
            }
        }
    }

}
