package com.renlelia.gzb.utils;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;

import com.syvitec.sdk.constant.PATHConstant;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Bitmap helpers of the UI: decoding pictures no larger than needed, thumbnails kept on disk,
 * picture types read from the file header, saving bitmaps as JPEG, and the scale type that fits a
 * picture to the screen.
 */
public final class BitmapUtils {

    private static final String TAG = "BitmapUtils";

    private static Bitmap sDefaultImage;

    private BitmapUtils() {
    }

    // ------------------------------------------------------------------ sizes and options

    /**
     * The picture's size and type, without decoding its pixels.
     */
    public static BitmapFactory.Options getImageOptions(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.decodeFile(filePath, options);
        }
        return options;
    }

    public static BitmapFactory.Options getImageOptions(File file) {
        return getImageOptions(file == null ? null : file.getPath());
    }

    public static BitmapFactory.Options getImageOptions(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        return options;
    }

    /**
     * The picture's size and type, with the sample size that keeps a decode of it under the given
     * number of pixels.
     */
    public static BitmapFactory.Options getBitmapOptions(String filePath, int maxNumOfPixels) {
        BitmapFactory.Options options = getImageOptions(filePath);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, maxNumOfPixels);
        return options;
    }

    private static int computeSampleSize(int width, int height, int maxNumOfPixels) {
        int sample = 1;
        if (width <= 0 || height <= 0 || maxNumOfPixels <= 0) {
            return sample;
        }
        while ((long) (width / sample) * (height / sample) > maxNumOfPixels) {
            sample *= 2;
        }
        return sample;
    }

    /**
     * The power-of-two sample size that keeps both sides at or under the requested ones.
     */
    private static int computeSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (width <= 0 || height <= 0 || reqWidth <= 0 || reqHeight <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= reqWidth || height / (sample * 2) >= reqHeight) {
            if (width / sample <= reqWidth && height / sample <= reqHeight) {
                break;
            }
            sample *= 2;
        }
        return sample;
    }

    /**
     * Crops to fill the view when the picture has about the screen's shape, otherwise shows it
     * whole, centred.
     */
    public static void setCustomScaleType(ImageView imageView, BitmapFactory.Options options) {
        if (imageView == null || options == null || options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        int screenWidth = imageView.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = imageView.getResources().getDisplayMetrics().heightPixels;
        float imageRatio = options.outHeight / (float) options.outWidth;
        float screenRatio = screenHeight / (float) Math.max(1, screenWidth);
        if (Math.abs(imageRatio - screenRatio) / screenRatio < 0.25f) {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }

    // ------------------------------------------------------------------ decoding

    /**
     * Decodes a picture with neither side over maxSize (by sampling); null when it can't be read.
     */
    public static Bitmap decodeBitmapFromSD(String filePath, int maxSize) {
        return decodeThumImage(null, filePath, maxSize, maxSize);
    }

    /**
     * Decodes a picture sampled down to about the given size; null when it can't be read.
     */
    public static Bitmap decodeThumImage(Context context, String filePath, int width, int height) {
        if (TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
            return null;
        }
        BitmapFactory.Options options = getImageOptions(filePath);
        options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeFile(filePath, options);
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "decodeThumImage out of memory: " + filePath);
            return null;
        }
    }

    /**
     * Decodes the picture behind a content or file uri, sampled to about maxSize; the path is
     * tried first when it is given.
     */
    public static Bitmap getAppositeBitmap(Context context, Uri uri, String path, int maxSize) {
        Bitmap bitmap = decodeBitmapFromSD(path, maxSize);
        if (bitmap != null || context == null || uri == null) {
            return bitmap;
        }
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            closeQuietly(in);
            options.inSampleSize = computeSampleSize(options.outWidth, options.outHeight, maxSize, maxSize);
            options.inJustDecodeBounds = false;
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            Logger.e(TAG, "getAppositeBitmap " + uri + ": " + e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * A thumbnail of the picture with sides up to size. It is kept in the thumbnail folder under
     * the given name and read from there next time.
     */
    public static Bitmap getThumbnail(Context context, String filePath, String name, int size) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File cached = null;
        if (!TextUtils.isEmpty(name)) {
            cached = new File(PATHConstant.THUMBNAIL_IMAGE_PATH, size + "_" + name);
            if (cached.exists() && cached.lastModified() >= new File(filePath).lastModified()) {
                Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath());
                if (bitmap != null) {
                    return bitmap;
                }
            }
        }
        Bitmap bitmap = decodeThumImage(context, filePath, size, size);
        if (bitmap == null) {
            return null;
        }
        int rotate = getPhotoOrientationRotate(filePath);
        if (rotate != 0) {
            bitmap = com.syvitec.sdk.utils.BitmapUtils.rotateBitmap(bitmap, rotate);
        }
        if (cached != null) {
            saveJpeg(bitmap, cached, 85);
        }
        return bitmap;
    }

    /**
     * The grey placeholder shown while a chat picture loads (one shared bitmap).
     */
    public static synchronized Bitmap getDefaultImage(Context context) {
        if (sDefaultImage == null || sDefaultImage.isRecycled()) {
            sDefaultImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.gzb_default_image);
            if (sDefaultImage == null) {
                sDefaultImage = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                sDefaultImage.eraseColor(0xFFE0E0E0);
            }
        }
        return sDefaultImage;
    }

    /**
     * A round avatar of the given radius with the text centred on it.
     */
    public static Bitmap createTextCircleAvatarBitmap(String text, int textColor, int backgroundColor, int radius) {
        int side = Math.max(1, radius * 2);
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(backgroundColor);
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint);
        if (!TextUtils.isEmpty(text)) {
            paint.setColor(textColor);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(side / 3f);
            Paint.FontMetrics fm = paint.getFontMetrics();
            canvas.drawText(text, side / 2f, side / 2f - (fm.ascent + fm.descent) / 2f, paint);
        }
        return bitmap;
    }

    public static int getPhotoOrientationRotate(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }
        return com.syvitec.sdk.utils.BitmapUtils.getPhotoOrientationRotate(filePath);
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled() && bitmap != sDefaultImage) {
            bitmap.recycle();
        }
    }

    // ------------------------------------------------------------------ types

    private static byte[] readHeader(File file, int length) {
        if (file == null || !file.isFile()) {
            return new byte[0];
        }
        byte[] header = new byte[length];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int read = in.read(header);
            if (read < length) {
                byte[] shorter = new byte[Math.max(0, read)];
                System.arraycopy(header, 0, shorter, 0, shorter.length);
                return shorter;
            }
            return header;
        } catch (IOException e) {
            return new byte[0];
        } finally {
            closeQuietly(in);
        }
    }

    public static boolean isGifByMimeType(File file) {
        byte[] h = readHeader(file, 6);
        return h.length >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F' && h[3] == '8';
    }

    public static boolean isGifByMimeType(String filePath) {
        return !TextUtils.isEmpty(filePath) && isGifByMimeType(new File(filePath));
    }

    public static boolean isPngByMimeType(File file) {
        byte[] h = readHeader(file, 8);
        return h.length >= 8 && (h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G';
    }

    public static boolean isJpegByMimeType(File file) {
        byte[] h = readHeader(file, 3);
        return h.length >= 3 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8 && (h[2] & 0xFF) == 0xFF;
    }

    public static boolean isJpegByMimeType(String filePath) {
        return !TextUtils.isEmpty(filePath) && isJpegByMimeType(new File(filePath));
    }

    // ------------------------------------------------------------------ files

    /**
     * A new photo file name from the time, such as "IMG_20240101_120000.jpg".
     */
    public static String getPhotoFileName() {
        return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    /**
     * The file path behind a uri: the path of a file uri, or the file that the media store keeps
     * for a content uri; null when there is none.
     */
    public static String getRealPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if ("content".equals(scheme) && context != null) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri,
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    if (index >= 0) {
                        return cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                Logger.e(TAG, "getRealPath " + uri + ": " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * The path to send for an edited picture: the original file when the original is wanted and
     * still there, otherwise the bitmap saved as a new JPEG in the folder.
     */
    public static String getBitmapPath(Bitmap bitmap, String dir, String originalPath, boolean isOriginal) {
        if (isOriginal && !TextUtils.isEmpty(originalPath) && new File(originalPath).isFile()) {
            return originalPath;
        }
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        File folder = new File(dir);
        if (!folder.exists() && !folder.mkdirs()) {
            Logger.e(TAG, "can not create " + dir);
        }
        File target = new File(folder, getPhotoFileName());
        int n = 1;
        while (target.exists()) {
            target = new File(folder, getPhotoFileName().replace(".jpg", "_" + n++ + ".jpg"));
        }
        return saveJpeg(bitmap, target, 90) ? target.getPath() : null;
    }

    /**
     * Re-encodes a picture as JPEG with sides up to maxWidth and maxHeight (dst may be src).
     */
    public static boolean convertImageToJpeg(Context context, File src, File dst, int maxWidth, int maxHeight) {
        if (src == null || dst == null) {
            return false;
        }
        Bitmap bitmap = decodeThumImage(context, src.getPath(), maxWidth, maxHeight);
        if (bitmap == null) {
            return false;
        }
        boolean saved = saveJpeg(bitmap, dst, 90);
        bitmap.recycle();
        return saved;
    }

    private static boolean saveJpeg(Bitmap bitmap, File target, int quality) {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(target);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        } catch (IOException e) {
            Logger.e(TAG, "save " + target + ": " + e);
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing more to do
            }
        }
    }
}
