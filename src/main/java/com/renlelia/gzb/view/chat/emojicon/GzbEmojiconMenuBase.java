package com.renlelia.gzb.view.chat.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renlelia.gzb.model.chat.emojicon.GzbEmojicon;

/**
 * Base of the emoji panels under the chat input: it only knows the listener that hears which
 * emoji was picked and when delete was pressed. A custom panel can take the default one's place
 * (GzbChatInputMenu.setCustomEmojiconMenu).
 */
public class GzbEmojiconMenuBase extends LinearLayout {

    protected GzbEmojiconMenuListener listener;

    public GzbEmojiconMenuBase(Context context) {
        super(context);
    }

    public GzbEmojiconMenuBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GzbEmojiconMenuBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setEmojiconMenuListener(GzbEmojiconMenuListener listener) {
        this.listener = listener;
    }

    /**
     * Hears the panel.
     */
    public interface GzbEmojiconMenuListener {
        /**
         * An emoji or big expression was tapped.
         */
        void onExpressionClicked(GzbEmojicon emojicon);

        /**
         * The delete key was tapped.
         */
        void onDeleteImageClicked();
    }
}
