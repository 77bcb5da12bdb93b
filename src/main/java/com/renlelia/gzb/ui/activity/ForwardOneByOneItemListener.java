package com.renlelia.gzb.ui.activity;

/**
 * Outer-instance chain that ForwardConfirmDialogCallback (the confirm-forward dialog callback, an
 * anonymous class in the compiled app) reaches its ChatActivity through:
 * forwardItemListener.menuClickListener.activity.
 * <p>
 * In the compiled app, ChatActivity$4 was the anonymous View.OnClickListener of the multi-select
 * menu (setupMultiSelectedMenu) and ChatActivity$4$1 its "forward one by one" item listener. The
 * current ChatActivity opens the member picker from that item directly, without the dialog, so
 * nothing creates the callback; this class only lets it be built for a given ChatActivity.
 */
class ForwardOneByOneItemListener {

    final Outer menuClickListener;

    ForwardOneByOneItemListener(ChatActivity activity) {
        menuClickListener = new Outer(activity);
    }

    /**
     * Stands for the enclosing ChatActivity$4.
     */
    static final class Outer {
        final ChatActivity activity;

        Outer(ChatActivity activity) {
            this.activity = activity;
        }
    }
}
