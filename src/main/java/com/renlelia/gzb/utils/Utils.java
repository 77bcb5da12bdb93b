/*
 * Static helpers used across the app: running a task on the main thread, checking a nickname and
 * returning a localized error (empty when the name is valid), turning a Base64-encoded JSON
 * command into an activity launch, pulling a four-digit number out of text, and checking whether a
 * package is installed or a class can be loaded. The class has no fields, and its methods do not
 * call one another, so each can be used alone.
 */
package com.renlelia.gzb.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.Base64Utils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.ChatActivity;
import com.renlelia.gzb.ui.activity.ChatSettingActivity;
import com.renlelia.gzb.ui.activity.MainActivity;
import com.renlelia.gzb.ui.activity.NameCardActivity;
import com.renlelia.gzb.ui.fragment.GzbMultiContactTreeLayoutFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /**
     * Runs the task now when called on the main thread, else posts it there, so an adapter's data
     * swap and its notify happen together on the thread that lays the list out.
     */
    public static void runOnMainThread(Runnable runnable) {
        // Looper.myLooper() returns null on a thread that has no looper, which also fails this
        // test, so calls from such threads are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            // Each call makes a new Handler, and the posted task runs after this method has
            // returned, not before.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * 判断要保存的昵称是否符合规则，返回值为要给用户的提示
     *
     * @param maxLen  昵称最大显示长度
     */
    public static String isUsernameEligibility(Context context, String newNickNme, int maxLen) {
        // An empty result means every check passed. Each failed check returns its own message at
        // once, so only the first problem found is reported.
        String error = "";
        // The name must have at least one character, because substring(0, 1) throws
        // StringIndexOutOfBoundsException on an empty string.
        String firstStr = newNickNme.substring(0, 1);
        // 判断第一个字符是否合法
        if (firstStr.equals("_")) {
            error = context.getResources().getString(R.string.str_name_err_start);
            return error;
        }
        // 判断第一个字符是否为空格
        if (firstStr.equals(" ")) {
            error = context.getResources().getString(R.string.str_start_with_emptychar);
            return error;
        }

        // 是否以数字、英文、汉字开头
        if (!firstStr.matches("[0-9]") && !firstStr.matches("[a-zA-Z]")
                && !firstStr.matches("[\\u4E00-\\u9FA5]")) {
            // The first character may only be a digit, an ASCII letter or a CJK ideograph in
            // U+4E00 to U+9FA5. Parentheses are accepted later in the name but not here.
            error = context.getResources().getString(R.string.str_name_contain_err_char);
            return error;
        }

        // 重命名名称是否合法
        int len = 1;
        // Later characters may also be '(', ')', '_' or a space. Every accepted character adds one
        // to len, so len ends equal to the length in chars; for example, "Ab_1(2)" gives 7. Any
        // other character, such as '-', returns the error at once.
        for (int i = 1; i < newNickNme.length(); i++) {
            String str = newNickNme.substring(i, i + 1);
            if (str.equals("(") || str.equals(")") || str.equals("_") || str.equals(" ")) {
                len++;
            } else if (str.matches("[0-9]")) {
                len++;
            } else if (str.matches("[a-zA-Z]")) {
                len++;
            } else if (str.matches("[\\u4E00-\\u9FA5]")) {
                len++;
            } else {
                error = context.getResources().getString(R.string.str_name_contain_err_char);
                return error;
            }

        }

        // 重命名长度是否超过限制
        if (len > maxLen) {
            // The limit is inserted into the message as text. With maxLen 10, an 11-character name
            // fails here and a 10-character name passes.
            error = String.format(context.getResources().getString(R.string.str_name_too_long), String.valueOf(maxLen));
            return error;
        }

        return error;
    }

    /**
     * 处理融合SDK 与UC通信的command命令
     */
    public static void dealWithIPCCommand(Activity activity, String command) {
        // A JSONException from any missing key ("command", "data", "id", "type" or "number") ends
        // the method here with a stack trace, and no activity is started.
        try {
            // The command arrives as Base64 text that must decode to a JSON object. Its "command"
            // field selects the action, and an unrecognised value starts nothing.
            String base64Command = Base64Utils.decodeBase64(command);
            JSONObject jsonObject = new JSONObject(base64Command);
            String type = jsonObject.getString("command");
            Logger.e("Utils", "IPC command: " + type);

            if (!TextUtils.isEmpty(type)) {
                if (type.equals("main")) {  // 返回到主界面
                    Intent intent = new Intent(activity, MainActivity.class);
                    activity.startActivity(intent);
                }
                // 打开与某个对象的聊天会话界面,如果该会话不存在则创建
                else if (type.equals("openSession")) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    if (dataObj != null) {
                        String id = dataObj.getString("id");
                        String sessionType = dataObj.getString("type");
                        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(sessionType)) {
                            // gzbId stays null for any type other than "user" or "chatroom", and
                            // such commands are ignored below.
                            GzbId gzbId = null;
                            // Only "user" and "chatroom" map to a GzbId; the id's own conversation
                            // type is then passed to the SDK.
                            if (sessionType.equals("user")) {
                                gzbId = new GzbId(id, GzbIdType.PRIVATE);
                            } else if (sessionType.equals("chatroom")) {
                                gzbId = new GzbId(id, GzbIdType.CHATROOM);
                            }
                            if (gzbId == null) {
                                return;
                            }

                            // The conversation comes from the SDK's conversation module for this
                            // id, and ChatActivity receives it with "new_chat" set to true.
                            Intent chatIntent = IntentUtils.openChat(activity, ChatActivity.class,
                                    GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(gzbId, gzbId.getGzbConversationType()));
                            chatIntent.putExtra("new_chat", true);
                            activity.startActivity(chatIntent);
                        }
                    }
                }
                // 查看与某个对象的会话基本信息,如果该会话不存在则创建
                else if (type.equals("openSessionInfo")) {
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    if (dataObj != null) {
                        String id = dataObj.getString("id");
                        String sessionType = dataObj.getString("type");
                        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(sessionType)) {
                            // A user opens their name card by id. A chatroom opens chat settings
                            // with its conversation, its id and the new_chat flag. Any other type
                            // does nothing.
                            if (sessionType.equals("user")) {
                                Intent surveyIntent = IntentUtils.openVCard(activity, NameCardActivity.class, id);
                                activity.startActivity(surveyIntent);
                            } else if (sessionType.equals("chatroom")) {
                                GzbId gzbId = new GzbId(id, GzbIdType.CHATROOM);
                                Conversation conversation = GzbIMClient.getInstance().conversationModule().getOrCreateConversationBy(gzbId, GzbConversationType.CHATROOM);
                                Intent chatSetting = new Intent(activity, ChatSettingActivity.class);
                                chatSetting.putExtra("chat_with_id", gzbId.getId());
                                chatSetting.putExtra("conversation", conversation);
                                chatSetting.putExtra("new_chat", true);
                                activity.startActivity(chatSetting);
                            }
                        }
                    }
                }
                // 拨打电话
                else if (type.equals("makeCall")) {
                    String phoneNumber = "";
                    JSONObject dataObj = jsonObject.getJSONObject("data");
                    if (dataObj != null) {
                        phoneNumber = dataObj.getString("number");
                    }

                    // MainActivity learns which fragment to show from the "MainActivityFragment"
                    // extra, and the phone fragment receives the number under "number".
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("MainActivityFragment", "PhoneFragment");
                    intent.putExtra("number", phoneNumber);
                    activity.startActivity(intent);
                }
                // 打开通讯录界面
                else if (type.equals("openContactView")) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    // The extra's value is the fragment class's simple name, so renaming that
                    // class changes the value MainActivity receives.
                    intent.putExtra("MainActivityFragment", GzbMultiContactTreeLayoutFragment.class.getSimpleName());
                    activity.startActivity(intent);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 从一段字符串中提取第一个4位数字，没有则返回空串
     */
    public static String spliteNumberFromString(String msg) {
        // Each match is a maximal run of digits, so a longer run is skipped rather than cut. For
        // "pin 12345 code 6789", 12345 is passed over and "6789" is returned.
        Matcher m = Pattern.compile("\\d+").matcher(msg);
        String split = "";
        while (m.find()) {
            split = m.group();
            if (split.length() == 4)
                return split;
        }
        // Reached when no run has exactly four digits, including when the input is empty or has no
        // digits.
        return "";
    }


    /**
     * 判断安装包是否存在
     *
     * @param packageName  包名
     */
    public static boolean isPackageExist(Context context, String packageName) {
        PackageInfo packageInfo;

        try {
            // flags取0代表取默认的信息
            // PackageManager.GET_ACTIVITIES 取Activity信息
            // PackageManager.GET_SERVICES取Service信息
            packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                return false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed throws NameNotFoundException, which is the normal
            // path to false.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 判断包中某个类是否存在
     */
    public static boolean isClassExist(String className) {
        try {
            // Class.forName also initializes the class and runs its static initializers. Only
            // ClassNotFoundException becomes false; an error thrown by an initializer reaches the
            // caller.
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
