/*
 * Lists contact sections produced by MultiContactPresenter, which delivers them as sticky EventBus
 * events. On first visibility the fragment registers on the bus and creates a presenter that
 * reloads contacts. A full-list event replaces the adapter's items and tells the host whether any
 * sub-contact has changed, while a group event refreshes one item. onDestroy unregisters and
 * detaches the presenter. The host activity must implement the nested listener and is told of
 * attach and detach.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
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
import com.renlelia.gzb.adapter.MultiContactAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.model.contact.ContactSection;
import com.renlelia.gzb.presenter.MultiContactPresenter;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbMultiContactFragment extends BaseFragment {

    public static final String TAG = GzbMultiContactFragment.class.getSimpleName();

    /**
     * Host, set in onAttach and cleared in onDetach, so list events after detach skip the
     * notification.
     */
    private IOnFragmentInteractionListener mListener;

    private ProgressBar mLoadingView;
    private RecyclerView mMultiContactRecyclerView;

    private MultiContactPresenter mPresenter;

    private ContentObserver mLocalContactContentObserver;

    private RelativeLayout mEmptyLayout;
    private TextView mEmptyTextView;

    @Override
    protected void initViews() {
    }

    public static GzbMultiContactFragment newInstance() {
        GzbMultiContactFragment fragment = new GzbMultiContactFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Host callback; isNew is true when any sub-contact in the latest list is flagged as changed.
     */
    public interface IOnFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void onMultiContactChanged(boolean isNew);
    }

    /**
     * A protected hook returning the default bus, used for both register and unregister.
     */
    protected EventBus getEventBus() {
        return EventBus.getDefault();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IOnFragmentInteractionListener) {
            mListener = (IOnFragmentInteractionListener) context;
            // The host learns of the fragment as soon as it is attached; onDetach makes the
            // matching call.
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

        // 注册事件总线
        getEventBus().register(this);

        // The presenter is created only after bus registration, so the list it posts from
        // reloadContacts is received.
        mPresenter = new MultiContactPresenter(getContext());
        mPresenter.attachFragment(this);
        mPresenter.reloadContacts();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // 反注册事件总线
        if (getEventBus().isRegistered(this)) {
            getEventBus().unregister(this);
        }

        // mPresenter stays null if the fragment was never shown, hence the check.
        if (mPresenter != null) {
            mPresenter.detachFragment(this);
            mPresenter = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gzb_fragment_multi_contact, container, false);
        // The views are built here rather than in initViews, which is empty, because onEvent needs
        // mLoadingView and the adapter.
        setupProgressLoading(view);
        setupList(view);
        return view;
    }

    private void setupProgressLoading(View view) {
        mLoadingView = (ProgressBar) getViewById(view, R.id.progress_loading);
        // Falls back to the green colour resource when the theme's accent colour cannot be
        // resolved.
        int accentColor = ThemeUtils.getAccentColor(view.getContext(), R.attr.colorAccent, R.color.green_009688);
        mLoadingView.setIndeterminateDrawable(new CircularProgressDrawable(accentColor, getResources().getDimension(R.dimen.circular_progress_border)));
    }

    private void setupList(View view) {
        mEmptyLayout = (RelativeLayout) getViewById(view, R.id.empty_layout);
        mEmptyTextView = (TextView) getViewById(view, R.id.empty_textView);
        mEmptyTextView.setText(R.string.multi_contact_empty_tips);

        mMultiContactRecyclerView = (RecyclerView) getViewById(view, R.id.ryv_multi_contact_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(view.getContext());
        mMultiContactRecyclerView.setLayoutManager(layoutManager);
        mMultiContactRecyclerView.setHasFixedSize(true);
        // No item animator, so refreshItem updates redraw in place without change animations.
        mMultiContactRecyclerView.setItemAnimator(null);
        mMultiContactRecyclerView.setAdapter(new MultiContactAdapter());
    }

    private MultiContactAdapter getMultiContactAdapter() {
        return (MultiContactAdapter) mMultiContactRecyclerView.getAdapter();
    }

    /**
     * Because the event is sticky, registering delivers the last posted list at once, so a
     * recreated fragment gets the previous result. ThreadMode.MAIN makes the view calls safe.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(MultiContactPresenter.ContactListEvent event) {
        mLoadingView.setVisibility(View.GONE);

        final List<ContactSection> groups = event.contactGroups;

        getMultiContactAdapter().setItems(groups);
        notifyMultiContactChanged(groups);
    }

    private void notifyMultiContactChanged(List<ContactSection> groups) {
        // The break leaves only the inner loop; later sections are still scanned, but isNew stays
        // true. Example: sections A (nothing changed) and B (second sub-contact changed) give
        // true.
        boolean isNew = false;
        Iterator it = groups.iterator();
        ContactSection contactSection;
        while (it.hasNext()) {
            contactSection = (ContactSection) it.next();
            List<ContactSection.SubContactInfo> subContacts = contactSection.getSubContacts();
            for (ContactSection.SubContactInfo subContact : subContacts) {
                if (subContact.hasChanged) {
                    isNew = true;
                    break;
                }
            }
        }

        // The host is told even when isNew is false.
        if (mListener != null) {
            mListener.onMultiContactChanged(isNew);
        }
    }

    /**
     * Single-item update: the adapter refreshes one sub-contact inside its group without replacing
     * the list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void onEvent(MultiContactPresenter.ContactGroupEvent event) {
        ContactSection group = event.group;
        ContactSection.SubContactInfo item = event.item;

        getMultiContactAdapter().refreshItem(group, item);
    }
}
