package com.renlelia.gzb.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renlelia.gzb.ICommunication;
import com.renlelia.gzb.push.policy.HeartHeatState;
import com.renlelia.gzb.push.policy.ISmartHeartBeatExecutor;
import com.renlelia.gzb.push.policy.SmartHeartBeat;
import com.renlelia.gzb.service.GzbNotificationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * PushService's side of the push socket without the socket: a PushMessageHandler on this executor
 * (in place of PushService), frames handed to it as PushService's listener hands them, a socket
 * that keeps what the handler sends, and the services it starts run as the system would run them.
 */
class PushTestSupport implements ISmartHeartBeatExecutor {

    final Application app;
    final PushMessageHandler handler;
    final SmartHeartBeat heartBeat;
    /** Frames the handler sent on the socket (acks, pings). */
    final List<String> sent = new CopyOnWriteArrayList<>();
    /** Callbacks the handler made on this executor, by name. */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /** Every service intent started so far (GzbNotificationService ones are run too). */
    final List<Intent> started = new ArrayList<>();

    PushTestSupport(Application app, ICommunication communication) {
        this.app = app;
        handler = new PushMessageHandler(this);
        handler.setCommunication(communication);
        handler.setWebSocket(new WebSocket() {
            public Request request() { return new Request.Builder().url("ws://127.0.0.1/login").build(); }
            public long queueSize() { return 0; }
            public boolean send(String text) { return sent.add(text); }
            public boolean send(ByteString bytes) { return false; }
            public boolean close(int code, String reason) { return true; }
            public void cancel() { }
        });
        heartBeat = new SmartHeartBeat(this, HeartHeatState.EXPLORE, SmartHeartBeat.INTERVAL_TIME);
    }

    /** One text frame from the push server, handled to the end. */
    void receive(String json) throws Exception {
        handler.startHandlerPushMessage(json, heartBeat);
        ExecutorService executor = ReflectionHelpers.getField(handler, "singleThreadedExecutorService");
        executor.submit(new Runnable() {
            public void run() { }
        }).get(10, TimeUnit.SECONDS);
        runStartedServices();
    }

    /** Runs the GzbNotificationService intents started so far, then the alerts they post. */
    void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            started.add(i);
            if (i.getComponent() != null && GzbNotificationService.class.getName().equals(i.getComponent().getClassName())) {
                GzbNotificationService service = Robolectric.buildService(GzbNotificationService.class, i).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, i));
            }
        }
        // Notifications, ringtones and vibration are posted on the main looper with up to 2 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** The started service intents for the given class. */
    List<Intent> startedOf(Class<?> service) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : started) {
            if (i.getComponent() != null && service.getName().equals(i.getComponent().getClassName())) {
                out.add(i);
            }
        }
        return out;
    }

    @Override
    public void connectToWebSocket() {
        calls.add("connectToWebSocket");
    }

    @Override
    public void pingForHeartBeat() {
        calls.add("pingForHeartBeat");
    }

    @Override
    public void wakeUpSuccess() {
        calls.add("wakeUpSuccess");
    }

    @Override
    public void pingForWakeUp() {
        calls.add("pingForWakeUp");
    }

    @Override
    public void closeConnection() {
        calls.add("closeConnection");
    }

    @Override
    public void pingSuccess() {
        calls.add("pingSuccess");
    }

    @Override
    public Context context() {
        return app;
    }
}
