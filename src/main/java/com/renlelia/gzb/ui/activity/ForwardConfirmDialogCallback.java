/*
 * Handles the buttons of the dialog that confirms a message forward. Confirming clears the shared
 * contact pick list and opens the member picker for the given message ids, so ChatActivity
 * receives the result under REQUEST_PICKMEMBER_FORWARD_MSG_LIST. Cancelling only closes the
 * dialog.
 */
package com.renlelia.gzb.ui.activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.sdk.im.GzbIMClient;
import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.PickMemberUtils;

import java.util.ArrayList;

/**
 * 确认转发消息的对话框按钮回调
 */
class ForwardConfirmDialogCallback extends MaterialDialog.ButtonCallback {
    /**
     * Reference to the enclosing callback, used to reach the ChatActivity through menuClickListener.activity.
     */
    final ForwardOneByOneItemListener forwardItemListener;
    /**
     * Ids of the messages to forward, passed unchanged to the member picker.
     */
    final ArrayList msgIds;

    ForwardConfirmDialogCallback(ForwardOneByOneItemListener outer, ArrayList msgIds) {
        super();
        forwardItemListener = outer;
        this.msgIds = msgIds;
    }

    @Override
    public void onPositive(MaterialDialog dialog) {
        dialog.dismiss();
        // The selection is cleared first, so the picker starts without members left over from an
        // earlier pick.
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        forwardItemListener.menuClickListener.activity.startActivityForResult(PickMemberUtils.openPickMemberForwardMsg(forwardItemListener.menuClickListener.activity,
                forwardItemListener.menuClickListener.activity.getString(R.string.forward_pick_title), msgIds), ChatActivity.REQUEST_PICKMEMBER_FORWARD_MSG_LIST);
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
        dialog.dismiss();
    }
}
