package com.renlelia.gzb.listener;

import android.support.v4.app.Fragment;

/**
 * Lets hosts track fragments as they are attached and detached.
 */
public interface IOnFragmentInteractionBaseListener {
    //add or remove Fragment callback
    void onAttachFragment(Fragment fragment);
    void onDetachFragment(Fragment fragment);
}
