/*
 * Decodes a QR code from an image file by retrying at several downsampling factors until ZXing's
 * QRCodeReader succeeds. The decoded Bitmap and text, or a failure, are reported through
 * AnalyzeCallback.
 */
package com.renlelia.gzb.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class QRCodeUtils {

    private static final String TAG = "QRCodeUtils";

    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;
    public static final String LAYOUT_ID = "layout_id";
    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";

    /**
     * When a callback is given, analyzeBitmap calls exactly one of these per run, synchronously on
     * the caller's thread.
     */
    public interface AnalyzeCallback {
        void onAnalyzeSuccess(Bitmap mBitmap, String result);
        void onAnalyzeFailed();
    }

    public static void analyzeBitmap(String path, AnalyzeCallback callback) {
        // A bounds-only first decode fills outWidth and outHeight without allocating pixels, and
        // the shorter side then sets the sample sizes.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        opts.inJustDecodeBounds = false;
        int wide = opts.outWidth;
        int high = opts.outHeight;
        int wideTemp = wide;
        int highTemp = high;

        int min;
        if (wideTemp > highTemp) {
            min = highTemp;
        } else {
            min = wideTemp;
        }

        // Each sample size is the shorter side divided by a target and floored at 1, so 1200 gives
        // 4, 4, 3, 3, 2, 2. The list never rises, so repeats are always adjacent.
        int num[] = new int[]{250, 300, 350, 400, 450, 500};
        List<Integer> simpleSizeList = new ArrayList<>();
        for (int n : num) {
            int simpleSize = min / n;
            if (simpleSize <= 0) {
                simpleSize = 1;
            }
            simpleSizeList.add(simpleSize);
        }

        Logger.i(TAG, "begin analyzeBitmap");
        int lastSimpleSize = 0;
        for (Integer simpleSize : simpleSizeList) {
            opts.inSampleSize = simpleSize;
            // Skips a size equal to the one just tried, so a 1200-pixel side decodes at 4, 3 and 2
            // only.
            if (lastSimpleSize == opts.inSampleSize) {
                continue;
            }
            lastSimpleSize = opts.inSampleSize;
            try {
                Bitmap mBitmap = BitmapFactory.decodeFile(path, opts);
                Map<DecodeHintType, Object> hints = new Hashtable<>(2);
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                hints.put(DecodeHintType.POSSIBLE_FORMATS, BarcodeFormat.QR_CODE);
                // Any exception, such as no QR code being found at this resolution, is caught
                // below and the next size is tried.
                Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BitmapLuminanceSource(mBitmap))), hints);
                Logger.i(TAG, "simple:" + opts.inSampleSize + " w:" + opts.outWidth + " h:" + opts.outHeight + " ok");
                if (callback != null) {
                    callback.onAnalyzeSuccess(mBitmap, result.getText());
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                Logger.i(TAG, "simple:" + opts.inSampleSize + " w:" + opts.outWidth + " h:" + opts.outHeight + " failed");
            }
        }
        // Reached only when every distinct sample size has failed.
        if (callback != null) {
            callback.onAnalyzeFailed();
        }
    }
}
