package com.syvitec.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * View lookup, inflation and tag helpers. The find methods return the view already cast to the
 * type the caller assigns it to, or null when no view has that id.
 */
public class ViewUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View parent, @IdRes int id) {
        return parent == null ? null : (T) parent.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity activity, @IdRes int id) {
        return activity == null ? null : (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Dialog dialog, @IdRes int id) {
        return dialog == null ? null : (T) dialog.findViewById(id);
    }

    public static <T extends View> T findViewById(View parent, @IdRes int id) {
        return findView(parent, id);
    }

    public static <T extends View> T findViewById(Activity activity, @IdRes int id) {
        return findView(activity, id);
    }

    public static <T extends View> T findById(View parent, @IdRes int id) {
        return findView(parent, id);
    }

    public static <T extends View> T findById(Activity activity, @IdRes int id) {
        return findView(activity, id);
    }

    public static <T extends View> T findChildView(View parent, @IdRes int id) {
        return findView(parent, id);
    }

    public static View inflate(Context context, @LayoutRes int layoutId, ViewGroup root) {
        return LayoutInflater.from(context).inflate(layoutId, root);
    }

    public static View inflate(Context context, @LayoutRes int layoutId, ViewGroup root,
                               boolean attachToRoot) {
        return LayoutInflater.from(context).inflate(layoutId, root, attachToRoot);
    }

    public static View inflate(LayoutInflater inflater, @LayoutRes int layoutId, ViewGroup root) {
        return inflater.inflate(layoutId, root);
    }

    public static View inflate(LayoutInflater inflater, @LayoutRes int layoutId, ViewGroup root,
                               boolean attachToRoot) {
        return inflater.inflate(layoutId, root, attachToRoot);
    }

    /**
     * Inflates the layout into root and attaches it; returns root, as LayoutInflater does.
     */
    public static View inflateLayout(Context context, @LayoutRes int layoutId, ViewGroup root) {
        return LayoutInflater.from(context).inflate(layoutId, root, root != null);
    }

    public static Object getTag(View view, int key) {
        return view == null ? null : view.getTag(key);
    }

    public static void setTag(View view, int key, Object tag) {
        if (view != null) {
            view.setTag(key, tag);
        }
    }
}
