/*
 * Shows a public account's card with a circular avatar, the account name, and the tenant name,
 * which is loaded in the background and filled in afterwards. newInstance puts the account and an
 * interactive flag into the arguments. onActivityCreated reads them before calling initViews, so
 * initViews needs mPublicAccount to be set. When the fragment is interactive, tapping the avatar
 * opens LargeAvatarActivity with the account's id, icon URL, the user's download token and the
 * server address pairs. The tenant lookup runs on an executor thread, and the label is updated
 * back on the main thread.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.ui.activity.LargeAvatarActivity;
import com.renlelia.gzb.utils.GzbAvatarUtils;

import java.util.ArrayList;

public class PublicAccountCardFragment extends BaseFragment {

    private static final String TAG = PublicAccountCardFragment.class.getSimpleName();

    private PublicAccount mPublicAccount;

    /**
     * The default is true, and the argument overrides it. getBoolean also falls back to true when
     * the key is absent.
     */
    private boolean mIsInteractive = true;

    public static PublicAccountCardFragment newInstance(PublicAccount publicAccount,boolean isInteractive) {
        PublicAccountCardFragment fragment = new PublicAccountCardFragment();
        Bundle args = new Bundle();
        args.putParcelable("public_account", publicAccount);
        args.putBoolean("is_interactive",isInteractive);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pub_account_vcard, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            mPublicAccount = getArguments().getParcelable("public_account");
            mIsInteractive = getArguments().getBoolean("is_interactive", true);
        }
        initViews();
    }

    @Override
    protected void initViews() {
        ImageView avatarView = (ImageView) getViewById(getView(), R.id.avatarView);
        // Passes the default public-account drawable along with the icon URL.
        GzbAvatarUtils.setCircleAvatar(getActivity(), avatarView,
                GzbAvatarUtils.getDefaultPublicAccountCircleDrawable(getActivity()), mPublicAccount.getIconUrl());

        if (mIsInteractive) {
            avatarView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(view.getContext(), LargeAvatarActivity.class);
                    intent.putExtra("user_id", mPublicAccount.getJid());
                    intent.putExtra("avatar_url", mPublicAccount.getIconUrl());
                    intent.putExtra("download_token", UserPreHelper.getToken(view.getContext()));
                    // The raw ArrayList cast lets the address-pair list be passed through the
                    // CharSequence list extra.
                    intent.putCharSequenceArrayListExtra("addr_pair", (ArrayList) GzbIMClient.mServerAddr.getAddrPairList());
                    startActivity(intent);
                }
            });
        }
        TextView nameText = (TextView) getViewById(getView(), R.id.name);
        nameText.setText(mPublicAccount.getName());
        TextView signatureText = (TextView) getViewById(getView(), R.id.signature_text);
        // Cleared so the label stays empty until the tenant lookup finishes.
        signatureText.setText("");
        ExecutorHelper.executeParallel(new Runnable() {
            @Override
            public void run() {
                // The fragment may already be detached when this task runs, so the lookup is
                // skipped.
                if (getActivity() == null) {
                    return;
                }

                String tNName = GzbIMClient.getInstance().contactModule().getTenementNameByTid(mPublicAccount.getTenementID());
                // Falls back to the tenant display name when no name is found but the account has
                // a tenant ID.
                if (TextUtils.isEmpty(tNName) && !TextUtils.isEmpty(mPublicAccount.getTenementID())) {
                    tNName = GzbIMClient.getInstance().contactModule().getTenementDisplayNameByTid(mPublicAccount.getTenementID());
                }
                final String finalTenementName = tNName;
                // View updates must happen on the main thread, so the result is posted to the main
                // looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because the fragment or its view may be gone by the time
                        // the post runs.
                        if (getActivity() != null && getView() != null) {
                            ((TextView) getViewById(getView(), R.id.signature_text)).setText(finalTenementName);
                        }
                    }
                });
            }
        });

    }

}
