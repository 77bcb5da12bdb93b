/*
 * Shows a DTMF dialpad as a dialog for one call. Each key pressed appends its digit to a text
 * field and, when the host activity implements OnDtmfListener, forwards the call id from the
 * arguments together with the key index and code. newInstance stores the call id, and
 * onCreateDialog builds an AlertDialog around the inflated layout.
 */
package com.renlelia.gzb.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.uisdk.R;
import com.renlelia.gzb.view.DtmfCallDialpad;

/**
 * dtmf拨号器
 */
public class GzbDtmfDialogFragment extends DialogFragment implements View.OnClickListener, DtmfCallDialpad.OnDialKeyListener{

    private static final String TAG = "DtmfDialogFragment";

    private static int DIALOG_THEM = R.style.commonDialog;
    private static final String CALL_ID = "call_id";

    private TextView mNumTextView;

    public static GzbDtmfDialogFragment newInstance(int callId) {
        GzbDtmfDialogFragment fragment = new GzbDtmfDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(CALL_ID, callId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the shared dialog theme before the dialog is created.
        setStyle(STYLE_NORMAL, DIALOG_THEM);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The container is null because the AlertDialog holds the view rather than a parent
        // ViewGroup.
        return builder.setView(getCustomView(inflater, null,savedInstanceState)).create();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public View getCustomView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.gzb_dtmf_dialog, container, false);
        final DtmfCallDialpad dialpad =(DtmfCallDialpad) view.findViewById(R.id.dialPad);
        dialpad.setForceWidth(true);
        // Key presses come back to this fragment through onTrigger, which also writes into the
        // digits text view kept below.
        dialpad.setOnDialKeyListener(this);
        mNumTextView=(TextView) view.findViewById(R.id.digitsText);
        return view;
    }

    @Override
    public void onTrigger(int keyIndex, int keyCode) {
        if(mNumTextView!=null){
            // keyIndex is used as an Android key code, and getNumber maps it to its character, for
            // example KEYCODE_5 to '5'.
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyIndex);
            char c = event.getNumber();
            StringBuilder digits=new StringBuilder(mNumTextView.getText()).append(c);
            mNumTextView.setText(digits.toString());
        }

        if(getActivity()instanceof OnDtmfListener){
            // getInt returns 0 when the argument is missing.
            Integer callId = getArguments().getInt(CALL_ID);
            if(callId!=null){
                ((OnDtmfListener)getActivity()).OnDtmf(callId, keyIndex, keyCode);
            }else{
                Logger.d(TAG,"Impossible to find the call associated to this view");
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            default:
                break;
        }
    }

    /**
     * Implemented by the host activity to send the tone for the given call.
     */
    public interface OnDtmfListener{
        void OnDtmf(int callId, int keyIndex, int keyCode);
    }
}
