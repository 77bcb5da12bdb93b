/*
 * Produces default avatar images and keeps a lazily filled cache of fixed icon bitmaps. The avatar
 * methods choose one of three results: an administrator icon when isAdmin is set, a chat-room icon
 * when the jid contains "jeconference", or otherwise a round image showing the last two non-space
 * characters of the name. The nested DefaultBitmapFactory holds one static Bitmap per drawable
 * resource. Each is decoded from the given Context's resources on the first request and returned
 * as the same instance until its clear method nulls the field. Clear methods recycle the bitmap
 * only when SdkVersion.isBelowApi11() is true, and clearAll runs every clear method so that each
 * getter decodes afresh on its next call.
 */
package com.renlelia.gzb.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.syvitec.uisdk.R;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.SdkVersion;
import com.renlelia.gzb.view.TextDrawable;

/**
 * Holds only static methods and state, so callers use it without an instance; the avatar builders
 * reuse DefaultBitmapFactory and getDrawName.
 */
public  class DefaultResourceFactoryUtils {

    /**
     * Convenience overload that treats the contact as a non-administrator. The jid must still be
     * non-null, because the shared overload calls jid.contains on it.
     */
    public static Bitmap getDefaultAvaterBitmap(Context context, String jid,
            String name) {
        return getDefaultAvaterBitmap(context, false, jid, name);
    }

    /**
     * Returns a Bitmap rather than a Drawable. The admin and room branches hand back shared cached
     * instances from DefaultBitmapFactory, while the name branch builds a new bitmap on every
     * call.
     */
    public static Bitmap getDefaultAvaterBitmap(Context context, boolean isAdmin, String jid,
                                                String name){
        Bitmap bitmap = null;
        // The admin flag is checked before the jid, so an administrator whose jid contains
        // "jeconference" still gets the administrator icon.
        if (isAdmin){
            // getDefaultTenementIcon decodes the gzb_head_administrator resource, the same image
            // the drawable overload loads for administrators.
            bitmap = DefaultBitmapFactory.getDefaultTenementIcon(context);
        } else {
            // Only a plain substring test separates rooms from people. A null jid throws
            // NullPointerException here when isAdmin is false.
            if(jid.contains("jeconference")) {
                bitmap = DefaultBitmapFactory.getDefaultRoomBmp(context);
            } else {
                // The pixel size is half of 48dp, whereas the drawable variants use the full 48dp.
                // For example, if dpToPx returns 96, the value passed on is 48.
                int width = DensityUtils.dpToPx(context, 48.0F) / 2;
                int textColor = context.getResources().getColor(R.color.white_ffffff);
                int backgroundColor = context.getResources().getColor(R.color.green_6bd4b5);
                // The text comes from getDrawName, so a null or empty name yields an empty string
                // drawn on the green background.
                bitmap = BitmapUtils.createTextCircleAvatarBitmap(getDrawName(name), textColor, backgroundColor, width);
            }
        }
        return bitmap;
    }

    /**
     * 按名字生成的头像，管理员显示不同的图片
     */
    public static Drawable getDefaultAvaterDrawable(Context context, String name) {
        // Passes an empty jid, so the "jeconference" test is always false and the result is always
        // the name-based round image.
        return getDefaultAvaterDrawable(context, false, "", name);
    }

    /**
     * Non-admin overload; the jid still decides between the room icon and the name image.
     */
    public static Drawable getDefaultAvaterDrawable(Context context, String jid,
                                                    String name) {
        return getDefaultAvaterDrawable(context, false, jid, name);
    }

    /**
     * Drawable counterpart of getDefaultAvaterBitmap with the same branch order. The two image
     * branches load a new Drawable from resources on each call instead of using the bitmap cache.
     */
    public static Drawable getDefaultAvaterDrawable(Context context, boolean isAdmin, String jid,
                                                      String name) {
        Drawable drawable = null;
        if (isAdmin){
            // Uses the same resource as DefaultBitmapFactory.getDefaultTenementIcon, but as a
            // fresh Drawable, so clearing the bitmap cache does not affect it.
            drawable = context.getResources().getDrawable(R.drawable.gzb_head_administrator);
        } else {
            //群聊
            if(jid.contains("jeconference")) {
                // Uses the same resource as getDefaultRoomBmp, loaded independently of the cached
                // bitmap.
                drawable = context.getResources().getDrawable(R.drawable.gzb_icon_default_chatroom);
            } else {
                // The 48dp size is used for both width and height, giving a square that buildRound
                // draws as a circle. The font is a third of the side, so 96 pixels gives a
                // 32-pixel font.
                int width = DensityUtils.dpToPx(context, 48.0F);
                int backgroundColor = context.getResources().getColor(R.color.green_6bd4b5);
                // The builder collects text color, size and font inside beginConfig/endConfig,
                // then buildRound applies the text and background color to produce the drawable.
                drawable = TextDrawable.builder().beginConfig()
                        .textColor(Color.WHITE)
                        .width(width)
                        .height(width)
                        .fontSize(width / 3)
                        .endConfig()
                        .buildRound(getDrawName(name), backgroundColor);
            }
        }

        return drawable;
    }

    /**
     * Differs from the other drawable builders in two ways. It never checks for administrators or
     * rooms, and its background color comes from GzbAvatarUtils by position instead of the fixed
     * green, so list rows can vary in color.
     */
    public static Drawable getDefaultAvatarDrawable(Context context, String name, int position){
        int width = DensityUtils.dpToPx(context, 48.0F);
        int backgroundColor = GzbAvatarUtils.getNameAvatarBackGroundColor(context, position);
        return TextDrawable.builder().beginConfig()
                .textColor(Color.WHITE)
                .width(width)
                .height(width)
                .fontSize(width / 3)
                .endConfig()
                .buildRound(getDrawName(name), backgroundColor);
    }

    /**
     * 获取头像上显示的字
     */
    public static String getDrawName(String name) {
        // Returns at most two characters, or the empty string for null or empty input.
        String result = "";
        // TextUtils.isEmpty covers both null and "", so the replaceAll below never runs on null.
        if (TextUtils.isEmpty(name)) {
            result = "";
        } else {
            // replaceAll takes a regex, but a single space has no special meaning, so only
            // ordinary space characters are removed and other whitespace such as tabs stays.
            result = name.replaceAll(" ", "");
            // Names of one or two characters after space removal are kept whole. Longer ones keep
            // their last two characters, e.g. "Zhang San" becomes "ZhangSan", then "an".
            if (result.length() > 2) {
                // The start index is length minus 2, which is at least 1 inside this branch, so
                // substring cannot go out of range.
                result = result.substring(result.length() - 2, result.length());
            }
        }

        return result;
    }



    /**
     * 用于缓存图片，
     * 
     */
    public static class DefaultBitmapFactory {

        /**
         * 默认群聊图片 
         */
        private static Bitmap mDefaultRoomBmp;

        /**
         * Returns the shared cached instance, so a caller that recycles or draws into it changes
         * what every later caller receives until clearDefaultRoomBmp runs.
         */
        public static Bitmap getDefaultRoomBmp(Context context) {
            if (mDefaultRoomBmp == null) {
                // BitmapFactory.decodeResource returns null when the resource cannot be decoded.
                // In that case the field stays null and the next call tries again.
                mDefaultRoomBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_icon_default_chatroom);
            }
            return mDefaultRoomBmp;
        }

        /**
         * 删除默认群
         */
        public static void clearDefaultRoomBmp(Context context) {
            // Recycling happens only on API levels below 11. On newer levels the reference is
            // simply dropped and the bitmap is left for garbage collection, so a caller still
            // holding it keeps a usable object.
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultRoomBmp != null && !mDefaultRoomBmp.isRecycled()) {
                    mDefaultRoomBmp.recycle();
                }
            }
            // Nulling the field regardless of API level is what makes the next getDefaultRoomBmp
            // call decode a new bitmap.
            mDefaultRoomBmp = null;
        }

        /**
         * 网格中的默认群聊图片 
         */
        private static Bitmap mGridRoomBmp;

        /**
         * Decodes the same resource as getDefaultRoomBmp but into its own field. The grid and list
         * copies are separate objects, and clearing one leaves the other cached.
         */
        public static Bitmap getDefaultGridRoomBmp(Context context) {
            if (mGridRoomBmp == null) {
                mGridRoomBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_icon_default_chatroom);
            }
            return mGridRoomBmp;
        }

        /**
         * 删除网格中的默认群聊图片
         */
        public static void clearDefaultGridRoomBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mGridRoomBmp != null && !mGridRoomBmp.isRecycled()) {
                    mGridRoomBmp.recycle();
                }
            }
            mGridRoomBmp = null;
        }

        /**
         * 默认禁言图片 
         */
        private static Bitmap mNoSpeakBmp;

        /**
         * Lazily decodes gzb_conference_prohibit once and returns the cached instance afterwards.
         */
        public static Bitmap getDefaultNoSpeakBmp(Context context) {
            if (mNoSpeakBmp == null) {
                mNoSpeakBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_conference_prohibit);
            }
            return mNoSpeakBmp;
        }

        /**
         *  删除禁言默认图片
         */
        public static void clearDefaultNoSpeakBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mNoSpeakBmp != null && !mNoSpeakBmp.isRecycled()) {
                    mNoSpeakBmp.recycle();
                }
            }
            mNoSpeakBmp = null;
        }

        private static Bitmap mDialingBmp;

        /**
         * Cached conference dialing icon, following the same decode-once, share-afterwards rule as
         * the other getters.
         */
        public static Bitmap getDefaultDialingBmp(Context context) {
            if (mDialingBmp == null) {
                mDialingBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_conference_dialing);
            }
            return mDialingBmp;
        }

        /**
         * Like every clear method, calling it when nothing is cached only sets an already-null
         * field to null.
         */
        public static void clearDefaultDialingBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDialingBmp != null && !mDialingBmp.isRecycled()) {
                    mDialingBmp.recycle();
                }
            }
            mDialingBmp = null;
        }

        private static Bitmap mNormalBmp;

        /**
         * Cached conference icon from gzb_conference_normal.
         */
        public static Bitmap getDefaultNormalBmp(Context context) {
            if (mNormalBmp == null) {
                mNormalBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_conference_normal);
            }
            return mNormalBmp;
        }

        public static void clearDefaultNormalBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mNormalBmp != null && !mNormalBmp.isRecycled()) {
                    mNormalBmp.recycle();
                }
            }
            mNormalBmp = null;
        }

        private static Bitmap mHangUpBmp;

        /**
         * Cached conference hang-up icon from gzb_conference_hang_up.
         */
        public static Bitmap getDefaultHangUpBmp(Context context) {
            if (mHangUpBmp == null) {
                mHangUpBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_conference_hang_up);
            }
            return mHangUpBmp;
        }

        public static void clearDefaultHangUpBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mHangUpBmp != null && !mHangUpBmp.isRecycled()) {
                    mHangUpBmp.recycle();
                }
            }
            mHangUpBmp = null;
        }

        private static Bitmap mAddMemberBmp;

        /**
         * Add-member icon from gzb_icon_newmet_add_s; getDefaultAddMemberBmpBlack below uses a
         * different resource and field.
         */
        public static Bitmap getDefaultAddMemberBmp(Context context) {
            if (mAddMemberBmp == null) {
                mAddMemberBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_icon_newmet_add_s);
            }
            return mAddMemberBmp;
        }

        public static void clearDefaultAddMemberBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mAddMemberBmp != null && !mAddMemberBmp.isRecycled()) {
                    mAddMemberBmp.recycle();
                }
            }
            mAddMemberBmp = null;
        }

        private static Bitmap mAddMemberBmpBlack;

        /**
         * Second add-member variant from gzb_member_add02_n, cached independently of
         * mAddMemberBmp.
         */
        public static Bitmap getDefaultAddMemberBmpBlack(Context context) {
            if (mAddMemberBmpBlack == null) {
                mAddMemberBmpBlack = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_member_add02_n);
            }
            return mAddMemberBmpBlack;
        }

        public static void clearDefaultAddMemberBmpBlack(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mAddMemberBmpBlack != null && !mAddMemberBmpBlack.isRecycled()) {
                    mAddMemberBmpBlack.recycle();
                }
            }
            mAddMemberBmpBlack = null;
        }

        private static Bitmap mDelMemberBmp;

        /**
         * Delete-member icon from gzb_member_del02_n.
         */
        public static Bitmap getDefaultDelMemberBmp(Context context) {
            if (mDelMemberBmp == null) {
                mDelMemberBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_member_del02_n);
            }
            return mDelMemberBmp;
        }

        public static void clearDefaultDelMemberBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDelMemberBmp != null && !mDelMemberBmp.isRecycled()) {
                    mDelMemberBmp.recycle();
                }
            }
            mDelMemberBmp = null;
        }

        private static Bitmap mItemAddBmp;

        /**
         * Item-level add icon from gzb_member_add_p, separate from both add-member bitmaps above.
         */
        public static Bitmap getDefaultItemAddBmp(Context context) {
            if (mItemAddBmp == null) {
                mItemAddBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_member_add_p);
            }
            return mItemAddBmp;
        }

        public static void clearDefaultItemAddBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mItemAddBmp != null && !mItemAddBmp.isRecycled()) {
                    mItemAddBmp.recycle();
                }
            }
            mItemAddBmp = null;
        }

        private static Bitmap mItemDelBmp;

        /**
         * Item-level delete icon from gzb_member_del_p, separate from mDelMemberBmp.
         */
        public static Bitmap getDefaultItemDelBmp(Context context) {
            if (mItemDelBmp == null) {
                mItemDelBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_member_del_p);
            }
            return mItemDelBmp;
        }

        public static void clearDefaultItemDelBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mItemDelBmp != null && !mItemDelBmp.isRecycled()) {
                    mItemDelBmp.recycle();
                }
            }
            mItemDelBmp = null;
        }

        private static Bitmap mCallIncoming;

        /**
         * Cached call-record icon for incoming calls (gzb_call_in).
         */
        public static Bitmap getCallIncoming(Context context) {
            if (mCallIncoming == null) {
                mCallIncoming = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_call_in);
            }
            return mCallIncoming;
        }

        public static void clearCallIncoming(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mCallIncoming != null && !mCallIncoming.isRecycled()) {
                    mCallIncoming.recycle();
                }
            }
            mCallIncoming = null;
        }

        private static Bitmap mCallOutgoing;

        /**
         * Cached call-record icon for outgoing calls (gzb_call_out).
         */
        public static Bitmap getCallOutgoing(Context context) {
            if (mCallOutgoing == null) {
                mCallOutgoing = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_call_out);
            }
            return mCallOutgoing;
        }

        public static void clearCallOutgoing(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mCallOutgoing != null && !mCallOutgoing.isRecycled()) {
                    mCallOutgoing.recycle();
                }
            }
            mCallOutgoing = null;
        }

        private static Bitmap mCallMissed;

        /**
         * Cached call-record icon for missed calls (gzb_call_miss).
         */
        public static Bitmap getCallMissed(Context context) {
            if (mCallMissed == null) {
                mCallMissed = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_call_miss);
            }
            return mCallMissed;
        }

        public static void clearCallMissed(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mCallMissed != null && !mCallMissed.isRecycled()) {
                    mCallMissed.recycle();
                }
            }
            mCallMissed = null;
        }

        private static Bitmap mCallInGsm;

        /**
         * Decodes gzb_all_dialback into the field used for GSM calls.
         */
        public static Bitmap getCallInGsm(Context context) {
            if (mCallInGsm == null) {
                mCallInGsm = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_all_dialback);
            }
            return mCallInGsm;
        }

        public static void clearCallInGsm(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mCallInGsm != null && !mCallInGsm.isRecycled()) {
                    mCallInGsm.recycle();
                }
            }
            mCallInGsm = null;
        }

        private static Bitmap mCallInSip;

        /**
         * Decodes gzb_all_dialip into the field used for SIP calls.
         */
        public static Bitmap getCallInSip(Context context) {
            if (mCallInSip == null) {
                mCallInSip = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_all_dialip);
            }
            return mCallInSip;
        }

        public static void clearCallInSip(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mCallInSip != null && !mCallInSip.isRecycled()) {
                    mCallInSip.recycle();
                }
            }
            mCallInSip = null;
        }

        /**
         * 图片遮罩 
         */
        private static Bitmap mDefaultBmpMask;

        /**
         * Cached image mask from gzb_default_image_mask, kept separately from the default picture
         * below.
         */
        public static Bitmap getDefaultBmpMask(Context context) {
            if (mDefaultBmpMask == null) {
                mDefaultBmpMask = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_default_image_mask);
            }
            return mDefaultBmpMask;
        }

        public static void clearDefaultBmpMask(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultBmpMask != null && !mDefaultBmpMask.isRecycled()) {
                    mDefaultBmpMask.recycle();
                }
            }
            mDefaultBmpMask = null;
        }

        /**
         * 默认图片
         */
        private static Bitmap mDefaultPic;

        /**
         * Cached placeholder image from gzb_default_image.
         */
        public static Bitmap getDefaultPic(Context context) {
            if (mDefaultPic == null) {
                mDefaultPic = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_default_image);
            }
            return mDefaultPic;
        }

        public static void clearDefaultPic(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultPic != null && !mDefaultPic.isRecycled()) {
                    mDefaultPic.recycle();
                }
            }
            mDefaultPic = null;
        }

        /**
         * 默认个人图片
         */
        private static Bitmap mDefaultPersonal;

        /**
         * Cached default personal avatar from gzb_default_personal_avatar. It is separate from the
         * name-based avatars built in the outer class.
         */
        public static Bitmap getDefaultPersonal(Context context) {
            if (mDefaultPersonal == null) {
                mDefaultPersonal = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_default_personal_avatar);
            }
            return mDefaultPersonal;
        }

        public static void clearDefaultPersonal(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultPersonal != null && !mDefaultPersonal.isRecycled()) {
                    mDefaultPersonal.recycle();
                }
            }
            mDefaultPersonal = null;
        }

        /**
         * 订阅号默认图片
         */
        private static Bitmap mDefaultDYQX;

        /**
         * Cached subscription-account image decoded from gzb_head_notice.
         */
        public static Bitmap getDefaultDYQX(Context context) {
            if (mDefaultDYQX == null) {
                mDefaultDYQX = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_head_notice);
            }
            return mDefaultDYQX;
        }

        public static void clearDefaultDYQX(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultDYQX != null && !mDefaultDYQX.isRecycled()) {
                    mDefaultDYQX.recycle();
                }
            }
            mDefaultDYQX = null;
        }
        
        /**
         * 默认客服图片
         */
        private static Bitmap mDefaultAXin;

        /**
         * The customer-service bitmap is stored in mDefaultAXin, so clearDefaultAXin is the method
         * that releases it.
         */
        public static Bitmap getDefaultCustomerService(Context context){
            if (mDefaultAXin == null){
                mDefaultAXin = BitmapFactory.decodeResource(context.getResources(), 
                        R.drawable.gzb_ic_default_customer_service);
            }
            return mDefaultAXin;
        }

        public static void clearDefaultAXin(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultAXin != null && !mDefaultAXin.isRecycled()) {
                    mDefaultAXin.recycle();
                }
            }
            mDefaultAXin = null;
        }

        private static Bitmap mDefaultPubAccBmp = null;

        /**
         * Public-account icon from gzb_icon_announce. The field starts explicitly null, which is
         * the same as the other fields' default.
         */
        public static Bitmap getDefaultPubAccBmp(Context context){
            if(mDefaultPubAccBmp == null){
                mDefaultPubAccBmp = BitmapFactory.decodeResource(context.getResources(), 
                        R.drawable.gzb_icon_announce);
            }
            return mDefaultPubAccBmp;
        }
        
        public static void clearDefaultPubAccBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultPubAccBmp != null && !mDefaultPubAccBmp.isRecycled()) {
                    mDefaultPubAccBmp.recycle();
                }
            }
            mDefaultPubAccBmp = null;
        }

        /**
         * 默认v标签图标
         */
        private static Bitmap mDefaultVerify;

        /**
         * Cached verification badge from gzb_head_verify.
         */
        public static Bitmap getDefaultVerify(Context context) {
            if (mDefaultVerify == null) {
                mDefaultVerify = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_head_verify);
            }
            return mDefaultVerify;
        }

        public static void clearDefaultVerify(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultVerify != null && !mDefaultVerify.isRecycled()) {
                    mDefaultVerify.recycle();
                }
            }
            mDefaultVerify = null;
        }

        /**
         * 默认管理员头像图标
         */
        private static Bitmap mDefaultTenementIcon;

        /**
         * The administrator bitmap that getDefaultAvaterBitmap returns when isAdmin is true.
         * Clearing it makes the next admin avatar request decode it again.
         */
        public static Bitmap getDefaultTenementIcon(Context context) {
            if (mDefaultTenementIcon == null) {
                mDefaultTenementIcon = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_head_administrator);
            }
            return mDefaultTenementIcon;
        }

        public static void clearDefaultTenementIcon(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultTenementIcon != null && !mDefaultTenementIcon.isRecycled()) {
                    mDefaultTenementIcon.recycle();
                }
            }
            mDefaultTenementIcon = null;
        }

        private static Bitmap mDefaultConf;

        /**
         * Cached conference head image from gzb_head_conf.
         */
        public static Bitmap getDefaultConf(Context context){
            if(mDefaultConf == null){
            	mDefaultConf = BitmapFactory.decodeResource(context.getResources(), 
                        R.drawable.gzb_head_conf);
            }
            return mDefaultConf;
        }

        /**
         * Not cached: each call loads a new Drawable. It neither reads nor fills mDefaultConf, so
         * clearDefaultConf does not affect it.
         */
        public static Drawable getDefaultConfDrawable(Context context){
            return context.getResources().getDrawable(R.drawable.gzb_head_conf);
        }
        public static void clearDefaultConf(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultConf != null && !mDefaultConf.isRecycled()) {
                	mDefaultConf.recycle();
                }
            }
            mDefaultConf = null;
        }

        private static Bitmap mDefaultFriend;

        /**
         * Cached friend head image from gzb_head_friend.
         */
        public static Bitmap getDefaultFriend(Context context){
            if(mDefaultFriend == null){
            	mDefaultFriend = BitmapFactory.decodeResource(context.getResources(), 
                        R.drawable.gzb_head_friend);
            }
            return mDefaultFriend;
        }
        public static void clearDefaultFriend(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultFriend != null && !mDefaultFriend.isRecycled()) {
                	mDefaultFriend.recycle();
                }
            }
            mDefaultFriend = null;
        }
        
        /**
         * 透明背景
         */
        private static Bitmap mTransparentBmp;
        
        /**
         * Cached transparent bitmap from gzb_transparent_drawable, decoded once like the other
         * icons.
         */
        public static Bitmap getTransparentBmp(Context context) {
            if (mTransparentBmp == null) {
                mTransparentBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_transparent_drawable);
            }
            
            return mTransparentBmp;
        }
        
        public static void clearTransparentBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mTransparentBmp != null && !mTransparentBmp.isRecycled()) {
                    mTransparentBmp.recycle();
                }
            }
            mTransparentBmp = null;
        }

        /**
         * 默认应用中心图片
         */
        private static Bitmap mDefaultAppBmp;
        
        /**
         * Cached default app-center image from gzb_icon_default_app.
         */
        public static Bitmap getDefaultAppBmp(Context context) {
            if (mDefaultAppBmp == null) {
                mDefaultAppBmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_icon_default_app);
            }
            
            return mDefaultAppBmp;
        }
        
        public static void clearDefaultAppBmp(Context context) {
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultAppBmp != null && !mDefaultAppBmp.isRecycled()) {
                    mDefaultAppBmp.recycle();
                }
            }
            mDefaultAppBmp = null;
        }

        private static Bitmap mDefaultChatToBubble;
        private static Bitmap mDefaultChatFromBubble;

        /**
         * Outgoing chat bubble background from gzb_chatto_bg_p, cached separately from the
         * incoming bubble.
         */
        public static Bitmap getChatToBubbleBmp(Context context){
            if (mDefaultChatToBubble == null){
                mDefaultChatToBubble = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_chatto_bg_p);
            }
            return mDefaultChatToBubble;
        }

        /**
         * Incoming chat bubble background from gzb_chatfrom_bg_p.
         */
        public static Bitmap getChatFromBubbleBmp(Context context){
            if (mDefaultChatFromBubble == null){
                mDefaultChatFromBubble = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.gzb_chatfrom_bg_p);
            }
            return mDefaultChatFromBubble;
        }

        /**
         * Releases both bubble bitmaps in one call and, unlike the other clear methods, takes no
         * Context. Each bubble is checked on its own, so one can be cached while the other is
         * null.
         */
        public static void clearChatBubbleBmp(){
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultChatToBubble != null && !mDefaultChatToBubble.isRecycled()) {
                    mDefaultChatToBubble.recycle();
                }
            }
            mDefaultChatToBubble = null;

            // The API-level check is repeated so the second bubble gets the same recycle rule as
            // the first.
            if (SdkVersion.isBelowApi11()) {
                if (mDefaultChatFromBubble != null && !mDefaultChatFromBubble.isRecycled()) {
                    mDefaultChatFromBubble.recycle();
                }
            }
            mDefaultChatFromBubble = null;
        }
        /**
         * Calls each clear method in turn, covering all thirty cached fields including both chat
         * bubbles. Every getter then decodes a new bitmap on its next call. On API levels below
         * 11, bitmaps that callers still hold become recycled.
         */
        public static void clearAll(Context context) {
            clearDefaultRoomBmp(context);
            clearDefaultGridRoomBmp(context);
            clearDefaultNoSpeakBmp(context);
            clearDefaultDialingBmp(context);
            clearDefaultNormalBmp(context);
            clearDefaultHangUpBmp(context);
            clearDefaultAddMemberBmp(context);
            clearDefaultAddMemberBmpBlack(context);
            clearDefaultDelMemberBmp(context);
            clearDefaultItemAddBmp(context);
            clearDefaultItemDelBmp(context);
            clearCallIncoming(context);
            clearCallOutgoing(context);
            clearCallMissed(context);
            clearCallInGsm(context);
            clearCallInSip(context);
            clearDefaultBmpMask(context);
            clearDefaultPic(context);
            clearDefaultPersonal(context);
            clearDefaultDYQX(context);
            clearDefaultAXin(context);
            clearDefaultPubAccBmp(context);
            clearDefaultVerify(context);
            clearDefaultTenementIcon(context);
            clearDefaultConf(context);
            clearDefaultFriend(context);
            clearTransparentBmp(context);
            clearDefaultAppBmp(context);
            // Placed last because it needs no Context; the order of the clears does not matter,
            // since each touches only its own fields.
            clearChatBubbleBmp();
        }

    }
}
