/*
 * Shows one local contact's name and number and lets the user call it, or call, text or copy the
 * number from a long-press menu. onCreate reads the name, the number and an interaction flag from
 * intent extras before setting up views and listeners, which both depend on them. Calls go through
 * CallMenuUtils when the contact module reports a voice gateway, and through PhoneUtil otherwise.
 * The long-press menu is a QuickAction anchored on the number view, and its item ids select the
 * action in showQuickAction.
 */
package com.renlelia.gzb.ui.activity;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.CallMenuUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.PhoneUtil;
import com.renlelia.gzb.view.MenuItem;
import com.renlelia.gzb.view.QuickAction;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;

public class LocalNameCardActivity extends BaseActivity {
    private static final String TAG = "LocalNameCardActivity";

    private ImageView mAvatarImg;
    private TextView  mNameText;
    private TextView  mPhoneNumText;
    private ImageView mCallIcon;

    private String mName;
    private String mPhoneNum;

    /**
     * Ids of the quick menu items; onItemClick switches on them, so each must be distinct.
     */
    private static final int ID_COPY    = 0;
    private static final int ID_GSM_MSG = 1;
    private static final int ID_GSM_CALL = 2;

    //是否开放呼叫及短信等交互
    private boolean mIsInteractive = true;

    @Override
    protected boolean isWaterMarkEnable() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_local_namecard);

        // These extras are read before initViews and setListeners, because both use them.
        mName = getIntent().getStringExtra("callName");
        mPhoneNum = getIntent().getStringExtra("callNum");
        mIsInteractive = getIntent().getBooleanExtra("is_interactive", true);

        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void initViews() {
        mAvatarImg = (ImageView) getViewById(R.id.avatar_img);
        mNameText = (TextView) getViewById(R.id.name_text);
        mPhoneNumText = (TextView) getViewById(R.id.phonenum_text);
        mCallIcon = (ImageView) getViewById(R.id.call_icon);

        //不开放交互时隐藏呼叫按钮
        if (!mIsInteractive) {
            // INVISIBLE rather than GONE keeps the space these views take, so the rest of the
            // layout stays in place.
            mCallIcon.setVisibility(View.INVISIBLE);
            getViewById(R.id.call_text).setVisibility(View.INVISIBLE);
        }

        // Always shows the default circular user drawable; no per-contact image is loaded.
        GzbAvatarUtils.setCircleAvatar(LocalNameCardActivity.this, mAvatarImg, GzbAvatarUtils.getDefaultUserCircleDrawable(this), null);
        mNameText.setText(mName);
        mPhoneNumText.setText(mPhoneNum);
    }

    @Override
    protected void setListeners() {
        mCallIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The gateway check runs at click time. With a gateway, the number is wrapped in a
                // CallNumber with ShowMode.SHOW and handed to CallMenuUtils; without one,
                // PhoneUtil places the call.
                if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {
                    CallNumber callnumber = new CallNumber();
                    callnumber.setCallNumber(mPhoneNum);
                    callnumber.setShowMode(ShowMode.SHOW);
                    CallMenuUtils.callPhoneNumber(LocalNameCardActivity.this, callnumber, null);
                } else {
                    PhoneUtil.callPhone(LocalNameCardActivity.this, mPhoneNum);
                }
            }
        });

        //仅在开放交互时长按号码弹出呼叫、短信及复制菜单
        if (mIsInteractive) {
            mPhoneNumText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Items are added in the order call, message, copy, and each carries one of
                    // the ids the click handler switches on.
                    List<MenuItem> menuItems = new ArrayList<>();
                    MenuItem menuItem = new MenuItem(ID_GSM_CALL, getString(R.string.menu_call),
                            getResources().getDrawable(R.drawable.drawable_black_00000000));
                    menuItems.add(menuItem);
                    menuItem = new MenuItem(ID_GSM_MSG, getString(R.string.menu_msg),
                            getResources().getDrawable(R.drawable.drawable_black_00000000));
                    menuItems.add(menuItem);
                    menuItem = new MenuItem(ID_COPY, getString(R.string.copy),
                            getResources().getDrawable(R.drawable.drawable_black_00000000));
                    menuItems.add(menuItem);
                    showQuickAction(LocalNameCardActivity.this, v, menuItems);
                    // Returns false, so the long click is reported as not consumed.
                    return false;
                }
            });
        }
    }


    @Override
    protected void initToolBar(){
        GzbToolBar toolbar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        this.setSupportActionBar(toolbar);

        toolbar.setTitle(getResources().getString(R.string.detail_info));

        toolbar.setRightLayoutVisibility(View.GONE);

        toolbar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Builds a horizontal QuickAction from the given items and handles their clicks by id. Copy
     * and message act on the anchor's current text, while call uses mPhoneNum.
     */
    private void showQuickAction(final Context context, View anchor, List<MenuItem> menuItems) {
        QuickAction quickMenu = new QuickAction(context, QuickAction.HORIZONTAL);
        quickMenu.setAnimStyle(QuickAction.ANIM_REFLECT);
        for (MenuItem menuItem : menuItems) {
            quickMenu.addActionItem(menuItem);
        }
        //setting listener for item click
        quickMenu.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // The anchor is mPhoneNumText here, so the text is the number shown on screen.
                TextView view = (TextView) source.getAnchorView();
                final String number = view.getText().toString();
                switch (actionId) {
                    case ID_COPY:
                        try {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(null, number);
                            clipboard.setPrimaryClip(clip);
                            Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT)
                                    .show();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    case ID_GSM_MSG:
                        Intent smsIntent = new Intent();
                        smsIntent.setAction(Intent.ACTION_SENDTO);
                        // A trimmed number longer than 11 characters, such as one of 13, is first
                        // passed through PhoneUtil.intercepPhoneNumWithPrefix; one of 11 or fewer
                        // is used as is.
                        if (number.trim().length() > 11) {
                            smsIntent.setData(Uri.parse("smsto:" + PhoneUtil.intercepPhoneNumWithPrefix(number)));
                        } else {
                            smsIntent.setData(Uri.parse("smsto:" + number));
                        }

                        // This implicit intent may have no handler on a device with no SMS app,
                        // in which case ActivityNotFoundException is caught here.
                        try {
                            context.startActivity(smsIntent);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case ID_GSM_CALL:
                        // Follows the same gateway-or-PhoneUtil path as the call icon, with
                        // mPhoneNum rather than the anchor text.
                        if (GzbIMClient.getInstance().contactModule().hasVoiceGataway()) {
                            CallNumber callnumber = new CallNumber();
                            callnumber.setCallNumber(mPhoneNum);
                            callnumber.setShowMode(ShowMode.SHOW);
                            CallMenuUtils.callPhoneNumber(LocalNameCardActivity.this, callnumber, null);
                        } else {
                            PhoneUtil.callPhone(LocalNameCardActivity.this, mPhoneNum);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // The anchor is set before show, so getAnchorView returns the number view when an item is
        // clicked.
        quickMenu.setAnchorView(anchor);
        quickMenu.show(anchor);
    }
}
