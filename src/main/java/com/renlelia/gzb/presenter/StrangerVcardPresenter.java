/*
 * Fetches a stranger's vcard on a worker thread and posts a VcardEvent on the attached event bus
 * when the contact module reports back. The cached vcard returned by the call is kept in a field.
 * The callback posts either the loaded vcard or, on error or a null result, whatever the field
 * holds, which may be null. Each loadVcard cancels the previous task first.
 */
package com.renlelia.gzb.presenter;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.executors.TaskRunnable;
import com.renlelia.gzb.ui.activity.StrangerNameCardActivity;

public class StrangerVcardPresenter extends BasePresenter<StrangerNameCardActivity> {

    private TaskRunnable loadTask;

    public StrangerVcardPresenter(Context context) {
        super(context, "GetStanagerVcardAtPresenter");
    }

    private Vcard vcard = null;

    public void loadVcard(final String number) {
        cancelLoad();
        this.loadTask = new TaskRunnable() {
            @Override
            protected void doRun() {
                fetchVcard(number);
            }
        };
        runOnWorkerThread(loadTask);
    }

    private void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
    }

    public static class VcardEvent {
        public Vcard vcard;
    }

    @WorkerThread
    private void fetchVcard(String name) {
        // The returned cached vcard is stored as the fallback that the callback posts when it
        // brings nothing better.
        vcard = GzbIMClient.getInstance().contactModule().getCachedVcard(name, new IResult<Vcard, GzbErrorCode>() {
            @Override
            public void onError(GzbErrorCode error) {
                onVcardFailed(error);
            }

            @Override
            public void onSuccess(Vcard loaded) {
                onVcardLoaded(loaded);
            }

            // On error the event still goes out, carrying the stored vcard or null, so the view
            // always gets a reply.
            public void onVcardFailed(GzbErrorCode error) {
                VcardEvent event = new VcardEvent();
                event.vcard = vcard;
                getAttachedEventBus().post(event);
            }

            public void onVcardLoaded(Vcard loaded) {
                // A null loaded vcard keeps the stored one.
                if (loaded != null) {
                    vcard = loaded;
                }
                VcardEvent event = new VcardEvent();
                event.vcard = vcard;
                getAttachedEventBus().post(event);
            }
        });
    }
}
