/*
 * Runs conference requests on worker threads and posts their outcomes to the attached view's event
 * bus. The conference list goes out as a ConfListEvent, with a null result replaced by an empty
 * list; a lookup by id and password posts a finish or error event from the SDK callback; a
 * privilege check posts an AdminPrivilegeResult on both success and error. Each load method
 * cancels the previous task of its kind before starting a new one.
 */
package com.renlelia.gzb.presenter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 会议的呈现类
 */

public class ConferencePresenter extends BasePresenter<Activity> {

    /**
     * Each task field keeps the latest task of its kind so the next request can cancel it.
     */
    private ConfListTask confListTask;
    private QueryConferenceTask queryTask;
    private AdminPrivilegeTask privilegeTask;
    private CreateConfRoomTask createRoomTask = null;


    public ConferencePresenter(Context context) {
        super(context, "ConferencePresenter");
    }

    public void loadConfList() {
        cancelConfList();
        confListTask = new ConferencePresenter.ConfListTask();
        runOnWorkerThread(confListTask);
    }

    /**
     * Nothing is returned; subscribers receive either QueryConferenceFinishEvent or
     * ConfErrorEvent.
     */
    public void queryConference(String confId, String pwd) {
        cancelQuery();
        queryTask = new QueryConferenceTask(confId, pwd);
        runOnWorkerThread(queryTask);
    }

    public void loadAdminPrivilege() {
        if (privilegeTask != null) {
            privilegeTask.cancel();
        }
        privilegeTask = new AdminPrivilegeTask();
        runOnWorkerThread(privilegeTask);
    }

    /**
     * Package-private, so other classes in this package can stop a pending list load; the field
     * still points at the cancelled task afterwards.
     */
    void cancelConfList() {
        if (confListTask != null) {
            confListTask.cancel();
        }
    }

    void cancelQuery() {
        if (queryTask != null) {
            queryTask.cancel();
        }
    }

    public static class QueryConferenceFinishEvent {
        @NonNull
        public Conference conference;
    }

    public static class ConfErrorEvent {
        @NonNull
        public GzbErrorCode error;
    }

    private class ConfListTask extends TaskRunnable {

        public ConfListTask() {
        }

        @Override
        protected void doRun() {
            ConferencePresenter.ConfListEvent event = new ConferencePresenter.ConfListEvent();
            event.conferences = GzbIMClient.getInstance().confModule().queryConfList();

            // Replacing null with Collections.emptyList() lets subscribers iterate without a null
            // check, but that list rejects additions.
            if(event.conferences == null){
                event.conferences = Collections.emptyList();
            }

            getAttachedEventBus().post(event);
        }
    }

    private class QueryConferenceTask extends TaskRunnable {

        private String confId;
        private String password;

        public QueryConferenceTask(String confId, String password) {
            this.confId = confId;
            this.password = password;
        }

        @Override
        protected void doRun() {
            // The SDK call is asynchronous, so doRun returns before the callback fires and the
            // event is posted from the callback.
            GzbIMClient.getInstance().confModule().queryConferenceAsync(confId, password, new IResult<Conference, GzbErrorCode>() {
                @Override
                public void onSuccess(Conference confernce) {
                    handleConference(confernce);
                }

                @Override
                public void onError(GzbErrorCode error) {
                    handleError(error);
                }

                public void handleConference(Conference conference) {
                    // Exactly one of QueryConferenceFinishEvent or ConfErrorEvent is posted for each
                    // callback invocation.
                    ConferencePresenter.QueryConferenceFinishEvent event = new ConferencePresenter.QueryConferenceFinishEvent();
                    event.conference = conference;
                    getAttachedEventBus().post(event);
                }

                public void handleError(GzbErrorCode error) {
                    ConferencePresenter.ConfErrorEvent event = new ConferencePresenter.ConfErrorEvent();
                    event.error = error;
                    getAttachedEventBus().post(event);
                }
            });
        }
    }

    private class AdminPrivilegeTask extends TaskRunnable {
        @Override
        protected void doRun() {
            final ConferencePresenter.AdminPrivilegeResult result = new ConferencePresenter.AdminPrivilegeResult();
            // An empty string is passed as the first argument; the answer arrives only through the
            // callback.
            GzbIMClient.getInstance().contactModule().checkConfAdminPrivilege("", new IResult<Boolean, GzbErrorCode>() {

                @Override
                public void onSuccess(Boolean privilege) {
                    handlePrivilege(privilege);
                }

                @Override
                public void onError(GzbErrorCode error) {
                    handleError(error);
                }

                // On success error stays null; on error hasPrivilege stays false, so subscribers
                // must check error to tell a failed check from a denied privilege.
                public void handlePrivilege(Boolean hasPrivilege) {
                    result.hasPrivilege = hasPrivilege;
                    getAttachedEventBus().post(result);

                }

                public void handleError(GzbErrorCode error) {
                    result.error = error;
                    getAttachedEventBus().post(result);

                }
            });
        }
    }

    /**
     * Collects user ids from picked PickContact entries, then creates a chat room named roomName
     * with those users; the outcome goes to callback.
     */
    private class CreateConfRoomTask extends TaskRunnable {

        private String roomId;
        private String roomName;
        private IResult<Object, GzbErrorCode> callback;

        @Override
        protected void doRun() {
            List<String> users = new ArrayList<>();
            List<BasePickEntity> picked = GzbIMClient.getInstance().contactModule().getPickList().getPickedList();
            for (BasePickEntity entity : picked) {
                if (entity instanceof PickContact) {
                    users.add(((PickContact)entity).getUserId());
                }
            }

            GzbIMClient.getInstance().chatRoomModule().createRoom(roomName, "", roomId, users, callback);
        }
    }

    public static class ConfListEvent {
        /**
         * Never null when posted by ConfListTask, which substitutes an empty list.
         */
        @NonNull
        public List<Conference> conferences;
    }

    /**
     * Posted for both outcomes of the privilege check; error is null on success and set on
     * failure.
     */
    public static class AdminPrivilegeResult {
        public boolean hasPrivilege;
        public GzbErrorCode error;
    }
}
