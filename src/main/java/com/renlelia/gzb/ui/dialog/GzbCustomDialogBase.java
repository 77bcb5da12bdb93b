/*
 * Base for alert dialogs whose title, body and button row are built by a subclass builder. The
 * Builder setters store the title, input hint, default input text and an array resource id.
 * create() then calls the three abstract view factories, which may read those values through the
 * getters, hands the views to the parent builder and lets it build the dialog. Every setter
 * returns the builder for chaining.
 */
package com.renlelia.gzb.ui.dialog;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;

/**
 * 自定义Alert弹框基类
 */
public class GzbCustomDialogBase extends GzbAlertDialog {

    private final static String TAG = GzbCustomDialogBase.class.getSimpleName();

    protected Context mContext;

    protected GzbCustomDialogBase(Context context) {
        super(context);
        mContext = context;
    }

    public static abstract class Builder extends GzbAlertDialog.Builder {

        /**
         * Used to resolve string resource ids in the int overloads of setInputTip and
         * setInputContent.
         */
        private Context context;
        private String title;
        private String inputTip;
        private String inputContent;
        /**
         * Stays 0 until setItemRes is called.
         */
        private int itemsRes;

        public Builder(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Keeps the title for getTitle() as well, so a subclass can build its title view from it;
         * setTitle(int) comes here too.
         */
        @Override
        public GzbAlertDialog.Builder setTitle(CharSequence title) {
            // A null title is kept as null rather than the text "null"; any other CharSequence is
            // flattened to a String, dropping styling spans.
            this.title = title == null ? null : title.toString();
            return super.setTitle(title);
        }

        /**
         * 设置输入框提示
         */
        public GzbAlertDialog.Builder setInputTip(@StringRes int inputTip) {
            setInputTip(context.getString(inputTip));
            return this;
        }

        /**
         * 设置输入框提示
         */
        public GzbAlertDialog.Builder setInputTip(@NonNull String inputTip) {
            this.inputTip = inputTip;
            return this;
        }

        /**
         * 设置输入框默认内容
         */
        public GzbAlertDialog.Builder setInputContent(@StringRes int inputContent) {
            setInputContent(context.getString(inputContent));
            return this;
        }

        /**
         * 设置输入框默认内容
         */
        public GzbAlertDialog.Builder setInputContent(String inputContent) {
            this.inputContent = inputContent;
            return this;
        }

        public GzbAlertDialog.Builder setItemRes(@ArrayRes int itemsRes) {
            this.itemsRes = itemsRes;
            return this;
        }

        public abstract View onCreateTitleView();

        public abstract View onCreateContentView();

        public abstract View onCreateButtonViews();

        public String getTitle() {
            return title;
        }

        public String getInputTip() {
            return inputTip;
        }

        public String getInputContent() {
            return inputContent;
        }

        public int getItemsRes() {
            return itemsRes;
        }

        @Override
        public GzbAlertDialog create() {
            // The three factories run only here, after the setters, so the views they build see
            // the final field values; their results go to the parent builder before it assembles
            // the dialog.
            setCustomTitle(onCreateTitleView()).setView(onCreateContentView()).
                    setCustomBtns(onCreateButtonViews());
            return super.create();
        }
    }
}
