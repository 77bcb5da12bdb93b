/*
 * Lists the tenements a user can pick from, read with a raw SQL query over the tenements table.
 * newInstance packs the pick options into fragment arguments, onCreateView reads them back into
 * fields, and onActivityCreated builds the data source and adapter from those fields. When the
 * lowest bit of the pick-from flags is set, it also starts a loader whose callbacks build the
 * query and push the results into the adapter. TenementCursorLoader turns each cursor row into a
 * PickFriendItem in the background. Destroying the view destroys the loader and drops the
 * callbacks, so the next view starts a fresh loader.
 */
package com.renlelia.gzb.ui.fragment.pick;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvitec.sdk.dba.organization.TenementsTable;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.utils.CollectionUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.pick.PickMemberMainRecylerAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.loader.RawQueryLoader;
import com.renlelia.gzb.model.pick.PickDataSource;
import com.renlelia.gzb.model.pick.PickFriendItem;
import com.renlelia.gzb.model.pick.PickItem;
import com.renlelia.gzb.model.pick.PickUserItem;

import java.util.ArrayList;
import java.util.List;

public class GzbPickMemberMainFragment extends BaseFragment {

    private static final String TAG = GzbPickMemberMainFragment.class.getSimpleName();
    /**
     * Used both to start and to destroy the loader, so it must stay unique within this fragment's
     * LoaderManager.
     */
    private static final int TENEMENT_LOADER_ID = 0x9FBB;

    private RecyclerView mRecyclerView;
    private ArrayList<String> mExcludeTids;
    private PickDataSource mDataSource;
    private PickMemberMainRecylerAdapter<PickItem> mRecylerAdapter;
    /**
     * These defaults match the fallbacks read in onCreateView and apply when the fragment has no
     * arguments.
     */
    private int mPickFrom = 1;
    private int mPickType = 2;
    private int mMaxCnt = Integer.MAX_VALUE;
    private int mMinCnt = -1;
    private boolean mSupportDepart = false;
    private boolean mSupportSelectAll = false;
    private LoaderManager.LoaderCallbacks<List<PickFriendItem>> mTenementLoaderCallbacks;

    /**
     * The bundle keys written here must match the ones read in onCreateView. A null or empty
     * excludeTids adds no exclusion clause to the query.
     */
    public static GzbPickMemberMainFragment newInstance(ArrayList<String> excludeTids, int pickFrom, int pickType, int maxCnt, int minCnt, boolean supportDepart, boolean supportSelectAll) {
        GzbPickMemberMainFragment fragment = new GzbPickMemberMainFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("exclude_tid", excludeTids);
        args.putInt("pick_from", pickFrom);
        args.putInt("pick_type", pickType);
        args.putInt("pick_max_count", maxCnt);
        args.putInt("pick_min_count", minCnt);
        args.putBoolean("support_depart", supportDepart);
        args.putBoolean("support_all", supportSelectAll);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.fragment_main_pickmember, null);
        // A layout manager is set here, so the null check in initViews keeps this one instead of
        // replacing it.
        RecyclerView recylerView = (RecyclerView) getViewById(layout, R.id.recyclerView);
        recylerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Without arguments, every pick field keeps its declared default.
        if (getArguments() != null) {
            mExcludeTids = getArguments().getStringArrayList("exclude_tid");
            mPickFrom = getArguments().getInt("pick_from", 1);
            mPickType = getArguments().getInt("pick_type", 2);
            mMaxCnt = getArguments().getInt("pick_max_count", Integer.MAX_VALUE);
            mMinCnt = getArguments().getInt("pick_min_count", -1);
            mSupportDepart = getArguments().getBoolean("support_depart", false);
            mSupportSelectAll = getArguments().getBoolean("support_all", false);
        }
        return layout;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // Only the lowest bit selects the tenement source. For example, pick-from 3 loads
        // tenements and 2 does not.
        if ((mPickFrom & 1) != 0) {
            setupTenementLoader();
        }
    }

    @Override
    protected void initViews() {
        // The RecyclerView is looked up again through getView because onCreateView keeps no
        // reference to the layout.
        mRecyclerView = (RecyclerView) getViewById(getView(), R.id.recyclerView);
        if (mRecyclerView.getLayoutManager() == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            mRecyclerView.setLayoutManager(layoutManager);
        }
        mRecyclerView.setHasFixedSize(true);
        // With no item animator, replacing the whole list in updateItems shows no change
        // animations.
        mRecyclerView.setItemAnimator(null);
        // This must run after onCreateView has read the arguments, because both the data source
        // and the adapter take the pick fields at construction.
        mDataSource = new PickDataSource(getActivity(), mPickFrom);
        mRecylerAdapter = new PickMemberMainRecylerAdapter<>(getActivity(), mDataSource, mPickType, mPickFrom, mMaxCnt, mSupportDepart, mSupportSelectAll, null);
        mRecyclerView.setAdapter(mRecylerAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroying the loader and nulling the callbacks lets setupTenementLoader create new
        // callbacks for the next view. Those callbacks then update the adapter built for that
        // view, not the old one.
        getLoaderManager().destroyLoader(TENEMENT_LOADER_ID);
        mTenementLoaderCallbacks = null;
    }

    private void setupTenementLoader() {
        // The guard keeps initLoader from being called twice while the same view exists.
        if (mTenementLoaderCallbacks == null) {
            mTenementLoaderCallbacks = new LoaderManager.LoaderCallbacks<List<PickFriendItem>>() {
                @Override
                public Loader<List<PickFriendItem>> onCreateLoader(int id, Bundle args) {
                    // The first argument binds the status placeholder. Excluded tids follow in the
                    // same order as their placeholders.
                    List<String> selectionArgs = new ArrayList<>();
                    selectionArgs.add("active");
                    StringBuilder selection = new StringBuilder()
                            .append("SELECT ").append("_id")
                            .append(", ").append("tid")
                            .append(", ").append("icon")
                            .append(", ").append("superadmin")
                            .append(", ").append("shortname")
                            .append(" FROM ").append("tenements")
                            .append(" WHERE ").append("status").append(" = ").append("? ");
                    // For example, with excluded tids a and b the clause becomes AND tid NOT IN
                    // (?,?) and the arguments become active, a, b.
                    if (!CollectionUtils.isEmpty(mExcludeTids)) {
                        selection.append(" AND ").append("tid").append(" NOT IN (");
                        // excluded tenement ids are bound as arguments, one placeholder each
                        for (final String tid : mExcludeTids) {
                            selection.append("?,");
                            selectionArgs.add(String.valueOf(tid));
                        }
                        // Removes the comma left after the last placeholder. This branch runs only
                        // for a non-empty list, so a comma always exists.
                        selection.deleteCharAt(selection.lastIndexOf(","));
                        selection.append(")");
                    }
                    // Rows marked mainCorp sort first, and ties are ordered by ascending tid.
                    selection.append(" ORDER BY ").append("mainCorp").append(" DESC, ").append("tid").append(" ASC;");
                    // The loader receives the tenements table URI together with the finished query
                    // and its arguments in placeholder order.
                    return new GzbPickMemberMainFragment.TenementCursorLoader(
                            getActivity(),
                            new Uri[]{TenementsTable.CONTENT_URI},
                            selection.toString(),
                            selectionArgs.toArray(new String[selectionArgs.size()]));

                }

                @Override
                public void onLoadFinished(Loader<List<PickFriendItem>> loader, List<PickFriendItem> data) {
                    // Replaces the adapter's items with the freshly loaded list.
                    mRecylerAdapter.updateItems(data);
                }

                @Override
                public void onLoaderReset(Loader<List<PickFriendItem>> loader) {
                    // Clears the adapter on reset, because onReleaseResources may empty the list
                    // it was showing.
                    mRecylerAdapter.updateItems((List) null);
                }
            };
            getLoaderManager().initLoader(TENEMENT_LOADER_ID, null, mTenementLoaderCallbacks);
        }
    }

    /**
     * Adds a customer-service row only when that account exists and is interactive. It uses id -1
     * because the row does not come from the tenements table.
     */
    private void setupCustomServiceLoader() {
        PublicAccount publicAccount = GzbIMClient.getInstance().publicAccountModule().getCustomService();
        if (publicAccount != null && publicAccount.isInteractive()) {
            PickUserItem item = PickUserItem.create(-1L, publicAccount.getName(), publicAccount.getIconUrl(), R.drawable.gzb_ic_default_customer_service, GzbJid.getJid(publicAccount.getJid()), 2006, "label_axin");
            mRecylerAdapter.addItem(item);
        }
    }

    public static class TenementCursorLoader extends RawQueryLoader<List<PickFriendItem>> {
        public TenementCursorLoader(@NonNull Context context, @NonNull Uri[] uris, @NonNull String rawQuery, @Nullable String[] selectionArgs) {
            super(context, uris, rawQuery, selectionArgs);
        }

        @Override
        protected List<PickFriendItem> processCursorInBackground(Cursor cursor) {
            // The cursor count only presizes the list. Positions start at 1 and follow query
            // order, so three rows get positions 1, 2 and 3.
            List<PickFriendItem> list = new ArrayList<>(cursor.getCount());
            int position = 1;
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                list.add(PickFriendItem.create(
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getString(cursor.getColumnIndex("shortname")),
                        cursor.getString(cursor.getColumnIndex("icon")),
                        R.drawable.gzb_ic_default_company,
                        cursor.getString(cursor.getColumnIndex("tid")),
                        cursor.getString(cursor.getColumnIndex("superadmin")),
                        position
                ));
                cursor.moveToNext();
                position++;
            }
            return list;
        }

        @Override
        protected void onReleaseResources(List<PickFriendItem> data) {
            if (data != null) {
                data.clear();
            }
        }
    }
}
