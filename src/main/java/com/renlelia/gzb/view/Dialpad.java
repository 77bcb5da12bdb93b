package com.renlelia.gzb.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The phone dial pad of the call tabs: the twelve phone keys plus a row with the call and delete
 * keys. A tap is reported with its key code and the DTMF tone to play (the call and delete keys
 * carry no tone); a long press on 0, * or delete is reported too, so that the host can insert
 * "+", "," or clear the number.
 */
public class Dialpad extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Receives the keys of the pad.
     */
    public interface OnDialKeyListener {
        /**
         * @param keyCode       a KeyEvent key code (digits, star, pound, call or delete)
         * @param dialToneToPlay a ToneGenerator DTMF tone, or 501 for no tone
         */
        void onTrigger(int keyCode, int dialToneToPlay);

        /**
         * @param keyCode the KeyEvent key code that was long-pressed
         */
        void onLongPressed(int keyCode);

        /**
         * @return true when the listener consumed the back key (e.g. it closed its dial pad)
         */
        boolean onBackKeyDown(int keyCode, KeyEvent event);
    }

    private OnDialKeyListener mOnDialKeyListener;

    public Dialpad(Context context) {
        this(context, null);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Dialpad(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        DialpadKeyBuilder.addDigitRows(this, Color.BLACK, this, this);

        LinearLayout actions = DialpadKeyBuilder.newRow(context);
        actions.addView(new View(context), DialpadKeyBuilder.newCellParams());
        TextView call = DialpadKeyBuilder.createKey(context, "\u260E", null, 0xFF00BB00);
        call.setTag(new int[]{KeyEvent.KEYCODE_CALL, DialpadKeyBuilder.NO_TONE});
        call.setOnClickListener(this);
        actions.addView(call, DialpadKeyBuilder.newCellParams());
        TextView delete = DialpadKeyBuilder.createKey(context, "\u232B", null, Color.GRAY);
        delete.setTag(new int[]{KeyEvent.KEYCODE_DEL, DialpadKeyBuilder.NO_TONE});
        delete.setOnClickListener(this);
        delete.setOnLongClickListener(this);
        actions.addView(delete, DialpadKeyBuilder.newCellParams());
        addView(actions, DialpadKeyBuilder.newRowParams());
    }

    public void setOnDialKeyListener(OnDialKeyListener listener) {
        mOnDialKeyListener = listener;
    }

    @Override
    public void onClick(View v) {
        int[] key = DialpadKeyBuilder.keyOf(v);
        if (key != null && mOnDialKeyListener != null) {
            mOnDialKeyListener.onTrigger(key[0], key[1]);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int[] key = DialpadKeyBuilder.keyOf(v);
        if (key == null || mOnDialKeyListener == null) {
            return false;
        }
        switch (key[0]) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_STAR:
            case KeyEvent.KEYCODE_DEL:
                mOnDialKeyListener.onLongPressed(key[0]);
                return true;
            default:
                return false;
        }
    }
}
