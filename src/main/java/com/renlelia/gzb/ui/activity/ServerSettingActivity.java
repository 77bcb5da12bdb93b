/*
 * Edits the inner and outer server addresses and the port, prefilled from SharePreHelper or from
 * default string resources. The save button requires all three fields, validates them with
 * validateIPAddr, stores them through the login module and finishes with RESULT_OK. The keyboard
 * action on the port field runs looser checks only to show their toasts and never saves. The
 * toolbar's left button and the back key finish with RESULT_CANCELED, so the caller can tell
 * whether settings were saved.
 */
package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.StringUtils2;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

public class ServerSettingActivity extends BaseActivity {
    private static final String TAG = "ServerSettingActivity";

    private EditText mInnerSrvText;

    private EditText mOuterSrvText;

    private EditText mPortText;

    private Button mBtnSave;

    /**
     * Cached in onCreate before initViews and setListeners run, since both click handlers build
     * toast text from it.
     */
    private Resources mRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_settings);
        mRes = getResources();
        initToolBar();
        initViews();
        setListeners();
    }

    @Override
    protected void initViews() {
        mInnerSrvText = (EditText) getViewById(R.id.inner_ip_edit);
        mOuterSrvText = (EditText) getViewById(R.id.outer_ip_edit);
        mPortText = (EditText) getViewById(R.id.port_edit);
        mBtnSave = (Button) getViewById(R.id.btn_save);

        // An empty stored address falls back to the default string resource; the port is shown as
        // the stored number converted with String.valueOf.
        String ip = SharePreHelper.getHttpsInnerIp(this);
        String oip = SharePreHelper.getHttpsOuterIp(this);
        mInnerSrvText.setText(TextUtils.isEmpty(ip) ? getResources().getString(R.string.config_default_in_ip) : ip);
        mOuterSrvText.setText(TextUtils.isEmpty(oip) ? getResources().getString(R.string.config_default_out_ip) : oip);
        mPortText.setText(String.valueOf(SharePreHelper.getHttpsInnerPort(this)));
    }

    @Override
    protected void setListeners() {
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String innerIp = mInnerSrvText.getText().toString();
                String outerIp = mOuterSrvText.getText().toString();
                String port = mPortText.getText().toString();

                // The keyboard is hidden before any check, so it goes away whether or not the save
                // goes through.
                KeyBoardUtils.hideKeyboard(ServerSettingActivity.this);

                //内网或外网地址为空
                if (TextUtils.isEmpty(innerIp)  ||  TextUtils.isEmpty(outerIp)) {
                    ToastUtils.showToastText(ServerSettingActivity.this, mRes.getString(R.string.ip_address) +
                            mRes.getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT);
                    return;
                }

                // Both addresses were required above, so when validateIPAddr is reached from this
                // handler its empty-string skips never apply.
                if (TextUtils.isEmpty(port)) {
                    ToastUtils.showToastText(ServerSettingActivity.this, mRes.getString(R.string.port_num) +
                            mRes.getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT);
                    return;
                }

                if (!validateIPAddr(innerIp, outerIp, port)) {
                    return;
                }

                // Reached only after every check passes; any failure returns earlier and leaves
                // the stored values unchanged.
                GzbIMClient.getInstance().loginModule().saveServerAddressInfo(innerIp, outerIp, port);

                // The result intent names LoginInputActivity as its component and carries no
                // extras; the caller only needs RESULT_OK to know settings changed.
                Intent serverSettingsIntent = new Intent(ServerSettingActivity.this, LoginInputActivity.class);
                setResult(RESULT_OK, serverSettingsIntent);
                finish();
            }
        });

        // Unlike the save button, this rejects only when both addresses are empty, never saves,
        // and returns false on every path so the editor's default handling of the action still
        // runs.
        mPortText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String innerIp = mInnerSrvText.getText().toString();
                String outerIp = mOuterSrvText.getText().toString();
                String port = mPortText.getText().toString();

                KeyBoardUtils.hideKeyboard(ServerSettingActivity.this);

                //内网和外网地址都为空
                if (TextUtils.isEmpty(innerIp)  &&  TextUtils.isEmpty(outerIp)) {
                    ToastUtils.showToastText(ServerSettingActivity.this, mRes.getString(R.string.ip_address) +
                            mRes.getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT);

                    return false;
                }

                if (TextUtils.isEmpty(port)) {
                    ToastUtils.showToastText(ServerSettingActivity.this, mRes.getString(R.string.port_num) +
                            mRes.getString(R.string.cannot_be_empty), Toast.LENGTH_SHORT);

                    return false;
                }

                // The boolean is ignored: a failing check still shows its toast, but nothing is
                // saved whatever the outcome.
                validateIPAddr(innerIp, outerIp, port);
                return false;
            }
        });
    }

    @Override
    protected void initToolBar() {
        // The toolbar becomes the support action bar with its right layout hidden; its left layout
        // acts as cancel.
        GzbToolBar mToolBar = (GzbToolBar) ViewUtils.findViewById(this, R.id.toolbar);
        setSupportActionBar(mToolBar);
        mToolBar.setRightLayoutVisibility(View.GONE);
        mToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerSettingActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // setResult must come before super.onBackPressed, which finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * 校验服务器地址和端口
     */
    public boolean validateIPAddr(String inip, String outip, String port) {
        // An empty address skips the format checks, and a non-empty one passes if either
        // isIpAddress or isDomain accepts it. Checks run inner, then outer, then port, and the
        // first failure shows its toast and returns false, so one call shows at most one toast.
        // Example: with an empty inner address, an accepted outer address and a port that
        // isValidPort rejects, only the invalid-port toast appears.
        if (!inip.equals("") && !StringUtils2.isIpAddress(inip) && !StringUtils2.isDomain(inip)) {
            ToastUtils.showToast(ServerSettingActivity.this, R.string.invalid_inip, Toast.LENGTH_SHORT);
            return false;
        }

        if (!outip.equals("") && !StringUtils2.isIpAddress(outip) && !StringUtils2.isDomain(outip)) {
            ToastUtils.showToast(ServerSettingActivity.this, R.string.invalid_outip, Toast.LENGTH_SHORT);
            return false;
        }

        if (!StringUtils2.isValidPort(port)) {
            ToastUtils.showToast(ServerSettingActivity.this, R.string.invalid_port, Toast.LENGTH_SHORT);
            return false;
        }

        return true;
    }

}
