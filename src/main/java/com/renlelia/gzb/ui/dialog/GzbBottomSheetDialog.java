/*
 * Bottom-sheet dialog base: the constructor applies the sheet style, asks the subclass for its
 * content view, then pins the window full-width at the bottom.
 */
package com.renlelia.gzb.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.syvitec.uisdk.R;

/**
 * Material 底部弹框
 */
public abstract class GzbBottomSheetDialog extends Dialog {

    public GzbBottomSheetDialog(Context context) {
        super(context, R.style.MaterialDialogSheet);
        init(context);
    }

    private void init(Context context) {
        // Runs inside the superclass constructor, so subclass field initializers have not run yet.
        setContentView(onCreateContentView());
        setCancelable(true);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
    }

    protected abstract View onCreateContentView();

}
