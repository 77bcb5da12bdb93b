/*
 * Shows a bitmap preview with two buttons: one deletes the file at the stored uri and asks the
 * host to go back to recording, the other hands the uri back to the host. The uri and bitmap come
 * from newInstance, and after recreation only the uri is restored from the arguments. The host
 * activity must implement the nested listener, which is checked on attach.
 */
package com.renlelia.gzb.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.FileSizeUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link IPlayImageFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PreViewImageFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PreViewImageFragment extends BaseFragment {

    private static final String TAG = "PreViewImageFragment";

    /**
     * Argument key under which newInstance stores the uri.
     */
    public static final String DATA = "URL";

    private IPlayImageFragmentInteractionListener mListener;
    private ImageView playView;
    private String uri;
    /**
     * Set only by newInstance; when it is null, playView is left as the layout defines it.
     */
    private Bitmap mBitmap;
    private ImageView mReturnImg;
    private ImageView mOkImg;

    /**
     * uri is also kept in the arguments so it survives recreation; the bitmap is kept only in a
     * field and is lost if the system recreates the fragment.
     */
    public static PreViewImageFragment newInstance(String uri, Bitmap bitmap) {
        PreViewImageFragment fragment = new PreViewImageFragment();
        Bundle args = new Bundle();
        args.putString(DATA, uri);
        fragment.setArguments(args);
        fragment.uri = uri;
        fragment.mBitmap = bitmap;
        return fragment;
    }

    public PreViewImageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener interface fails with RuntimeException.
        if (context instanceof IPlayImageFragmentInteractionListener)
            mListener = (IPlayImageFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString()
                    + " must implement ICamera2VideoFragmentInteractionListener");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Tells the host this fragment is leaving before the listener is dropped.
        mListener.onDetachFragment(this);
        mListener = null;
    }

    /**
     * Inflate the layout for this fragment
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_image, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.d(TAG, "on view created");
        // Falls back to the arguments only when the field is unset, as after the system recreates
        // the fragment.
        if (uri == null && getArguments() != null)
            uri = getArguments().getString(DATA);
        initViews();
    }

    @Override
    protected void initViews() {
        playView = (ImageView) getViewById(getView(), R.id.playView);
        mReturnImg = (ImageView) getViewById(getView(), R.id.return_img);
        mOkImg = (ImageView) getViewById(getView(), R.id.ok_img);
        if (mBitmap != null)
            playView.setImageBitmap(mBitmap);
        mReturnImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is deleted before the host is notified, so the discarded image is
                // already gone when the record view is shown.
                FileSizeUtils.deleteFile(uri);
                if(mListener != null){
                    mListener.onShowRecordView();
                }
            }
        });
        mOkImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    // Confirms by passing back the uri unchanged; the file is kept.
                    mListener.onReturnImage(uri);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public interface IPlayImageFragmentInteractionListener extends IOnFragmentInteractionBaseListener{
        void onShowRecordView();

        void onReturnImage(String videoUri);
    }

}
