package com.syvitec.sdk.localcontact;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.dba.friends.FriendHelper;
import com.syvitec.sdk.dba.localcontact.LocalContactHelper;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.smack.ext.localcontacts.packet.LocalContactsSyncIQ;
import com.syvitec.sdk.smack.ext.offlinefile.packet.ApplyFileUpload;
import com.syvitec.sdk.smack.ext.utils.packet.GetUsersWithAuthKeyIQ;
import com.syvitec.sdk.utils.TgzUtil;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.DigestUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;
import org.jxmpp.util.XmppStringUtils;

/**
 * 本地联系人模块
 */

public class GzbLocalContactModule {

    private static final String TAG = "GzbLocalContactModule";

    private Context mContext;
    private IMLib imLib;

    public GzbLocalContactModule(Context context) {
        this.mContext = context;
    }

    public void onBind(IMLib imLib) {
        this.imLib = imLib;

        LocalContactsHandler handler = new LocalContactsHandler(mContext);
        GzbIMClient.getInstance().addSyncPacketListener(handler, handler);
    }

    /**
     * 查询本地联系人是否注册
     * @param numList 联系人电话号码
     * @param callback 回调
     */
    public void getUsersWithAuthKey(List<String> numList, final IResult<Void, GzbErrorCode> callback) {
        GetUsersWithAuthKeyIQ iq = new GetUsersWithAuthKeyIQ();
        iq.setPhoneNums(numList);

        GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                GetUsersWithAuthKeyIQ iq = (GetUsersWithAuthKeyIQ) stanza;

                // The callback fires before the local rows are updated, so a caller reading the
                // database at once may still see old values.
                if (callback != null) {
                    callback.onSuccess(null);
                }

                List<LocalContact> list = iq.getLocalContacts();
                // Each returned number updates its own row; numbers without a JID get only their
                // registered flag, and their relationship is left unchanged.
                for (LocalContact contact : list) {
                    LocalContactHelper.updateRegistered(mContext, contact.getPhoneNum(), contact.isRegistered() ? 1 : 0);

                    if (!TextUtils.isEmpty(contact.getJid())) {
                        // update jid
                        String jid = XmppStringUtils.completeJidFrom(contact.getJid(), GzbIMClient.getInstance().getDomain());
                        LocalContactHelper.updateJidWithPhoneNum(mContext, contact.getPhoneNum(), jid);

                        // update relationship
                        boolean isFriend = FriendHelper.isFriendExist(contact.getJid());
                        LocalContactHelper.updateRelationShipWithPhoneNum(mContext, contact.getPhoneNum(),
                                isFriend ? LocalContact.REGISTERED_ISFRIEND : LocalContact.REGISTERED_NOTFRIEND);
                    }
                }
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    // The shared error constant gets its description overwritten on every failure.
                    GzbErrorCode err = GzbErrorCode.ERROR_REQUEST_FAILED;
                    err.setDescription(e.getMessage());
                    callback.onError(err);
                }
            }
        });

    }

    /**
     * contacts版本号不相同，就把本地联系人保存到本地数据库
     */
    public void loadContactWhileChange() {
        boolean bResult;
        try {
            //读取联系人的版本号
            String preVersion = UserPreHelper.getSysContactVersion(mContext);
            String version = LocalContactHelper.getSystemContactVersion(mContext);
            // The stored version is compared first so the import runs only when the system
            // contacts changed; a null stored version would throw here.
            boolean ret = preVersion.equals(version);
            Logger.d(TAG, "preVersion equals version: " + ret);
            if (!ret) {
                // The new version is saved only after a successful import, so a failed import is
                // retried on the next call.
                bResult = saveContactsToDB();
                if (bResult) {
                    //更新联系人版本号
                    UserPreHelper.saveSysContactVersion(mContext, version);
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            Logger.e(TAG, "loadContactWhileChange " + e);
        }
    }

    /**
     * 获取本地联系人压缩文件
     */
    public File getCompressedContactsFile() {
        // The JSON directory exists only while it is being compressed; it is deleted right after,
        // and only the archive is returned.
        List<LocalContact> contacts = getLocalContacts();
        File jsonDirFile = writeContactsToJsonFiles(contacts);
        File compressedFile = compressFiles(jsonDirFile);
        FileSizeUtils.deleteDirectory(jsonDirFile);
        jsonDirFile.delete();
        return compressedFile;
    }

    /**
     * Writes one local_contacts.json into a new directory named by the current second, e.g.
     * 20240131_093005, and returns that directory.
     */
    private File writeContactsToJsonFiles(List<LocalContact> contacts) {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
        File tmpDir = new File(PATHConstant.TEMP_FILES_PATH, formatter.format(date));
        try {
            // Returns null if the directory or file cannot be created, e.g. when a directory for
            // the same second already exists.
            if(tmpDir.mkdirs()) {
                File jsonFile = new File(tmpDir, "local_contacts.json");
                if(jsonFile.createNewFile()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("version", "");
                    // totalItems always equals the number of entries in items.
                    jsonObject.put("totalItems", Integer.valueOf(contacts.size()));
                    JSONArray jsonArray = new JSONArray();
                    for(LocalContact contact : contacts) {
                        JSONObject contactObj = new JSONObject();
                        contactObj.put("n", contact.getName());
                        contactObj.put("spy", contact.getShortPinYin());
                        contactObj.put("fpy", contact.getPinYin());
                        String phoneNum = contact.getPhoneNum();
                        try {
                            // Drops every character that is not a digit, '#', '+' or '*', so "+86
                            // 138-0000" becomes "+861380000".
                            String regEx_special = "[^[0-9\\#\\+\\*]]*";
                            phoneNum = Pattern.compile(regEx_special).matcher(phoneNum).replaceAll("").trim();
                        } catch (Exception e) {
                        }
                        JSONArray nums = new JSONArray();
                        // Each contact carries exactly one number, in a list under "nums".
                        nums.add(phoneNum);
                        contactObj.put("nums", nums);
                        jsonArray.add(contactObj);
                    }
                    jsonObject.put("items", jsonArray);
                    String jsonStr = jsonObject.toJSONString();

                    BufferedWriter bw = new BufferedWriter(new FileWriter(jsonFile));
                    bw.write(jsonStr);
                    bw.flush();
                    bw.close();
                } else {
                    tmpDir = null;
                }
            } else {
                tmpDir = null;
            }
            return tmpDir;
        } catch (Exception e) {
            Logger.e(TAG, "CAN NOT write contacts to file." + e);
            return null;
        }
    }

    /**
     * The archive is placed next to the directory as <name>.tar.gz; null is returned if tarring
     * fails.
     */
    private File compressFiles(File jsonDir) {
        File fileCompressTarget = new File(jsonDir.getParentFile(), jsonDir.getName() + ".tar.gz");

        if(TgzUtil.tarFile(jsonDir, fileCompressTarget) == null) {
            fileCompressTarget = null;
        } else {
            Logger.i(TAG, "compress json dir to:" + fileCompressTarget.getAbsolutePath());
        }

        return fileCompressTarget;
    }

    /**
     * 申请上传文件
     * @param file 文件
     * @param callback 回调
     */
    public void applyFileUpload(File file, final IResult<ApplyFileUpload, GzbErrorCode> callback) {
        ApplyFileUpload authFile = new ApplyFileUpload();
        authFile.setFileType(ApplyFileUpload.FileType.TEMP);
        authFile.setFilename(file.getName());
        authFile.setFilesize(file.length());
        // The digest is SHA-256 over the file at its absolute path, sent with its name and size.
        authFile.setDigest(DigestUtils.computeCombinedHash(file.getAbsolutePath(), "SHA-256"));

        GzbIMClient.getInstance().sendStanza(authFile, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                // The callback is called only for a result IQ of type ApplyFileUpload; any other
                // reply leaves it uncalled.
                if (((IQ) stanza).getType() == IQ.Type.result) {
                    if (stanza instanceof ApplyFileUpload) {
                        final ApplyFileUpload fileUpload = (ApplyFileUpload)stanza;

                        fileUpload.getFileid();
                        fileUpload.getUploadUrl();
                        callback.onSuccess(fileUpload);
                    }
                }
            }


            @Override
            public void onFailure(PacketException e) {
                Logger.e(TAG, "CAN NOT ApplyFileUpload " + e);
                if (callback != null) {
                    GzbErrorCode err = GzbErrorCode.ERROR_REQUEST_FAILED;
                    err.setDescription(e.getMessage());
                    callback.onError(err);
                }
            }
        });
    }

    /**
     * 提交上传结果
     * @param url 下载地址
     * @param callback 回调
     */
    public void notifySyncContacts(String url, String fileName, String operatorFrom, String operatorJid,
                                   final IResult<String, GzbErrorCode> callback) {
        LocalContactsSyncIQ p = new LocalContactsSyncIQ();
        p.setDownloadURL(url);
        // The stanza id is set to the file name.
        p.setId(fileName);
        p.setOperatorFrom(operatorFrom);
        p.setOperatorJid(operatorJid);
        // Sent as a set IQ carrying the download URL and the operator who asked for the sync.
        p.setType(IQ.Type.set);

        GzbIMClient.getInstance().sendStanza(p, new IRequestListener() {
            @Override
            public void onSuccess(Stanza stanza) {
                callback.onSuccess("");
            }

            @Override
            public void onFailure(PacketException e) {
                if (callback != null) {
                    GzbErrorCode err = GzbErrorCode.ERROR_REQUEST_FAILED;
                    err.setDescription(e.getMessage());
                    callback.onError(err);
                }
            }
        });
    }

    public List<String> getLocalContactPhoneNums() {
        return LocalContactHelper.getLocalContactPhoneNumsFromDB();
    }

    public List<LocalContact> getLocalContacts() {
        return LocalContactHelper.getLocalContactsFromDB();
    }

    public boolean saveContactsToDB() {
        return LocalContactHelper.saveContactsToDB(mContext);
    }

    public String getLocalContactNumByJid(String jid) {
        return LocalContactHelper.getLocalContactNumByJid(jid);
    }

    public String getLocalContactNameByJid(String jid) {
        return LocalContactHelper.getLocalContactNameByJid(jid);
    }

    public String getLocalContactNameByNum(String num) {
        return LocalContactHelper.getLocalContactNameByNum(num);
    }

    /**
     * 通过名称搜索本地联系人
     * @param name 名称
     * @param maxCount 最大搜索个数
     * @return 联系人列表
     */
    public List<LocalContact> searchLocalContactByName(String name, int maxCount) {
        return LocalContactHelper.searchLocalContactByName(name, maxCount);
    }

    /**
     * 通过全拼或简拼搜索本地联系人
     * @param pinyin 拼音
     * @param maxCount 最大搜索个数
     * @return 联系人列表
     */
    public List<LocalContact> searchLocalContactByPinyin(String pinyin, int maxCount) {
        return LocalContactHelper.searchLocalContactByPinyin(pinyin, maxCount);
    }

    /**
     * 通过号码搜索本地联系人
     * @param phoneNum 电话号码
     * @param maxCount 最大搜索个数
     * @return 联系人列表
     */
    public List<LocalContact> searchLocalContactByPhone(String phoneNum, int maxCount) {
        return LocalContactHelper.searchLocalContactByPhone(phoneNum, maxCount);
    }

    /**
     * 通过T9键盘搜索本地联系人
     * @param num 数字字符串
     * @param maxCount 最大搜索个数
     * @return 联系人列表
     */
    public List<LocalContact> searchLocalContactByT9Key(String num, int maxCount) {
        return LocalContactHelper.searchLocalContactByT9Key(num, maxCount);
    }

    /**
     * 插入联系人的手机号到本地通讯录
     */
    public void insertNumToLoaclContact(Context context, String mobileNumber, String displayName) {
        LocalContactHelper.insertNumToLocalContact(context, mobileNumber, displayName);
    }
    /**
     * 将预置号码保存到手机通讯录中
     *
     * @param name        联系人名称
     * @param phoneNumber 联系人手机号
     * @return true-成功，false-失败
     */
    public boolean insertPresetNumberToLocalContact(Context context,String name, String phoneNumber) {
        return LocalContactHelper.insertPresetNumberToLocalContact(context,name, phoneNumber);
    }

    public void cleanAllLocalContact() {
        Logger.i(TAG, "cleanAllLocalContact");
        LocalContactHelper.cleanAllLocalContact();
    }
}
