package com.renlelia.gzb.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.ArrayRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The app's alert dialog. Like the platform AlertDialog it has a title, a message, an optional
 * custom view, a list of items and up to three buttons, but it is drawn from a layout the caller
 * names (see {@link Builder#Builder(int, Context)}), so each kind of alert can have its own look.
 * <p>
 * The layout marks its parts with the platform ids: {@code android.R.id.title} (TextView),
 * {@code android.R.id.message} (TextView), {@code android.R.id.custom} (a ViewGroup for the custom
 * view), {@code android.R.id.list} (ListView for items) and {@code android.R.id.button1},
 * {@code button2} and {@code button3} for the positive, negative and neutral buttons. A part the
 * dialog needs and the layout lacks is added at the end of the layout; with no layout at all a
 * plain vertical one is built.
 * <p>
 * Tapping a button or an item tells its listener and closes the dialog.
 */
public class GzbAlertDialog extends Dialog {

    private final int mLayoutResId;
    private Params mParams;
    private View mContentRoot;

    public GzbAlertDialog(Context context) {
        this(context, 0, true, 0);
    }

    public GzbAlertDialog(Context context, int theme, boolean cancelable, @LayoutRes int layoutResId) {
        super(context, theme);
        mLayoutResId = layoutResId;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    void setParams(Params params) {
        mParams = params;
    }

    /**
     * The inflated layout of the dialog (null before it is shown).
     */
    public View getContentRoot() {
        return mContentRoot;
    }

    /**
     * The custom view given to the builder, if any.
     */
    public View getCustomView() {
        return mParams != null ? mParams.view : null;
    }

    /**
     * One of the buttons by its DialogInterface id (BUTTON_POSITIVE, BUTTON_NEGATIVE,
     * BUTTON_NEUTRAL); null before the dialog is shown or when it has no such button.
     */
    public View getButton(int whichButton) {
        if (mContentRoot == null) {
            return null;
        }
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return mContentRoot.findViewById(android.R.id.button1);
            case DialogInterface.BUTTON_NEGATIVE:
                return mContentRoot.findViewById(android.R.id.button2);
            case DialogInterface.BUTTON_NEUTRAL:
                return mContentRoot.findViewById(android.R.id.button3);
            default:
                return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeatureSafely();
        mContentRoot = inflateLayout();
        setContentView(mContentRoot);
        if (mParams == null) {
            mParams = new Params();
        }
        bindTitle();
        bindMessage();
        bindCustomView();
        bindItems();
        bindButtons();
    }

    private void requestWindowFeatureSafely() {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (RuntimeException e) {
            // The content is already set up; the window keeps its title area.
        }
    }

    private View inflateLayout() {
        if (mLayoutResId != 0) {
            try {
                return LayoutInflater.from(getContext()).inflate(mLayoutResId, null);
            } catch (Resources.NotFoundException | InflateException e) {
                // Falls through to the plain layout.
            }
        }
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        int padding = dp(8);
        root.setPadding(0, padding, 0, padding);
        return root;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics());
    }

    /**
     * Finds a part of the layout by id; when it is missing and required, makes it and adds it at
     * the end of the layout.
     */
    private View findOrAdd(int id, boolean required) {
        View view = mContentRoot.findViewById(id);
        if (view != null || !required || !(mContentRoot instanceof ViewGroup)) {
            return view;
        }
        Context context = getContext();
        int h = dp(24);
        int v = dp(10);
        if (id == android.R.id.title || id == android.R.id.message) {
            TextView text = new TextView(context);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, id == android.R.id.title ? 18 : 15);
            text.setTextColor(id == android.R.id.title ? 0xFF111111 : 0xFF333333);
            text.setPadding(h, v, h, v);
            view = text;
        } else if (id == android.R.id.custom) {
            view = new FrameLayout(context);
        } else if (id == android.R.id.list) {
            view = new ListView(context);
        } else {
            LinearLayout bar = (LinearLayout) mContentRoot.findViewWithTag(BUTTON_BAR_TAG);
            if (bar == null) {
                bar = new LinearLayout(context);
                bar.setTag(BUTTON_BAR_TAG);
                bar.setOrientation(LinearLayout.HORIZONTAL);
                bar.setGravity(Gravity.END);
                bar.setPadding(dp(8), 0, dp(8), 0);
                ((ViewGroup) mContentRoot).addView(bar, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            Button button = new Button(context);
            button.setId(id);
            button.setBackgroundColor(0);
            // Neutral left, then negative, then positive at the right end.
            int index = 0;
            if (id == android.R.id.button1) {
                index = bar.getChildCount();
            } else if (id == android.R.id.button2) {
                View positive = bar.findViewById(android.R.id.button1);
                index = positive != null ? bar.indexOfChild(positive) : bar.getChildCount();
            }
            bar.addView(button, index);
            return button;
        }
        view.setId(id);
        ViewGroup root = (ViewGroup) mContentRoot;
        View bar = root.findViewWithTag(BUTTON_BAR_TAG);
        int index = bar != null ? root.indexOfChild(bar) : root.getChildCount();
        if (index < 0) {
            index = root.getChildCount();
        }
        root.addView(view, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private static final String BUTTON_BAR_TAG = "gzb_alert_button_bar";

    private static void replaceView(View old, View replacement) {
        if (old == null || replacement == null || !(old.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) old.getParent();
        int index = parent.indexOfChild(old);
        ViewGroup.LayoutParams lp = old.getLayoutParams();
        parent.removeView(old);
        if (replacement.getParent() instanceof ViewGroup) {
            ((ViewGroup) replacement.getParent()).removeView(replacement);
        }
        if (lp != null) {
            parent.addView(replacement, index, lp);
        } else {
            parent.addView(replacement, index);
        }
    }

    private void bindTitle() {
        if (mParams.customTitle != null) {
            View title = mContentRoot.findViewById(android.R.id.title);
            if (title != null) {
                replaceView(title, mParams.customTitle);
            } else if (mContentRoot instanceof ViewGroup) {
                detach(mParams.customTitle);
                ((ViewGroup) mContentRoot).addView(mParams.customTitle, 0);
            }
            return;
        }
        boolean hasTitle = !TextUtils.isEmpty(mParams.title);
        View view = findOrAdd(android.R.id.title, hasTitle);
        if (view instanceof TextView) {
            ((TextView) view).setText(mParams.title);
            view.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        }
    }

    private void bindMessage() {
        boolean hasMessage = !TextUtils.isEmpty(mParams.message);
        View view = findOrAdd(android.R.id.message, hasMessage);
        if (view instanceof TextView) {
            ((TextView) view).setText(mParams.message);
            view.setVisibility(hasMessage ? View.VISIBLE : View.GONE);
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void bindCustomView() {
        View container = findOrAdd(android.R.id.custom, mParams.view != null);
        if (container == null) {
            return;
        }
        if (mParams.view != null && container instanceof ViewGroup) {
            detach(mParams.view);
            ((ViewGroup) container).addView(mParams.view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.setVisibility(View.VISIBLE);
        } else if (container instanceof ViewGroup && ((ViewGroup) container).getChildCount() == 0) {
            container.setVisibility(View.GONE);
        }
    }

    private void bindItems() {
        CharSequence[] items = mParams.items;
        View view = findOrAdd(android.R.id.list, items != null);
        if (!(view instanceof ListView)) {
            return;
        }
        ListView list = (ListView) view;
        if (items == null) {
            list.setVisibility(View.GONE);
            return;
        }
        list.setVisibility(View.VISIBLE);
        list.setAdapter(new ArrayAdapter<CharSequence>(getContext(),
                android.R.layout.simple_list_item_1, android.R.id.text1, items));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if (mParams.itemsListener != null) {
                    mParams.itemsListener.onClick(GzbAlertDialog.this, position);
                }
                dismiss();
            }
        });
    }

    private void bindButtons() {
        if (mParams.customButtons != null) {
            View positive = mContentRoot.findViewById(android.R.id.button1);
            View anchor = positive != null ? positive : mContentRoot.findViewById(android.R.id.button2);
            if (anchor != null && anchor.getParent() instanceof View && anchor.getParent() != mContentRoot) {
                replaceView((View) anchor.getParent(), mParams.customButtons);
            } else if (anchor != null) {
                replaceView(anchor, mParams.customButtons);
            } else if (mContentRoot instanceof ViewGroup) {
                detach(mParams.customButtons);
                ((ViewGroup) mContentRoot).addView(mParams.customButtons);
            }
            return;
        }
        bindButton(android.R.id.button3, DialogInterface.BUTTON_NEUTRAL, mParams.neutralText, mParams.neutralListener);
        bindButton(android.R.id.button2, DialogInterface.BUTTON_NEGATIVE, mParams.negativeText, mParams.negativeListener);
        bindButton(android.R.id.button1, DialogInterface.BUTTON_POSITIVE, mParams.positiveText, mParams.positiveListener);
    }

    private void bindButton(int id, final int which, CharSequence text,
                            final DialogInterface.OnClickListener listener) {
        boolean has = !TextUtils.isEmpty(text);
        View view = findOrAdd(id, has);
        if (view == null) {
            return;
        }
        if (!has) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(GzbAlertDialog.this, which);
                }
                dismiss();
            }
        });
    }

    /**
     * What the builder collected.
     */
    static class Params {
        CharSequence title;
        CharSequence message;
        View customTitle;
        View view;
        View customButtons;
        CharSequence positiveText;
        DialogInterface.OnClickListener positiveListener;
        CharSequence negativeText;
        DialogInterface.OnClickListener negativeListener;
        CharSequence neutralText;
        DialogInterface.OnClickListener neutralListener;
        CharSequence[] items;
        DialogInterface.OnClickListener itemsListener;
    }

    /**
     * Collects the parts of an alert and makes the dialog. Subclasses may pick another layout
     * ({@link #onObtainAlertDialogLayoutResId()}) or another dialog class
     * ({@link #onCreateDialog}).
     */
    public static class Builder {

        private final Context mContext;
        private final int mTheme;
        @LayoutRes
        private int mLayoutResId;
        private boolean mCancelable = true;
        private DialogInterface.OnCancelListener mOnCancelListener;
        private DialogInterface.OnDismissListener mOnDismissListener;
        private DialogInterface.OnKeyListener mOnKeyListener;
        private final Params mParams = new Params();

        public Builder(Context context) {
            this(context, 0);
        }

        public Builder(Context context, int theme) {
            mContext = context;
            mTheme = theme;
        }

        public Builder(@LayoutRes int layoutResId, Context context) {
            this(context, 0);
            mLayoutResId = layoutResId;
        }

        public Builder(@LayoutRes int layoutResId, Context context, int theme) {
            this(context, theme);
            mLayoutResId = layoutResId;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(@StringRes int titleId) {
            return setTitle(mContext.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            mParams.title = title;
            return this;
        }

        public Builder setCustomTitle(View customTitleView) {
            mParams.customTitle = customTitleView;
            return this;
        }

        public Builder setMessage(@StringRes int messageId) {
            return setMessage(mContext.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            mParams.message = message;
            return this;
        }

        public Builder setView(View view) {
            mParams.view = view;
            return this;
        }

        public View getView() {
            return mParams.view;
        }

        /**
         * A view that takes the place of the button bar.
         */
        public Builder setCustomBtns(View buttons) {
            mParams.customButtons = buttons;
            return this;
        }

        public Builder setPositiveButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
            return setPositiveButton(mContext.getText(textId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mParams.positiveText = text;
            mParams.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
            return setNegativeButton(mContext.getText(textId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mParams.negativeText = text;
            mParams.negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(@StringRes int textId, DialogInterface.OnClickListener listener) {
            return setNeutralButton(mContext.getText(textId), listener);
        }

        public Builder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
            mParams.neutralText = text;
            mParams.neutralListener = listener;
            return this;
        }

        public Builder setItems(@ArrayRes int itemsId, DialogInterface.OnClickListener listener) {
            return setItems(mContext.getResources().getTextArray(itemsId), listener);
        }

        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
            mParams.items = items;
            mParams.itemsListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            mOnCancelListener = listener;
            return this;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            mOnDismissListener = listener;
            return this;
        }

        public Builder setOnKeyListener(DialogInterface.OnKeyListener listener) {
            mOnKeyListener = listener;
            return this;
        }

        /**
         * The layout of the dialog; by default the one given to the constructor.
         */
        @LayoutRes
        protected int onObtainAlertDialogLayoutResId() {
            return mLayoutResId;
        }

        /**
         * Makes the dialog object; subclasses return their own dialog class.
         */
        protected GzbAlertDialog onCreateDialog(Context context, int theme, boolean autoDismiss,
                                                @LayoutRes int layoutResId) {
            return new GzbAlertDialog(context, theme, autoDismiss, layoutResId);
        }

        public GzbAlertDialog create() {
            GzbAlertDialog dialog = onCreateDialog(mContext, mTheme, mCancelable, onObtainAlertDialogLayoutResId());
            dialog.setParams(mParams);
            dialog.setCancelable(mCancelable);
            dialog.setCanceledOnTouchOutside(mCancelable);
            if (mOnCancelListener != null) {
                dialog.setOnCancelListener(mOnCancelListener);
            }
            if (mOnDismissListener != null) {
                dialog.setOnDismissListener(mOnDismissListener);
            }
            if (mOnKeyListener != null) {
                dialog.setOnKeyListener(mOnKeyListener);
            }
            return dialog;
        }

        public GzbAlertDialog show() {
            GzbAlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
