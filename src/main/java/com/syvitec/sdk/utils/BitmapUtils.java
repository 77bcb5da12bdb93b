/*
 * Static helpers for images on disk and in memory: reading size and MIME type without decoding
 * pixels, decoding a file downsampled toward a requested size, reading the EXIF rotation, and
 * rotating or shrinking a Bitmap. getBitmapFromFile builds on getImageOptions, reusing the same
 * Options object first for a bounds-only pass and then for the real decode.
 * getPhotoOrientationRotate gives degrees in the form rotateBitmap takes.
 */
package com.syvitec.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.text.TextUtils;

import com.syvitec.sdk.utils.log.Logger;
import com.joanzapata.utils.Strings;

import java.io.File;
import java.io.IOException;

public class BitmapUtils {

    private static String TAG = BitmapUtils.class.getSimpleName();

    //通过options.inJustDecodeBounds=true，返回返回值为null, 但Options包含了很多Image信息
    public static BitmapFactory.Options getImageOptions(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            // With inJustDecodeBounds set, only outWidth, outHeight and outMimeType are filled; an
            // exception is printed and the Options are returned as they are.
            BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return options;
    }

    public static String getImageMimeType(File filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        String mimeType = null;
        try {
            // getCanonicalPath() can throw IOException; a file that cannot be decoded leaves
            // outMimeType null, so null is returned in both cases.
            BitmapFactory.decodeFile(filePath.getCanonicalPath(), options);
            mimeType = options.outMimeType;
        } catch (IOException e) {
            Logger.printlnWithLevel(TAG,
                    Strings.format("BitmapUtil#isImage(String) IOException: {filePath}")
                            .with("filePath", filePath).build(), e, 6);
        } catch (Exception e) {
            Logger.printlnWithLevel(TAG,
                    Strings.format("BitmapUtil#isImage(String) Exception: {filePath}")
                            .with("filePath", filePath).build(), e, 6);
        }
        return mimeType;
    }

    //读取文件，并压缩为指定尺寸的bitmap
    public static Bitmap getBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        File f = new File(filePath);
        if (f.exists()) {
            // A non-positive target falls back to 300 pixels, which also keeps the divisions below
            // from dividing by zero.
            if (reqWidth <= 0)
                reqWidth = 300;

            if (reqHeight <= 0)
                reqHeight = 300;

            BitmapFactory.Options options = getImageOptions(filePath);
            int xScale = options.outWidth / reqWidth;
            int yScale = options.outHeight / reqHeight;
            // The larger of the two truncated ratios is used, so the side that exceeds its target
            // most decides the sample size.
            int scale = xScale > yScale ? xScale : yScale;
            // Above 8 the scale is rounded up to a multiple of 8: a 4000x3000 image with a 300x300
            // target gives ratios 13 and 10, scale 13, then (13+7)/8*8 = 16.
            if (scale > 8) {
                scale += 7;
                scale = scale / 8;
                scale *= 8;
            } else {
                // 取不小于scale的2的幂
                int sampleSize = 1;
                while (sampleSize < scale) {
                    sampleSize <<= 1;
                }
                scale = sampleSize;
            }
            options.inSampleSize = scale;
            // The same Options now drive a real decode with the chosen inSampleSize.
            options.inJustDecodeBounds = false;

            try {
                return BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }

        } else {
            return null;
        }
    }


    public static int getPhotoOrientationRotate(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            Logger.d(TAG, "getPhotoOrientationRotate, but file path is null");
            return 0;
        }
        int rotate = 0;
        try {
            ExifInterface ei = new ExifInterface(filePath);
            // Only the three pure rotation tags are mapped; undefined, normal, mirrored or
            // transposed orientations, and an IOException reading the file, give 0.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        if (rotate == 0 || bitmap == null)
            return bitmap;

        Matrix matrix = new Matrix();
        // Passing the rotation matrix to createBitmap produces a new bitmap sized to the rotated
        // bounds, so 90 or 270 degrees swaps width and height; 0 or a null bitmap returns the
        // input unchanged.
        matrix.setRotate(rotate, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    public static Bitmap resizeBitmap(Bitmap bmp, int width, int height) {
        if (bmp == null) {
            return null;
        }
        // 获得图片的宽高
        int h = bmp.getHeight();
        int w = bmp.getWidth();

        // An image already smaller than the box on both sides is returned as is; one smaller on
        // just one side still gets scaled.
        if (w < width && h < height) {
            return bmp;
        }

        // A non-positive target also returns the input; with such a target the check above cannot
        // pass, so this case reaches here.
        if (width <= 0 || height <= 0) {
            return bmp;
        }

        float scaleWidth = 0;
        float scaleHeight = 0;

        try {
            // 计算缩放比例
            scaleWidth = ((float) width / w);
            scaleHeight = ((float) height / h);

            // 取得想要缩放的matrix参数
            Matrix matrix = new Matrix();
            // The smaller factor keeps the aspect ratio and fits the result inside the box:
            // 1000x500 into 400x400 gives 0.4 and 0.8, so 0.4 and a 400x200 result.
            if (scaleWidth < scaleHeight) {
                matrix.postScale(scaleWidth, scaleWidth);
            } else {
                matrix.postScale(scaleHeight, scaleHeight);
            }

            bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix,
                    false);
        } catch (Exception e) {
            // Any failure while scaling returns null rather than the original bitmap.
            bmp = null;
        }
        return bmp;
    }

}
