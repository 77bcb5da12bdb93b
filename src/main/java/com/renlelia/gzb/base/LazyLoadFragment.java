/*
 * Turns setUserVisibleHint calls and view creation into three callbacks for subclasses:
 * onFirstUserVisible once, then onUserVisible on every visible change and onUserInVisible on every
 * hidden one. Nothing fires until onViewCreated has run, so a hint that arrives earlier is acted
 * on when the view is created.
 */
package com.renlelia.gzb.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

public abstract class LazyLoadFragment extends Fragment {

    private boolean mIsViewCreated;
    private boolean mIsFirstUserVisible = true;

    protected abstract void onFirstUserVisible();

    protected abstract void onUserVisible();

    protected abstract void onUserInVisible();

    public String getLogTag() {
        return getClass().getSimpleName();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        onUserVisibleChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mIsViewCreated = true;
        onUserVisibleChanged();
    }


    /**
     * Example: a hint of true before the view exists is ignored; onViewCreated then fires
     * onFirstUserVisible followed by onUserVisible, and later true hints fire only onUserVisible.
     */
    private final void onUserVisibleChanged() {
        if ( mIsViewCreated) {
            if (getUserVisibleHint()) {
                if (mIsFirstUserVisible) {
                    onFirstUserVisible();
                    mIsFirstUserVisible = false;
                }
                onUserVisible();
            } else {
                onUserInVisible();
            }
        }

    }
}
