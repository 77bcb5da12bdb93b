/*
 * Shows a plain list of strings in a library dialog and reports which entry was tapped. Items come
 * either from a string array or from resource IDs converted by the static helper. The Builder
 * keeps them with an optional title and listener. create() returns a built dialog whose list
 * callback forwards the position and text of the chosen item.
 */
package com.renlelia.gzb.ui.dialog;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

public class GzbMaterialListDialog extends MaterialDialog {

    /**
     * Resolves each ID in order, so index i of the result holds the text of stringResIdArray[i].
     * An empty array yields an empty array, and a null array throws NullPointerException on
     * .length.
     */
    static public String[] convertStringResIdArrayToStringArray(Context context, int[] stringResIdArray) {
        int length = stringResIdArray.length;
        String[] stringList = new String[length];
        for (int i = 0; i < length; i++) {
            stringList[i] = context.getResources().getString(stringResIdArray[i]);
        }
        return stringList;
    }

    protected GzbMaterialListDialog(MaterialDialog.Builder builder) {
        super(builder);
    }

    public static class Builder {
        private Context context;
        private onClickItemListener mListener;
        private String[] itemsStrs;
        private String title;

        public interface onClickItemListener {
            void clickItem(int position, String title);
        }

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(@StringRes int titleResId) {
            setTitle(context.getString(titleResId));
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Resources are resolved at once through the stored context, so later changes to the int
         * array have no effect. Whichever of setItemRes and setItemString runs last decides the
         * items.
         */
        public Builder setItemRes(int[] items) {
            itemsStrs = convertStringResIdArrayToStringArray(context, items);
            return this;
        }

        /**
         * Keeps the caller's array reference as given.
         */
        public Builder setItemString(String[] itemStrings) {
            itemsStrs = itemStrings;
            return this;
        }

        public Builder setOnClickItemListener(onClickItemListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * Items are read only here, so they must be set before this call; the returned dialog is
         * built but not shown.
         */
        public MaterialDialog create() {
            // A null or empty title gives a dialog without a title; the branches differ only in
            // the title(title) call.
            if (TextUtils.isEmpty(title)) {
                return new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                        .items(itemsStrs)
                        .itemsCallback(new ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence title) {
                                if (mListener != null) {
                                    // Position is the zero-based index into itemsStrs and title is
                                    // that entry's text; for example, tapping the second of
                                    // {"Copy","Delete"} yields (1, "Delete").
                                    mListener.clickItem(position, title.toString());
                                }
                            }
                        }).build();
            } else {
                return new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                        .title(title)
                        .items(itemsStrs)
                        .itemsCallback(new ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence title) {
                                if (mListener != null) {
                                    mListener.clickItem(position, title.toString());
                                }
                            }
                        }).build();
            }
        }
    }
}
