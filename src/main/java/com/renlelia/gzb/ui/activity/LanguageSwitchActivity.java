package com.renlelia.gzb.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.ui.fragment.LanguageSwitchListFragment;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.Locale;

/**
 * Lets the user pick the app language (from the system settings page). The choice is stored, sent
 * to the server for push notification texts, and the app is reopened on the main screen so every
 * screen is drawn in the new language.
 */
public class LanguageSwitchActivity extends BaseActivity implements LanguageSwitchListFragment.IOnFragmentInteractionListener {

    private static final String TAG = "LanguageSwitchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_switch);
        initToolBar();
        initViews();
    }

    @Override
    protected void initToolBar() {
        GzbToolBar toolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(toolBar);
        toolBar.setTitle(R.string.language);
        toolBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initViews() {
        if (getSupportFragmentManager().findFragmentByTag(LanguageSwitchListFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, LanguageSwitchListFragment.newInstance(), LanguageSwitchListFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void passPreferredLanguage(Locale preferredLanguage) {
        if (preferredLanguage == null) {
            return;
        }
        Locale current = SharePreHelper.getLanguageFromPreference(this);
        if (preferredLanguage.equals(current)) {
            finish();
            return;
        }
        Logger.i(TAG, "switch language to " + preferredLanguage);
        SharePreHelper.saveLanguageToPreference(this, preferredLanguage);
        if (GzbIMClient.isInit()) {
            // Push notifications are written by the server, so it is told the language too, e.g. "zh-TW".
            GzbIMClient.getInstance().privacyModule().setPushNotificationLanguage(
                    preferredLanguage.getLanguage() + "-" + preferredLanguage.getCountry(),
                    new IResult<Void, GzbErrorCode>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                        }

                        @Override
                        public void onError(GzbErrorCode errorCode) {
                            Logger.e(TAG, "setPushNotificationLanguage " + errorCode);
                        }
                    });
        }
        // Every open screen keeps its old texts, so the task is rebuilt from the main screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDetachFragment(Fragment fragment) {
    }
}
