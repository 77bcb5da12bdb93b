package com.renlelia.gzb.ui.activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.syvitec.sdk.im.GzbIMClient;
import com.renlelia.gzb.R;
import com.renlelia.gzb.utils.PickMemberUtils;

import java.util.ArrayList;

/**
 * 确认转发消息的对话框按钮回调
 */
class ChatActivity$4$1$1 extends MaterialDialog.ButtonCallback {
    /**
     * Reference to the enclosing callback, used to reach the ChatActivity through this$1.this$0.
     */
    final ChatActivity$4$1 this$2;
    final ArrayList val$msgIds;

    ChatActivity$4$1$1(ChatActivity$4$1 outer, ArrayList msgIds) {
        super();
        this$2 = outer;
        val$msgIds = msgIds;
    }

    /**
     * Clears any earlier pick list before the member picker opens, so the forward starts with no
     * one selected.
     */
    @Override
    public void onPositive(MaterialDialog dialog) {
        dialog.dismiss();
        GzbIMClient.getInstance().contactModule().getPickList().clearPickList();
        this$2.this$1.this$0.startActivityForResult(PickMemberUtils.openPickMemberForwardMsg(this$2.this$1.this$0,
                this$2.this$1.this$0.getString(R.string.forward_pick_title), val$msgIds), 888);
    }

    @Override
    public void onNegative(MaterialDialog dialog) {
        dialog.dismiss();
    }
}
