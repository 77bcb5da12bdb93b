/*
 * Builds a small popup with two text entries, "send" and "received", both wired to one
 * caller-supplied click listener. The popup sizes itself to its inflated layout's content.
 */
package com.ralnebex.redpacketui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralnebex.redpacketui.R;

public class ChooseRecordPopup extends PopupWindow {

    public ChooseRecordPopup(Context context, View.OnClickListener clickListener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.rp_choose_record_popup_layout, null);
        TextView tvSend = (TextView) contentView.findViewById(R.id.tv_choose_send);
        TextView tvReceived = (TextView) contentView.findViewById(R.id.tv_choose_received);
        // Both entries share one listener, so the caller must tell them apart by view id
        // (tv_choose_send or tv_choose_received).
        tvSend.setOnClickListener(clickListener);
        tvReceived.setOnClickListener(clickListener);
        setContentView(contentView);

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // It is focusable so it takes key input while shown. The background is an almost fully
        // transparent white drawable.
        setFocusable(true);
        setBackgroundDrawable(new ColorDrawable(0x0BFFFFFF));
    }
}
