/*
 * Base for the main-screen tab fragments, each carrying a FragmentConfig with an id, order, title
 * and icon. The config travels in the fragment arguments and is read back in onCreate. Fragments
 * sort by its order value through compareTo, and each subclass reacts when its tab is selected.
 */
package com.renlelia.gzb.ui.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;

public abstract class GzbBaseMainFragment extends BaseFragment implements Comparable<GzbBaseMainFragment>{
    protected static final String ARG_FRAGMENT_CONFIG = "arg_fragment_config";
    protected FragmentConfig mFragmentConfig;

    @Override
    protected void initViews() {

    }

    @Override
    public int compareTo(GzbBaseMainFragment o) {
        // Sorts in ascending order, so a fragment with order 1 comes before one with order 3. Both
        // fragments need a config set.
        return ((Integer) mFragmentConfig.getOrder()).compareTo(o.mFragmentConfig.getOrder());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces mFragmentConfig with the config stored in the arguments, whenever there are
        // arguments.
        if (getArguments() != null) {
            mFragmentConfig = getArguments().getParcelable(ARG_FRAGMENT_CONFIG);
        }
    }

    public abstract void onFragmentSelected();

    public FragmentConfig getFragmentConfig() {
        return mFragmentConfig;
    }

    public interface IOnFragmentInteractionListener extends IOnFragmentInteractionBaseListener {
        void onShowSearchBar(boolean show);
    }

    public static class FragmentConfig implements Parcelable {
        private String mID;
        private int mOrder;
        private String mTitle;
        private Drawable mIcon;

        protected FragmentConfig(String id, int order, String title, Drawable icon) {
            mID = id;
            mOrder = order;
            mTitle = title;
            mIcon = icon;
        }

        public static FragmentConfig create(String id, int order, String title, Drawable icon){
            return new FragmentConfig(id, order, title, icon);
        }

        public String getID() {
            return mID;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the id, order and title only. The icon is not parceled, so a config rebuilt
            // from a parcel has a null icon.
            dest.writeString(this.mID);
            dest.writeInt(this.mOrder);
            dest.writeString(this.mTitle);
        }

        protected FragmentConfig(Parcel in) {
            // Must read the fields in the same order that writeToParcel writes them: id, order,
            // title.
            this.mID = in.readString();
            this.mOrder = in.readInt();
            this.mTitle = in.readString();
        }

        public static final Parcelable.Creator<FragmentConfig> CREATOR = new Parcelable.Creator<FragmentConfig>() {
            @Override
            public FragmentConfig createFromParcel(Parcel source) {
                return new FragmentConfig(source);
            }

            @Override
            public FragmentConfig[] newArray(int size) {
                return new FragmentConfig[size];
            }
        };

        public int getOrder() {
            return mOrder;
        }

        public String getTitle() {
            return mTitle;
        }

        public Drawable getIcon() {
            return mIcon;
        }
    }
}
