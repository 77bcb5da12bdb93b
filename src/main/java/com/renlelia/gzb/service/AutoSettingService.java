package com.renlelia.gzb.service;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.view.accessibility.AccessibilityEvent;

import com.syvitec.sdk.utils.log.Logger;
import com.renlelia.gzb.adapter.permissions_settings.ISettingBeanProvider;
import com.renlelia.gzb.adapter.permissions_settings.SettingBeanProviderFactory;
import com.renlelia.gzb.utils.operation.Action;
import com.renlelia.gzb.utils.operation.LocoAction;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The one-key keep-alive setup of PhoneSettingActivity: once the user has turned this
 * accessibility service on, the page's local broadcast "auto_action_start" (extra "paths": the xml
 * names of its entries) starts a walk over the phone's settings list (the entries of
 * SettingBeanProviderFactory that carry those names). Each entry's screen is opened in turn, a
 * component through the page ("action_jump" with pkg and cls), anything else directly, and
 * answered "action_job_finish" or "action_job_failed" with its xml name as TAG; the end of the
 * walk is "action_all_job_finish". A start during a walk is answered "action_job_running", a start
 * that matches no entry of the list "action_no_adaptive".
 */
public class AutoSettingService extends AccessibilityService {
    private static final String TAG = "AutoSettingService";
    /** Time each settings screen stays in front before the next one opens. */
    private static final long STEP_DELAY = 1500;

    private LocoAction mWalk;

    private final BroadcastReceiver mStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String[] paths = intent.getStringArrayExtra("paths");
            start(paths == null ? Collections.<String>emptyList() : Arrays.asList(paths));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        LocalBroadcastManager.getInstance(this).registerReceiver(mStartReceiver, new IntentFilter("auto_action_start"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStartReceiver);
        if (mWalk != null) {
            mWalk.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    private void start(List<String> paths) {
        if (mWalk != null && !mWalk.isFinish()) {
            answer(new Intent("action_job_running"));
            return;
        }
        LocoAction walk = new LocoAction();
        Action last = walk;
        for (ISettingBeanProvider.SettingBean bean : SettingBeanProviderFactory.getProvider(Build.MANUFACTURER).getSettingBeans(this)) {
            String[] names = bean.getXmlNames();
            if (names != null && paths.containsAll(Arrays.asList(names))) {
                last = last.setNext(new OpenAction(bean));
                last.setDelayTime(STEP_DELAY);
            }
        }
        if (last == walk) {
            answer(new Intent("action_no_adaptive"));
            return;
        }
        walk.setActionFinishCallBack(new LocoAction.IActionCallBack() {
            @Override
            public void actionFinish(LocoAction action) {
                answer(new Intent("action_all_job_finish"));
            }

            @Override
            public void timeOut(LocoAction action) {
                answer(new Intent("action_all_job_finish"));
            }
        });
        mWalk = walk;
        walk.exec();
    }

    private void answer(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Opens one entry's screen and reports each of its xml names. */
    private class OpenAction extends Action {
        private final ISettingBeanProvider.SettingBean mBean;

        OpenAction(ISettingBeanProvider.SettingBean bean) {
            mBean = bean;
        }

        @Override
        protected void doRun() {
            String result = "action_job_finish";
            Intent intent = new Intent(mBean.getIntent());
            try {
                if (intent.getComponent() != null) {
                    answer(new Intent("action_jump").putExtra("pkg", intent.getComponent().getPackageName())
                            .putExtra("cls", intent.getComponent().getClassName()));
                } else {
                    startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } catch (Exception e) {
                Logger.e(TAG, "can not open " + mBean.getName() + ": " + e);
                result = "action_job_failed";
            }
            for (String name : mBean.getXmlNames()) {
                answer(new Intent(result).putExtra("TAG", name));
            }
            setFinish(true);
        }
    }
}
