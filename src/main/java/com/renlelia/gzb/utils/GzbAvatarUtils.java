/*
 * Builds the avatars shown for people and other entries. Letter avatars are round TextDrawables
 * that show the last two characters of a name. Their colors come from the GzbUISdk avatar provider
 * when it returns a non-zero color resource, and from built-in resource colors otherwise. Default
 * circle icons are loaded directly from drawable resources, and image models are handed to
 * GlideImageLoader together with a placeholder. The provider is read once, at class load, and
 * shared by every method.
 */
package com.renlelia.gzb.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;

import com.syvitec.uisdk.R;
import com.syvitec.utils.DensityUtils;
import com.renlelia.gzb.GzbUISdk;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.view.TextDrawable;

/**
 * Utils for avatar set.
 */

public class GzbAvatarUtils {

    private static GzbUISdk.GzbAvatarProvider mGzbAvatarProvider;

    static {
        // Read once at class load; it may be null, and every use checks for that.
        mGzbAvatarProvider = GzbUISdk.getInstance().getAvatarProvider();
    }

    public static Drawable getNameAvatarDrawable(Context context, String name) {
        Resources res = context.getResources();

        int defaultBackgroundColor = res.getColor(R.color.green_6bd4b5);
        int defaultNameTextColor = Color.WHITE;

        // A color resource id of 0 means the provider gives no color, so the green resource color
        // and Color.WHITE are used instead.
        int backgroundColor = mGzbAvatarProvider != null && mGzbAvatarProvider.getBackgroundColorRes() != 0 ?
                res.getColor(mGzbAvatarProvider.getBackgroundColorRes()) : defaultBackgroundColor;
        int nameTextColor = mGzbAvatarProvider != null && mGzbAvatarProvider.getNameTextColorRes() != 0 ?
                res.getColor(mGzbAvatarProvider.getNameTextColorRes()) : defaultNameTextColor;

        return getNameAvatarDrawable(context, name, backgroundColor, nameTextColor);
    }

    public static Drawable getNameAvatarDrawable(Context context, String name, String jid) {
        Resources res = context.getResources();

        // Starts from the jid-based color, but a non-zero global background resource from the
        // provider then overrides it, so the jid mapping only shows when that global resource is
        // 0.
        int backgroundColor = getNameAvatarBackGroundColor(context, jid);
        int defaultNameTextColor = Color.WHITE;

        int nameTextColor = mGzbAvatarProvider != null && mGzbAvatarProvider.getNameTextColorRes() != 0 ?
                res.getColor(mGzbAvatarProvider.getNameTextColorRes()) : defaultNameTextColor;
        backgroundColor = mGzbAvatarProvider != null && mGzbAvatarProvider.getBackgroundColorRes() != 0 ?
                res.getColor(mGzbAvatarProvider.getBackgroundColorRes()) : backgroundColor;

        return getNameAvatarDrawable(context, name, backgroundColor, nameTextColor);
    }

    public static int getNameAvatarTextColor(Context context) {
        // The default here comes from the white color resource, whereas the drawable builders use
        // Color.WHITE.
        int nameTextColor = context.getResources().getColor(R.color.white_ffffff);
        return mGzbAvatarProvider != null && mGzbAvatarProvider.getNameTextColorRes() != 0 ?
                context.getResources().getColor(mGzbAvatarProvider.getNameTextColorRes()) : nameTextColor;
    }

    public static int getNameAvatarBackGroundColor(Context context, String jid) {
        int defaultBackgroundColor = context.getResources().getColor(R.color.green_6bd4b5);

        int backgroundColor;
        // The provider's per-jid color wins when it is non-zero. Otherwise jid "1" maps to the
        // blue resource, "2" to the yellow resource, and anything else, including null or empty,
        // stays green.
        if (mGzbAvatarProvider != null && mGzbAvatarProvider.getBackgroundColorRes(jid) != 0) {
            backgroundColor = context.getResources().getColor(mGzbAvatarProvider.getBackgroundColorRes(jid));
        } else {
            backgroundColor = defaultBackgroundColor;
            if (!TextUtils.isEmpty(jid)) {
                if ("1".equals(jid)) {
                    backgroundColor = context.getResources().getColor(R.color.blue_5e97f6);
                } else if ("2".equals(jid)) {
                    backgroundColor = context.getResources().getColor(R.color.yellow_fe8f6d);
                }
            }
        }
        return backgroundColor;
    }

    public static int getNameAvatarBackGroundColor(Context context, int appid) {
        int defaultBackgroundColor = context.getResources().getColor(R.color.green_6bd4b5);

        int backgroundColor;
        // Same mapping as the jid overload, keyed by an int: 1 gives blue, 2 gives yellow, and
        // other values give green.
        if (mGzbAvatarProvider != null && mGzbAvatarProvider.getBackgroundColorRes(appid) != 0) {
            backgroundColor = context.getResources().getColor(mGzbAvatarProvider.getBackgroundColorRes(appid));
        } else {
            backgroundColor = defaultBackgroundColor;
            // A missing color resource throws NotFoundException, which is caught, so the green
            // default already assigned is returned.
            try {
                if (appid == Integer.parseInt("1")) {
                    backgroundColor = context.getResources().getColor(R.color.blue_5e97f6);
                } else if (appid == Integer.parseInt("2")) {
                    backgroundColor = context.getResources().getColor(R.color.yellow_fe8f6d);
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
        return backgroundColor;
    }

    public static Drawable getNameAvatarDrawable(Context context,
                                                 String name,
                                                 @ColorInt int backColor,
                                                 @ColorInt int nameTextColor) {
        Resources res = context.getResources();
        // The side of the square in pixels. The font is a third of it, so a 144 px side gives 48
        // px text; integer division means 145 also gives 48.
        int size = DensityUtils.dpToPx(context, res.getDimensionPixelOffset(R.dimen.dim_48_dp));

        // buildRound draws the short name returned by getDrawName on a round background in
        // backColor.
        return TextDrawable.newBuilder().beginConfig()
                .textColor(nameTextColor)
                .width(size)
                .height(size)
                .fontSize(size / 3)
                .endConfig()
                .buildRound(getDrawName(name), backColor);
    }

    /**
     * Example: "Zhang San" becomes "ZhangSan" and keeps its last two characters, "an", and "王小明"
     * gives "小明". Names of one or two characters are returned whole, and null or empty gives "".
     */
    public static String getDrawName(String name) {
        String drawName = "";

        if (TextUtils.isEmpty(name)) {
            return drawName;
        }

        // replaceAll removes every space, including inner ones, and trim then strips any other
        // whitespace at the ends.
        drawName = name.replaceAll(" ", "").trim();
        if (drawName.length() > 2) {
            drawName = drawName.substring(drawName.length() - 2, drawName.length());
        }

        return drawName;
    }

    public static Drawable getDefaultCustomerServiceDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.gzb_icon_default_customer_services);
    }

    private static Bitmap createInscribedCircleBitmap(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int smallSize = Math.min(width, height);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap circleBmp = Bitmap.createBitmap(width, height, source.getConfig());
        Canvas canvas = new Canvas(circleBmp);
        canvas.drawCircle(width / 2f, height / 2f, smallSize / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, 0, 0, paint);
        circleBmp.setDensity(source.getDensity());

        return circleBmp;
    }

    private static final SparseArray<Drawable> sDefaultAvaterCache = new SparseArray<>(7);

    /**
     * Loads the drawable from resources on every call; nothing is cached by this method.
     */
    private static synchronized Drawable getDefaultCircleDrawable(Context ctx, @DrawableRes int id) {
        return ctx.getResources().getDrawable(id);
    }

    private static synchronized Drawable getDefaultCircleDrawable(Resources resources, @DrawableRes int id) {
        return resources.getDrawable(id);
    }

    public static Drawable getDefaultUserCircleDrawable(Context ctx) {
        return getDefaultCircleDrawable(ctx, R.drawable.gzb_icon_default_circle_user);
    }

    /**
     * Overload for callers that hold only a Resources object.
     */
    public static Drawable getDefaultUserCircleDrawable(Resources resources) {
        return getDefaultCircleDrawable(resources, R.drawable.gzb_icon_default_circle_user);
    }

    public static Drawable getDefaultChatRoomCircleDrawable(Context ctx) {
        return getDefaultCircleDrawable(ctx, R.drawable.gzb_icon_default_circle_chatroom);
    }

    public static Drawable getDefaultTenementCircleDrawable(Context ctx) {
        return getDefaultCircleDrawable(ctx, R.drawable.gzb_icon_default_circle_tenement);
    }

    public static Drawable getDefaultWebAppCircleDrawable(Context ctx) {
        return getDefaultCircleDrawable(ctx, R.drawable.gzb_icon_default_circle_web_app);
    }

    public static Drawable getDefaultPublicAccountCircleDrawable(Context ctx) {
        return getDefaultCircleDrawable(ctx, R.drawable.gzb_icon_default_circle_public_account);
    }

    /**
     * Uses the same verify-message icon as getDefaultVerifyMessageCircleDrawable.
     */
    public static Drawable getDefaultFriendApplyMsgCircleDrawable(Context ctx) {
        return getDefaultCircleDrawable(ctx, R.drawable.gzb_icon_default_circle_verify_msg);
    }

    public static Drawable getDefaultSystemMessageCircleDrawable(Context ctx) {
        return getDefaultCircleDrawable(ctx, R.drawable.gzb_icon_default_circle_system_msg);
    }

    public static Drawable getDefaultVerifyMessageCircleDrawable(Context ctx) {
        return getDefaultCircleDrawable(ctx, R.drawable.gzb_icon_default_circle_verify_msg);
    }

    /**
     * Both circle setters call GlideImageLoader.loadCircleImage, while the chat room and
     * conference setters call loadImage; the placeholder and model string are passed through
     * unchanged.
     */
    public static void setCircleAvatar(Context context, ImageView imageView, Drawable placeHolder, String modelImage) {
        GlideImageLoader.loadCircleImage(context, imageView, placeHolder, modelImage);
    }

    /**
     * Uses plain loadImage, the same call as setConfAvatar.
     */
    public static void setChatRoomAvatar(Context context, ImageView imageView, Drawable placeHolder, String modelImage) {
        GlideImageLoader.loadImage(context, imageView, placeHolder, modelImage);
    }

    public static void setConfAvatar(Context context, ImageView imageView, Drawable placeHolder, String modelImage) {
        GlideImageLoader.loadImage(context, imageView, placeHolder, modelImage);
    }

    public static void setCircleConfAvatar(Context context, ImageView imageView, Drawable placeHolder, String modelImage) {
        GlideImageLoader.loadCircleImage(context, imageView, placeHolder, modelImage);
    }
}
