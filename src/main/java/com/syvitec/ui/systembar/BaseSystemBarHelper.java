/*
 * Shared base for the per-API helpers, holding the context, the window and the fit listener that
 * subclasses check for null before calling.
 */
package com.syvitec.ui.systembar;

import android.content.Context;
import android.view.Window;

abstract class BaseSystemBarHelper extends SystemBarHelper {

    final Context mContext;
    final Window mWindow;
    final SystemBarFitListener mListener;

    BaseSystemBarHelper(Context context, Window window, SystemBarFitListener listener) {
        mContext = context;
        mWindow = window;
        mListener = listener;
    }

}
