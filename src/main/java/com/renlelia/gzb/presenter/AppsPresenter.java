/*
 * Keeps a fragment supplied with the current web-app agents, grouped per tenement. The constructor
 * builds a UriMatcher and a content observer over the apps and tenements tables. Attaching the
 * fragment starts observing and detaching stops it. Any change whose URI matches a registered
 * pattern runs reloadAppAgents, which swaps any tracked LoadAppAgentsTask for a new one on the
 * presenter's serial worker executor. The task reads the agents inside one database transaction
 * and posts the groups as an AppAgentsEvent on the default EventBus, so the view must be
 * registered there to get them.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.syvitec.sdk.contact.GzbContactModule;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.TenementsTable;
import com.syvitec.sdk.dba.webapps.AppsTable;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.webapps.AppAgent;
import com.syvitec.sdk.webapps.GzbAppAgentModule;
import com.renlelia.gzb.loader.ForceLoadContentObserver;
import com.renlelia.gzb.model.webapp.AppAgentGroup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class AppsPresenter extends BasePresenter<Fragment> implements ForceLoadContentObserver.IObserver {
    private static final String TAG = "AppsPresenter";
    /**
     * Maps change URIs to codes 1–4. These are the tenements table path plus its
     * "/update_finished" and "/major" children, and the apps table path plus any single child
     * segment. Anything else yields NO_MATCH and is ignored in onChange.
     */
    private UriMatcher uriMatcher;
    private ForceLoadContentObserver contentObserver;
    /**
     * The most recently scheduled load, kept so that the next reload can cancel it before queuing
     * its own.
     */
    private LoadAppAgentsTask loadTask;

    public AppsPresenter(Context context) {
        super(context, "AppsPresenter");

        List<Uri> uris = new ArrayList<>(7);
        uris.add(AppsTable.CONTENT_URI);

        uriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(TenementsTable.CONTENT_URI.getEncodedAuthority(),
                TenementsTable.CONTENT_URI.getEncodedPath().substring(1),
                1);
        uriMatcher.addURI(TenementsTable.CONTENT_URI.getEncodedAuthority(),
                TenementsTable.CONTENT_URI.getEncodedPath().substring(1) + "/update_finished",
                2);
        uriMatcher.addURI(TenementsTable.CONTENT_URI.getEncodedAuthority(),
                TenementsTable.CONTENT_URI.getEncodedPath().substring(1) + "/major",
                3);

        uris.add(TenementsTable.CONTENT_URI);

        uriMatcher.addURI(AppsTable.CONTENT_URI.getEncodedAuthority(),
                AppsTable.CONTENT_URI.getEncodedPath().substring(1),
                4);
        uriMatcher.addURI(AppsTable.CONTENT_URI.getEncodedAuthority(),
                AppsTable.CONTENT_URI.getEncodedPath().substring(1) + "/*",
                4);

        uris.add(AppsTable.CONTENT_URI);

        contentObserver = new ForceLoadContentObserver(getContext(), this, uris);
    }

    /**
     * Both attachView and detachView are routed through the fragment variants, so the observer is
     * registered and unregistered together with the base bookkeeping.
     */
    @Override
    public void attachView(Fragment view) {
        attachFragment(view);
    }

    @Override
    public void detachView(Fragment view) {
        detachFragment(view);
    }

    public void attachFragment(Fragment f){
        // This calls BasePresenter's attachView directly, because calling this.attachView here
        // would loop back into attachFragment.
        super.attachView(f);
        contentObserver.registerObserver();
    }

    public void detachFragment(Fragment f){
        super.detachView(f);
        contentObserver.unregisterObserver();
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.i(TAG, "on app agents change:" + uri);
        // All four matched codes trigger the same full reload; NO_MATCH (-1) falls through the
        // switch and does nothing.
        switch (uriMatcher.match(uri)){
            case 1:
            case 2:
            case 3:
            case 4:
                reloadAppAgents();
                break;
        }
    }

    public void reloadAppAgents(){
        // Only the newest task is tracked. The previous one is cancelled first, so bursts of
        // change notifications do not each keep their own load.
        if(loadTask != null){
            loadTask.cancel();
            loadTask = null;
        }

        loadTask = new LoadAppAgentsTask();
        runOnWorkerThread(loadTask);
    }

    private class LoadAppAgentsTask extends TaskRunnable{

        @Override
        protected void doRun() {
            Logger.i(TAG, "begin load all app agents");
            List<AppAgentGroup> appAgents = new LinkedList<>();
            GzbIMClient client = GzbIMClient.getInstance();
            GzbAppAgentModule appAgentModule = client.appAgentModule();
            GzbContactModule contactModule = client.contactModule();

            List<String> tenementIds = contactModule.getTenementIds();
            try{
                // One transaction spans every read below. endTransaction in finally closes it
                // whether or not a read throws.
                DBHelper.beginTransaction();

                // The list fetched with an empty id goes first, as one group with empty name and
                // id, and only when it holds at least one agent.
                List<AppAgent> publicApps = appAgentModule.getAppAgentsByTid("");
                if(publicApps != null && !publicApps.isEmpty()) {
                    AppAgentGroup publicGroup = AppAgentGroup.create(
                            "",
                            publicApps,
                            "");
                    appAgents.add(publicGroup);
                }

                // A tenement whose list is null or empty gets no group, so the event can hold
                // fewer groups than there are tenement ids.
                for(String tid : tenementIds){
                    String tidName = contactModule.getTenementDisplayNameByTid(tid);
                    List<AppAgent> apps = appAgentModule.getAppAgentsByTid(tid);
                    if(apps != null && apps.size() > 0) {
                        AppAgentGroup group = AppAgentGroup.create(tidName, apps, tid);
                        appAgents.add(group);
                    }
                }

                DBHelper.setTransactionSuccessful();
            }catch(Exception e){
                Logger.e(TAG, "load app agents failed:" + e);
            }finally {
                DBHelper.endTransaction();
            }
            Logger.i(TAG, "end load all app agents");
            AppAgentsEvent event = new AppAgentsEvent();
            event.appAgents = appAgents;
            // This is a normal, non-sticky post, so a subscriber that registers afterwards does
            // not see it.
            EventBus.getDefault().post(event);
        }
    }

    /**
     * appAgents is marked nullable, though LoadAppAgentsTask always assigns a list, possibly an
     * empty one.
     */
    public static class AppAgentsEvent{
        @Nullable
        public List<AppAgentGroup> appAgents;
    }
}
