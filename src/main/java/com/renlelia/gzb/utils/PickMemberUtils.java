/*
 * Builds Intents for the SDK's member-picker action, with one public factory per calling scenario.
 * Each factory computes a pickFrom bit mask from fixed base values, adding bits when the "top",
 * "friend" or "localContact" personal items in UIConfig are visible. It then chooses the tid
 * lists, count limits and an extra Bundle, and passes everything to the private openPickMember,
 * which writes them as extras. Several factories narrow the choice to given tenement ids by
 * excluding every other id the contact module reports. The Intents are only returned, so the
 * caller decides how to start them.
 */
package com.renlelia.gzb.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.syvitec.sdk.constant.SDKConstant;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;

import java.util.ArrayList;
import java.util.List;

public class PickMemberUtils {
    private static final String TAG = PickMemberUtils.class.getSimpleName();

    /**
     * Writes each argument under a fixed extra key. The two tid lists are added only when
     * non-empty and the Bundle only when non-null, so a receiver sees an absent key rather than an
     * empty value.
     */
    private static Intent openPickMember(String title, int pickFrom, int pickType, ArrayList<String> specificTids, ArrayList<String> excludeTids, int pickMaxCount, int pickMinCount,
                                         boolean supportDepart, boolean supportSelectAll, boolean supportTempNumber, boolean isCountAll, Bundle extraData) {
        Logger.i(TAG, "title: " + title + ", pickFrom: " + pickFrom + ", pickType: " + pickType +
                "\nspecificTids: " + specificTids + "\nexcludeTids: " + excludeTids + "\nmaxCnt: " + pickMaxCount + ", minCnt: " + pickMinCount +
                ", supportDepart: " + supportDepart + ", supportSelectAll: " + supportSelectAll + ", supportTempNumber: " + supportTempNumber + "\nbundle: " + extraData);
        Intent intent = new Intent(SDKConstant.ACTION_PICKMEMBER);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pick_title", title);
        intent.putExtra("pick_from", pickFrom);
        intent.putExtra("pick_type", pickType);
        if (!CollectionUtils.isEmpty(specificTids)) {
            intent.putStringArrayListExtra("specific_tid", specificTids);
        }
        if (!CollectionUtils.isEmpty(excludeTids)) {
            intent.putStringArrayListExtra("exclude_tid", excludeTids);
        }
        intent.putExtra("pick_max_count", pickMaxCount);
        intent.putExtra("pick_min_count", pickMinCount);
        intent.putExtra("support_depart", supportDepart);
        intent.putExtra("support_all", supportSelectAll);
        intent.putExtra("support_temp_number", supportTempNumber);
        intent.putExtra("count_all", isCountAll);
        if (extraData != null) {
            intent.putExtra("extra_data", extraData);
        }
        return intent;
    }

    /**
     * Picker for forwarding one message, using pickType 1 with no upper limit (Integer.MAX_VALUE)
     * and the message id in the Bundle under message_id.
     */
    public static Intent openPickMemberForwardMsg(Context context, String title, String messageId) {
        int pickFrom = 229;
        ContactExtraInfo.PersonalItem topItem = UIConfig.getInstance(context).getPersonalItem("top");
        // A missing config item counts as visible, so with no UIConfig entries both checks pass
        // and pickFrom ends as 237 | 2 = 239; with both items hidden it stays 229.
        boolean topVisible = topItem == null ? true : topItem.getVisible();
        if (topVisible) {
            // 237 is 229 with bit 8 added, the same bit openPickMemberForJs sets for a visible top
            // item.
            pickFrom = 237;
        }
        ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
        boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
        if (friendVisible) {
            pickFrom |= 2;
        }
        Bundle bundle = new Bundle();
        bundle.putString("message_id", messageId);
        return openPickMember(title, pickFrom, 1, null, null, Integer.MAX_VALUE,
                -1, false, false, false, false, bundle);
    }

    /**
     * A pickFrom of 0 is replaced by 37, plus 2 for a visible friend item and 8 for a visible top
     * item, which gives 47 when both are visible or unconfigured.
     */
    public static Intent openPickMemberForJs(Context context, String title, List<String> tids, int pickFrom, int pickType, int maxCount) {
        if (pickFrom == 0) {
            pickFrom = 37;
            ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
            boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
            if (friendVisible) {
                pickFrom |= 2;
            }
            ContactExtraInfo.PersonalItem topItem = UIConfig.getInstance(context).getPersonalItem("top");
            boolean topVisible = topItem == null ? true : topItem.getVisible();
            if (topVisible) {
                pickFrom |= 8;
            }
        }
        ArrayList<String> specificTids = new ArrayList<>();
        if (!CollectionUtils.isEmpty(tids)) {
            specificTids.addAll(tids);
        }
        // When tids is given, the exclusion list is every tenement id from the contact module
        // minus those in tids; tenements A, B, C with tids [B] exclude [A, C]. With null or empty
        // tids both lists stay empty and openPickMember omits them.
        ArrayList<String> excludeTids = new ArrayList<>();
        if (!CollectionUtils.isEmpty(tids)) {
            excludeTids.addAll(GzbIMClient.getInstance().contactModule().getTenementIds());
            excludeTids.removeAll(tids);
        }
        return openPickMember(title, pickFrom, pickType, specificTids, excludeTids, maxCount,
                -1, false, true, false, false, null);
    }

    /**
     * Same mask as the single-message overload (229 or 237, plus 2), but the Bundle carries the
     * whole id list under message_id_list.
     */
    public static Intent openPickMemberForwardMsg(Context context, String title, ArrayList<String> messageIds) {
        int pickFrom = 229;
        ContactExtraInfo.PersonalItem topItem = UIConfig.getInstance(context).getPersonalItem("top");
        boolean topVisible = topItem == null ? true : topItem.getVisible();
        if (topVisible) {
            pickFrom = 237;
        }
        ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
        boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
        if (friendVisible) {
            pickFrom |= 2;
        }
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("message_id_list", messageIds);
        return openPickMember(title, pickFrom, 1, null, null, Integer.MAX_VALUE,
                -1, false, false, false, false, bundle);
    }

    /**
     * Share picker with the same mask and limits as forwarding, but no Bundle.
     */
    public static Intent openPickMemberForShare(Context context, String title) {
        int pickFrom = 229;
        ContactExtraInfo.PersonalItem topItem = UIConfig.getInstance(context).getPersonalItem("top");
        boolean topVisible = topItem == null ? true : topItem.getVisible();
        if (topVisible) {
            pickFrom = 237;
        }
        ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
        boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
        if (friendVisible) {
            pickFrom |= 2;
        }
        return openPickMember(title, pickFrom, 1, null, null, Integer.MAX_VALUE,
                -1, false, false, false, false, null);
    }

    /**
     * Chat room creation uses pickType 2 with between 1 and 1000 members. Without a tid the mask
     * is 1, plus 2 for a visible friend item, plus 0x20, giving 35 or 33; with a tid it is just 1.
     */
    public static Intent openPickMemberCreateChatRoom(Context context, String title, String tid) {
        int pickFrom;
        if (TextUtils.isEmpty(tid)) {
            pickFrom = 1;
            ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
            boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
            if (friendVisible) {
                pickFrom |= 2;
            }
            pickFrom |= 0x20;
        } else {
            pickFrom = 1;
        }
        ArrayList<String> specificTids = new ArrayList<>();
        if (!TextUtils.isEmpty(tid)) {
            specificTids.add(tid);
        }
        ArrayList<String> excludeTids = new ArrayList<>();
        if (!TextUtils.isEmpty(tid)) {
            excludeTids.addAll(GzbIMClient.getInstance().contactModule().getTenementIds());
            // If tid is not among the contact module's ids, nothing is removed and every reported
            // id stays excluded.
            excludeTids.remove(tid);
        }
        return openPickMember(title, pickFrom, 2, specificTids, excludeTids, 1000,
                1, false, true, false, false, null);
    }

    /**
     * Without a tid the mask is 33 or 35, the same values openPickMemberCreateChatRoom reaches,
     * because 0x20 is already part of 33. The minimum count here is -1, and the room id goes in
     * the Bundle under chat_room_id.
     */
    public static Intent openPickMemberAddChatRoomMember(Context context, String title, String chatRoomId, String tid) {
        int pickFrom;
        if (TextUtils.isEmpty(tid)) {
            pickFrom = 33;
            ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
            boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
            if (friendVisible) {
                pickFrom = 35;
            }
        } else {
            pickFrom = 1;
        }
        ArrayList<String> specificTids = new ArrayList<>();
        if (!TextUtils.isEmpty(tid)) {
            specificTids.add(tid);
        }
        ArrayList<String> excludeTids = new ArrayList<>();
        if (!TextUtils.isEmpty(tid)) {
            excludeTids.addAll(GzbIMClient.getInstance().contactModule().getTenementIds());
            excludeTids.remove(tid);
        }
        Bundle bundle = new Bundle();
        bundle.putString("chat_room_id", chatRoomId);
        return openPickMember(title, pickFrom, 2, specificTids, excludeTids, 1000,
                -1, false, true, false, false, bundle);
    }

    /**
     * The base is 33, or 49 (33 | 16) when localContact is visible, plus 2 for friend, so 51 by
     * default. Only tid is excluded, and even a null tid yields a one-element list that gets
     * written. The org id travels under the Bundle key tid, and supportTempNumber is true.
     */
    public static Intent openPickMemberAddOrgMember(Context context, String title, String tid, String orgId) {
        int pickFrom = 33;
        ContactExtraInfo.PersonalItem localContactItem = UIConfig.getInstance(context).getPersonalItem("localContact");
        boolean localContactVisible = localContactItem == null ? true : localContactItem.getVisible();
        if (localContactVisible) {
            pickFrom = 49;
        }
        ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
        boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
        if (friendVisible) {
            pickFrom |= 2;
        }
        Bundle bundle = new Bundle();
        bundle.putString("tid", orgId);
        ArrayList<String> excludeTids = new ArrayList<>();
        excludeTids.add(tid);
        return openPickMember(title, pickFrom, 2, null, excludeTids, Integer.MAX_VALUE,
                -1, false, false, true, false, bundle);
    }

    /**
     * The base is 1, becoming 3 with a visible friend item, and gains 0x20 only when no tid is
     * given. 0x100 is always added, so the result is 289 or 291 without a tid and 257 with one.
     * The tid goes in the Bundle even when null or empty.
     */
    public static Intent openPickMemberFromWeb(Context context, String title, String tid, int pickType, int maxCount) {
        int pickFrom = 1;
        if (TextUtils.isEmpty(tid)) {
            ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
            boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
            if (friendVisible) {
                pickFrom = 3;
            }
            pickFrom |= 0x20;
        }
        pickFrom |= 0x100;
        Bundle bundle = new Bundle();
        bundle.putString("tid", tid);
        ArrayList<String> specificTids = new ArrayList<>();
        if (!TextUtils.isEmpty(tid)) {
            specificTids.add(tid);
        }
        ArrayList<String> excludeTids = new ArrayList<>();
        if (!TextUtils.isEmpty(tid)) {
            excludeTids.addAll(GzbIMClient.getInstance().contactModule().getTenementIds());
            excludeTids.remove(tid);
        }
        return openPickMember(title, pickFrom, pickType, specificTids, excludeTids, maxCount,
                -1, false, true, false, false, bundle);
    }

    /**
     * Needs no Context because it reads no UIConfig item. It uses mask 1 and pickType 2 with no
     * upper limit, and narrows to tid through the same exclusion list as the other factories.
     */
    public static Intent openPickMemberFromOrg(String title, String tid) {
        Bundle bundle = new Bundle();
        bundle.putString("tid", tid);
        ArrayList<String> specificTids = new ArrayList<>();
        if (!TextUtils.isEmpty(tid)) {
            specificTids.add(tid);
        }
        ArrayList<String> excludeTids = new ArrayList<>();
        if (!TextUtils.isEmpty(tid)) {
            excludeTids.addAll(GzbIMClient.getInstance().contactModule().getTenementIds());
            excludeTids.remove(tid);
        }
        return openPickMember(title, 1, 2, specificTids, excludeTids, Integer.MAX_VALUE,
                -1, false, true, false, false, bundle);
    }

    /**
     * Uses the same mask as openPickMemberAddOrgMember (33 or 49, plus 2). Limits come from
     * general config, defaulting to 120 and 3, and supportTempNumber and isCountAll are both true.
     */
    public static Intent openPickMemberForConf(Context context, String title) {
        int pickFrom = 33;
        ContactExtraInfo.PersonalItem localContactItem = UIConfig.getInstance(context).getPersonalItem("localContact");
        boolean localContactVisible = localContactItem == null ? true : localContactItem.getVisible();
        if (localContactVisible) {
            pickFrom = 49;
        }
        ContactExtraInfo.PersonalItem friendItem = UIConfig.getInstance(context).getPersonalItem("friend");
        boolean friendVisible = friendItem == null ? true : friendItem.getVisible();
        if (friendVisible) {
            pickFrom |= 2;
        }
        int pickMaxCount = SharePreHelper.getGeneralConfig(context, "conference.member.maxCount", 120);
        int pickMinCount = SharePreHelper.getGeneralConfig(context, "conference.member.minCount", 3);
        return openPickMember(title, pickFrom, 2, null, null, pickMaxCount,
                pickMinCount, false, false, true, true, null);
    }
}
