/*
 * Base fragment that builds on LazyLoadFragment's visibility callbacks: the first time the user
 * sees it, it logs its resource name and applies the stored background drawable to its root view.
 * The two setFragmentBackground overloads store the drawable and reapply it only when it actually
 * changes, and setupBackground ignores a missing view, so a background set before the view exists
 * is applied on first visibility. runOnWeakMainThread hands work to the host activity's UI thread
 * only while the fragment is attached and the activity is not destroyed.
 */
package com.renlelia.gzb.base;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.ViewUtils;

public abstract class BaseFragment extends LazyLoadFragment implements View.OnClickListener {
    private Context mContext;
    private Drawable mBgDrawable;
    
    private static final String TAG = BaseFragment.class.getSimpleName();

    protected abstract void initViews();

    protected void initOnService(){}

    protected void setListeners(){}

    @Override
    public void onClick(View v){}

    public BaseFragment(Context context) {
        this.mContext = context;
    }

    public BaseFragment() {

    }

    /**
     * The return type is inferred from the assignment target, so callers need no cast at the call
     * site.
     */
    public final <E extends View> E getViewById(View view, int id) {
        return ViewUtils.findView(view, id);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void onFirstUserVisible() {
        // getResourceName throws Resources.NotFoundException when the fragment's id is not a
        // resource, for example a fragment added without a container id.
        Logger.i(getLogTag(), "onFirstUserVisible()    Fragment{ id = " + getResources().getResourceName(getId())
                + "(" + getId() + ") , tag = " + getTag() + " }");
        // Applies any background stored before the view existed, because setupBackground skips the
        // call while getView is null.
        setupBackground(getView());
    }

    @Override
    protected void onUserVisible() {

    }

    @Override
    protected void onUserInVisible() {
    }

    public void setFragmentBackground(@ColorInt int color) {
        // A new ColorDrawable is made only when the stored drawable is missing, is not a
        // ColorDrawable, or has another colour; calling twice with 0xFFFFFFFF makes the second
        // call a no-op.
        if ( mBgDrawable == null
                || !( mBgDrawable instanceof ColorDrawable )
                || ( ( ColorDrawable )(mBgDrawable) ).getColor() != color
                ){
            setFragmentBackground(new ColorDrawable(color));
        }
    }

    public void setFragmentBackground(Drawable background) {
        // Compares by reference, so passing the same instance again does nothing, while an equal
        // but new drawable is reapplied; passing null clears the background.
        boolean updateBackground = background != mBgDrawable;
        mBgDrawable = background;
        if (updateBackground) {
            setupBackground(getView());
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setupBackground(View fragmentView) {
        if (fragmentView != null) {
            // setBackground exists from API 16, so older devices use the deprecated
            // setBackgroundDrawable instead.
            if ( SdkVersion.isAtLeastApi16()) {
                fragmentView.setBackground(mBgDrawable);
            } else {
                //noinspection deprecation
                fragmentView.setBackgroundDrawable(mBgDrawable);
            }
        }
    }

    protected void runOnWeakMainThread(Runnable runnable) {
        if ( getActivity() != null  && !getActivity().isDestroyed() ) {
            // Activity.runOnUiThread runs the runnable immediately when already on the UI thread,
            // unlike BaseActivity's version, which always queues it.
            getActivity().runOnUiThread(runnable);
        }
    }
}
