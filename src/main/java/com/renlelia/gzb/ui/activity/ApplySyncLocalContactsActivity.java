/*
 * Screen that asks for READ_CONTACTS and then runs a contacts sync through LocalContactsPresenter,
 * showing progress, a failure state with retry, or closing on success. A tap on the start button
 * checks the permission. If it is missing, the screen requests it with Permissions4M, and the
 * answer returns later through onRequestPermissionsResult to audioGranted, audioDenied or
 * audioCustomRationale. Sync outcome and progress arrive as ApplySyncContactsFinishEvent posts
 * handled on the main thread. The presenter exists only between onCreate and onDestroy.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.presenter.LocalContactsPresenter;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.joker.api.Permissions4M;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ApplySyncLocalContactsActivity extends BaseActivity {
    private final String TAG = "ApplySyncLocalContactsActivity";

    private Button mStopSyncButton;
    private Button mStartSyncButton;
    private TextView mTipsView;
    private LocalContactsPresenter mPresenter;
    private String mOperatorFrom;
    private String mOperatorJid;

    /**
     * Must match case 1 in the permissions proxy, which is how results reach audioGranted and the
     * other handlers.
     */
    private final int READ_CONTACTS_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_sync_local_contacts);

        initViews();
        setListeners();

        mPresenter = new LocalContactsPresenter(this);

        // Paired with detachActivity in onDestroy.
        mPresenter.attachActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detach before dropping the reference; any sync started after this point would find no
        // presenter.
        mPresenter.detachActivity(this);
        mPresenter = null;
    }

    @Override
    protected void initToolBar() {
        //nothing to prevent parent init.
    }

    @Override
    protected void initViews() {
        mStopSyncButton = (Button) findViewById(R.id.stop_sync);
        mStartSyncButton = (Button) findViewById(R.id.sync);

        mTipsView = (TextView) findViewById(R.id.sync_tips);
    }

    @Override
    protected void setListeners() {
        mStopSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stopSync();
            }
        });

        mStartSyncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sync starts here only when the permission is already held. Otherwise the
                // request runs asynchronously and the sync starts later from audioGranted.
                if (grantPermission()) {
                    startSync();
                }
            }
        });
    }

    private void stopSync() {
        finish();
    }

    /**
     * Returns true only when READ_CONTACTS is already granted. Otherwise it fires a forced request
     * and returns false even if the user grants it, because the answer comes back later. An
     * exception from the request is logged and swallowed, leaving the buttons as they were.
     */
    private boolean grantPermission() {
        int re = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
        if (re != PackageManager.PERMISSION_GRANTED) {
            try {
                Permissions4M.get(this).requestForce(true).requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}).requestCodes(new int[] {READ_CONTACTS_CODE}).request();
            } catch (Exception e) {
                Logger.e(TAG, "CAN NOT grant READ_CONTACTS permission." + e);
            }
            return false;
        }
        return true;
    }

    private void startSync() {
        // Hiding both buttons first keeps them from being tapped again while the presenter runs
        // the sync.
        switchToSyncingState();

        mPresenter.syncContacts(mOperatorFrom, mOperatorJid);
    }

    /**
     * The retry label goes on the start button, so tapping it re-runs the permission check and
     * restarts the sync.
     */
    private void switchToSyncFailedState() {
        mStopSyncButton.setVisibility(View.VISIBLE);
        mStartSyncButton.setVisibility(View.VISIBLE);

        mStopSyncButton.setText(getString(R.string.gzb_contact_btn_close));
        mStartSyncButton.setText(getString(R.string.gzb_contact_btn_retry));

        mTipsView.setText(getString(R.string.gzb_contact_failtips));
    }

    private void switchToSyncingState() {
        mStopSyncButton.setVisibility(View.INVISIBLE);
        mStartSyncButton.setVisibility(View.INVISIBLE);

        String tips = getResources().getString(R.string.gzb_contact_tips);
        // The tips string takes one number. It starts at 0 until a PROCESSING event supplies real
        // progress.
        mTipsView.setText(String.format(tips, 0));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Hands the result to Permissions4M first, which routes it through the generated proxy to
        // audioGranted, audioDenied or audioCustomRationale.
        Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Reached only through code 1 in the proxy, so the permission is now held and the sync can
     * start directly.
     */
    public void audioGranted() {
        startSync();
    }

    public void audioDenied() {
        GzbDialogUtils.showPermissionsDeniedDialog(this,
                getString(R.string.permission_contacts_dialog_content),
                null,
                null);
        // After the dialog, the failure state offers close or retry; retry asks for the permission
        // again.
        switchToSyncFailedState();
    }

    /**
     * Re-requests with the same code so the result comes back through the same proxy case.
     */
    public void audioCustomRationale() {
        Permissions4M.get(this).requestOnRationale().requestPermissions(new String[] {Manifest.permission.READ_CONTACTS}).requestCodes(new int[] {READ_CONTACTS_CODE}).request();
    }

    /**
     * Because it is sticky, an event posted before this subscriber is registered is still
     * delivered on registration. MAIN lets the handler touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
    public void ApplySyncContactsFinishEvent(LocalContactsPresenter.ApplySyncContactsFinishEvent event) {
        if (event.state == LocalContactsPresenter.ApplySyncContactsFinishEvent.State.SUCCESSFUL) {
            finish();
        } else if (event.state == LocalContactsPresenter.ApplySyncContactsFinishEvent.State.FAILED) {
            switchToSyncFailedState();
        } else if (event.state == LocalContactsPresenter.ApplySyncContactsFinishEvent.State.PROCESSING) {
            // switchToSyncingState writes 0 into the tips, which the next lines overwrite. For
            // example, progress 35 shows the tips formatted with 35. A state other than these
            // three changes nothing.
            switchToSyncingState();

            String tips = getResources().getString(R.string.gzb_contact_tips);
            mTipsView.setText(String.format(tips, event.progress));
        }
    }
}
