package com.renlelia.gzb.ui.activity;

/**
 * Outer-instance chain that ForwardConfirmDialogCallback (the confirm-forward dialog callback, an
 * anonymous class in the compiled app) reaches its ChatActivity through: forwardItemListener.this$1.this$0.
 * <p>
 * In the compiled app, ChatActivity$4 was the anonymous View.OnClickListener of the multi-select
 * menu (setupMultiSelectedMenu) and ChatActivity$4$1 its "forward one by one" item listener. The
 * current ChatActivity opens the member picker from that item directly, without the dialog, so
 * nothing creates the callback; this class only lets it be built for a given ChatActivity.
 */
class ChatActivity$4$1 {

    final Outer this$1;

    ChatActivity$4$1(ChatActivity activity) {
        this$1 = new Outer(activity);
    }

    /**
     * Stands for the enclosing ChatActivity$4.
     */
    static final class Outer {
        final ChatActivity this$0;

        Outer(ChatActivity activity) {
            this$0 = activity;
        }
    }
}
