/*
 * Pops up a half-screen-width menu with four actions: save, share, copy link and open in browser.
 * The Activity constructor inflates the menu layout, sizes the window and wires a click handler on
 * each row. It also adds a touch handler that dismisses the popup on taps above the menu panel.
 * Each row click first dismisses the popup and then calls the matching method on the listener from
 * setPhotoMenuClickListener, so the listener must be registered before the user taps.
 */
package com.renlelia.gzb.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.syvitec.uisdk.R;

public class GzbMenuPopupWindow extends PopupWindow {

    public interface PhotoMenuClickListener{
        void onSave();
        void onShare();
        void onCopy();
        void onOpen();
    }

    /**
     * Null until setPhotoMenuClickListener is called; until then row clicks only dismiss the
     * popup.
     */
    private PhotoMenuClickListener menuClickListener;

    private View mMenuView;
    public GzbMenuPopupWindow(Context context) {
    }


    /**
     * Public references to the four rows, filled in by the Activity constructor.
     */
    public LinearLayout mPhotoSave;
    public LinearLayout mPhotoShare;
    public LinearLayout mCopyLink;
    public LinearLayout mOpenInBorswer;

    @SuppressWarnings("deprecation")
    public GzbMenuPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMenuView = inflater.inflate(R.layout.gzb_menu_popview, null);

        // Raw display width in pixels from the deprecated Display.getWidth, which the suppression
        // annotation covers.
        int metricWidth = context.getWindowManager().getDefaultDisplay().getWidth();


        this.setContentView(mMenuView);
        // Half the width minus a fixed 80 pixels; on a 1080-pixel-wide display the popup is 460
        // pixels wide.
        this.setWidth(metricWidth / 2 - 80);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        // Fully transparent background, so only the inflated layout's own drawing is visible.
        ColorDrawable dw = new ColorDrawable(0x00000000);
        this.setBackgroundDrawable(dw);

        mMenuView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Top of the menu panel inside the root view; touches with a smaller y lie in the
                // area above the panel.
                int height = mMenuView.findViewById(R.id.photo_pop_layout).getTop();
                int y=(int) event.getY();
                switch (event.getAction()) {

                    case MotionEvent.ACTION_UP:
                        // Only the finger lift is checked, so a tap released above the panel
                        // closes the popup while touches inside it do not.
                        if (y<height) {
                            dismiss();
                        }
                        break;
                }
                // Returning true consumes every touch event delivered to the root view.
                return true;
            }
        });

        mPhotoSave = (LinearLayout) mMenuView.findViewById(R.id.menu_save_photo);
        mPhotoSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means the listener runs with the popup already
                // closed.
                GzbMenuPopupWindow.this.dismiss();
                if(menuClickListener != null){
                    menuClickListener.onSave();
                }

            }
        });
        mPhotoShare = (LinearLayout) mMenuView.findViewById(R.id.menu_share_photo);
        mPhotoShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GzbMenuPopupWindow.this.dismiss();
                if(menuClickListener != null){
                    menuClickListener.onShare();
                }

            }
        });
        mCopyLink = (LinearLayout) mMenuView.findViewById(R.id.menu_copy_link);
        mCopyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GzbMenuPopupWindow.this.dismiss();
                if(menuClickListener != null){
                    menuClickListener.onCopy();
                }

            }
        });
        mOpenInBorswer = (LinearLayout) mMenuView.findViewById(R.id.menu_open_bowser);
        mOpenInBorswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GzbMenuPopupWindow.this.dismiss();
                if(menuClickListener != null){
                    menuClickListener.onOpen();
                }

            }
        });
    }

    /**
     * Replaces any earlier listener; passing null turns row clicks into plain dismissals.
     */
    public void setPhotoMenuClickListener(
            PhotoMenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

}
