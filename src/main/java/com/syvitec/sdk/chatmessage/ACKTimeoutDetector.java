/*
 * Resends a stanza once if its id is still registered ten seconds after scheduling. A caller
 * registers the id with addACKListener and then calls scheduleDetectorService; calling
 * removeACKListener before the timer fires cancels the resend. All checks run on one scheduler
 * thread and share the id map under its lock.
 */
package com.syvitec.sdk.chatmessage;

import android.content.Context;

import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.ExecutorThreadFactory;
import com.syvitec.sdk.utils.log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Stanza;

public class ACKTimeoutDetector {
      /**
       * Delay in milliseconds: 10 * 1000 = 10 seconds.
       */
      private static final int TIMEOUT = 10 * 1000;
      private static final String TAG = "BaseMsgTimeoutDetector";

      private Context mContext;
      private static ACKTimeoutDetector sInstance;
      private final ScheduledExecutorService mDetectorService = Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory("ackDetectorService"));
      /**
       * Maps pending stanza ids to their stanzas in insertion order; every access synchronizes on
       * the map.
       */
      private final Map<String, Stanza> mAsyncACKListeners = new LinkedHashMap<>();

      public ACKTimeoutDetector(Context context) {
            this.mContext = context;
      }

      /**
       * Creates one shared instance lazily. The context from the first call is the one kept; later
       * contexts are ignored.
       */
      public static ACKTimeoutDetector getInstance(Context context) {
        if (null == sInstance) {
              synchronized (ACKTimeoutDetector.class) {
                    if (null == sInstance) {
                          sInstance = new ACKTimeoutDetector(context);
                    }
              }
        }
        return sInstance;
      }


      public void scheduleDetectorService(final Stanza stanza) {
            mDetectorService.schedule(new Runnable() {
                  @Override
                  public void run() {
                        // The remove both tests and claims the entry. A stanza is therefore resent
                        // at most once per schedule call, and not at all if its id was removed
                        // first.
                        final boolean isRemoved = removeACKListener(stanza.getStanzaId());
                        if (isRemoved) {
                              GzbIMClient.getInstance().sendStanza(stanza);
                        }
                  }
            }, TIMEOUT, TimeUnit.MILLISECONDS);
      }


      public void addACKListener(String stanzaId, Stanza packetListener) {
            if (mAsyncACKListeners == null) {
                  throw new NullPointerException("ACK listener is null.");
            }
            synchronized (mAsyncACKListeners) {
                  mAsyncACKListeners.put(stanzaId, packetListener);
            }
      }


      public boolean removeACKListener(String stanzaId) {
            synchronized (mAsyncACKListeners) {
                  return (mAsyncACKListeners.remove(stanzaId) != null);
            }
      }

      @Override
      protected void finalize() throws Throwable {
            Logger.d(TAG, "finalizing " + this + ": Shutting down executor services");
            try {
                  shutdown();
            } catch (Throwable t) {
                  Logger.e(TAG, "finalize() threw throwable", t);
            } finally {
                  super.finalize();
            }
      }

      public void shutdown() {
            if (mDetectorService != null && !mDetectorService.isShutdown()) {
                  Logger.d(TAG, "detectorService shutdown");
                  // shutdownNow also discards scheduled resends that have not run yet.
                  mDetectorService.shutdownNow();
            }
      }
}
