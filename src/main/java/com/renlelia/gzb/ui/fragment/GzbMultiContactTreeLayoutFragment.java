/*
 * Shows a tree of contact sections in a RecyclerView and runs the contacts-permission flow for it.
 * onCreateView builds the loading bar and list. On first visibility the fragment registers on the
 * default EventBus and has a MultiContactTreePresenter reload contacts; its ContactListEvent fills
 * the adapter on the main thread and updates the contacts badge. Whenever onUserVisible finds a
 * contacts permission denied, a prompt leads to PermissionRequester, whose proxy calls back denied
 * or rationale. The host must implement IOnFragmentInteractionListener, and onDestroy undoes the
 * bus registration and the presenter attachment.
 */
package com.renlelia.gzb.ui.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.progress.CircularProgressDrawable;
import com.syvitec.utils.ThemeUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.TreeContactAdapter;
import com.renlelia.gzb.model.contact.ContactSection;
import com.renlelia.gzb.presenter.MultiContactTreePresenter;
import com.renlelia.gzb.redmind.RedMindManager;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.joker.api.PermissionRequester;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbMultiContactTreeLayoutFragment extends GzbBaseMainFragment {
    public static final String TAG = "GzbMultiContactTreeLayoutFragment";

    @Override
    protected void initViews() {
    }

    /**
     * Adds no fields to the base config, so parceling just defers to the base class. CREATOR lets
     * the copy stored in the arguments Bundle be rebuilt from a Parcel.
     */
    public static class FragmentConfig extends GzbBaseMainFragment.FragmentConfig {
        public static final Parcelable.Creator<FragmentConfig> CREATOR = new Parcelable.Creator<FragmentConfig>() {
            @Override
            public FragmentConfig createFromParcel(Parcel in) {
                return new FragmentConfig(in);
            }

            @Override
            public FragmentConfig[] newArray(int size) {
                return new FragmentConfig[size];
            }
        };

        protected FragmentConfig(String name, int index, String displayName, Drawable icon) {
            super(name, index, displayName, icon);
        }

        public static FragmentConfig create(String name, int index, String displayName, Drawable icon){
            return new FragmentConfig(name, index, displayName, icon);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        protected FragmentConfig(Parcel in) {
            super(in);
        }
    }

    /**
     * The host activity, set in onAttach and cleared in onDetach; callers null-check it because it
     * is absent while detached.
     */
    private IOnFragmentInteractionListener mListener;

    /**
     * Created only in onFirstUserVisible, so it stays null until then; onDestroy checks for that
     * before detaching.
     */
    private MultiContactTreePresenter mPresenter;
    private ProgressBar mLoadingView;
    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;
    private RecyclerView mMultiContactRecyclerView;

    @Override
    public FragmentConfig getFragmentConfig() {
        return (FragmentConfig) super.getFragmentConfig();
    }

    /**
     * Sets the config directly and also parcels it into the arguments under arg_fragment_config.
     */
    public static GzbMultiContactTreeLayoutFragment newInstance(FragmentConfig config) {
        GzbMultiContactTreeLayoutFragment fragment = new GzbMultiContactTreeLayoutFragment();
        fragment.mFragmentConfig = config;
        Bundle args = new Bundle();
        args.putParcelable("arg_fragment_config", config);
        fragment.setArguments(args);
        return fragment;
    }

    protected EventBus getEventBus() {
        return EventBus.getDefault();
    }

    public GzbMultiContactTreeLayoutFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that is not a listener fails at once with a RuntimeException
        // instead of leaving mListener null.
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            mListener.onAttachFragment(this);
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement IOnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mListener != null) {
            mListener.onDetachFragment(this);
            mListener = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    protected void onFirstUserVisible() {
        super.onFirstUserVisible();
        // Registration comes before reloadContacts so the presenter's result can reach onEvent.
        // Because onEvent is sticky, a sticky event posted earlier is also delivered on
        // registration.
        getEventBus().register(this);
        mPresenter = new MultiContactTreePresenter(getContext());
        mPresenter.attachFragment(this);
        mPresenter.reloadContacts();
    }

    /**
     * Requests write and read contacts together, pairing each permission with its code in order.
     * Those are the codes the proxy's denied and customRationale switch on.
     */
    private void requestPermissions() {
        PermissionRequester.get(this)
                .requestForce(true)
                .requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS})
                .requestCodes(new int[]{CODE_REQUEST_WRITE_CONTACTS, CODE_REQUEST_READ_CONTACTS})
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Forwards the request code and grant results to PermissionRequester before the base
        // handling, keeping the library's callback path informed.
        PermissionRequester.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * These equal 4098 and 4099, the literal values matched in the proxy.
     */
    private static final int CODE_REQUEST_WRITE_CONTACTS = 0x1002;
    private static final int CODE_REQUEST_READ_CONTACTS = 0x1003;

    /**
     * The code is ignored: denial of either permission shows the same settings dialog.
     */
    public void denied(int code) {
        showApplyPermissionDialog();
    }

    private void showApplyPermissionDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.apply_for_permission_dialog_title)
                .setMessage("在设置-应用权限管理中开启通讯录权限，以确保功能正常使用")
                .setPositiveButton(R.string.goto_to_app_list_in_setting,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(@NonNull DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Opens the system's application management list rather than a
                                // page for this app, so the user must find the app there to enable
                                // contacts.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getActivity().startActivity(intent);
                            }
                        }
                )
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    @Override
    protected void onUserVisible() {
        super.onUserVisible();
        // Either permission being denied is enough to prompt, and with both granted nothing is
        // shown. This check runs on every onUserVisible call, so the prompt keeps returning until
        // both are granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CONTACTS)
                == PackageManager.PERMISSION_DENIED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_DENIED) {
            GzbDialogUtils.showCommonDialog(
                    getActivity(),
                    getString(R.string.warm_prompt),
                    getString(R.string.use_contact_permission_tips),
                    false,
                    null,
                    getString(R.string.confirm),
                    null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Only the confirm button is wired, and it starts the system request
                            // for both permissions.
                            requestPermissions();
                        }
                    }
            ).show();
        }
    }

    /**
     * Asks again with requestOnRationale when the proxy reports a rationale case for either code.
     */
    public void rationale(int code) {
        // The code argument is unused. Both permissions are requested again with both codes, as in
        // requestPermissions, but through requestOnRationale.
        PermissionRequester.get(this)
                .requestOnRationale()
                .requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS})
                .requestCodes(new int[]{CODE_REQUEST_WRITE_CONTACTS, CODE_REQUEST_READ_CONTACTS})
                .request();
    }


    @Override
    public void onFragmentSelected() {
        // Selecting this tab asks the host to show its search bar, but only while attached.
        if (mListener != null) {
            mListener.onShowSearchBar(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because registration happens only in onFirstUserVisible, which may never have
        // run before the fragment is destroyed.
        if (getEventBus().isRegistered(this)) {
            getEventBus().unregister(this);
        }
        if (mPresenter != null) {
            mPresenter.detachFragment(this);
            mPresenter = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are built here; contacts load later in onFirstUserVisible, so the loading
        // bar stays as laid out until onEvent hides it.
        View view = inflater.inflate(R.layout.gzb_fragment_multi_contact, container, false);
        setupProgressLoading(view);
        setupList(view);
        return view;
    }

    private void setupProgressLoading(View view) {
        mLoadingView = (ProgressBar) getViewById(view, R.id.progress_loading);
        // Tints the indeterminate spinner with the theme accent color, passing green_009688 as the
        // alternative color resource.
        final int colorAccent = ThemeUtils.getAccentColor(view.getContext(), R.attr.colorAccent,
                R.color.green_009688);
        final CircularProgressDrawable drawable = new CircularProgressDrawable(colorAccent, getResources().getDimension(R.dimen.circular_progress_border));
        mLoadingView.setIndeterminateDrawable(drawable);
    }

    private void setupList(View rootView) {
        mEmptyLayout = (RelativeLayout) getViewById(rootView, R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(rootView, R.id.empty_textView);
        mEmptyTextView.setText(R.string.multi_contact_empty_tips);

        mMultiContactRecyclerView = (RecyclerView) getViewById(rootView, R.id.ryv_multi_contact_list);
        RecyclerView recyclerView = mMultiContactRecyclerView;
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
        // The RecyclerView's size does not follow its contents. With no item animator, replacing
        // the whole list through setItems shows no change animations.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(new TreeContactAdapter());
    }

    /**
     * Casts back the adapter installed in setupList, so it is valid only after onCreateView.
     */
    private TreeContactAdapter getMultiContactAdapter() {
        return (TreeContactAdapter) mMultiContactRecyclerView.getAdapter();
    }

    /**
     * Runs on the main thread so it can touch views directly. It assumes onCreateView has run,
     * since the loading bar and recycler are used without null checks.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(MultiContactTreePresenter.ContactListEvent event) {
        mLoadingView.setVisibility(View.GONE);
        // The list mixes ContactSection and ContactSection.SubContactInfo entries, and the same
        // list goes both to the adapter and to the badge check.
        final List<Object> items = event.items;
        getMultiContactAdapter().setItems(items);
        notifyMultiContactChanged(items);

    }

    /**
     * Scans until the first changed entry: a section counts if hasChangedSubContact is true, a
     * sub-contact if its hasChanged flag is set, and other objects are skipped. Example: for
     * [unchanged section, sub-contact with hasChanged] the loop stops at the second item with the
     * flag true.
     */
    private void notifyMultiContactChanged(@NonNull List<Object> items) {
        boolean hasChangedItems = false;
        for (Object object : items) {
            if (object instanceof ContactSection) {
                if (((ContactSection) object).hasChangedSubContact()) {
                    hasChangedItems = true;
                    break;
                }
            } else if (object instanceof ContactSection.SubContactInfo) {
                if (((ContactSection.SubContactInfo) object).hasChanged) {
                    hasChangedItems = true;
                    break;
                }
            }
        }

        // When something changed and the fragment is not visible to the user, updateNumber is
        // called with 1 for the contacts key; when it is visible, nothing is done. With no
        // changes, including an empty list, the contacts badge is removed.
        if (hasChangedItems) {
            if (!getUserVisibleHint()) {
                RedMindManager.getInstance().updateNumber("contacts", 1);
            }
        } else {
            RedMindManager.getInstance().removeRedMind("contacts");
        }
    }
}
