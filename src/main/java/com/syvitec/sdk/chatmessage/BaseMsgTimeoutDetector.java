package com.syvitec.sdk.chatmessage;

import android.content.Context;

import com.syvitec.sdk.dba.chatmessage.BaseMessageHelper;
import com.syvitec.sdk.utils.ExecutorThreadFactory;
import com.syvitec.sdk.utils.log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Marks a message as timed out in storage if no result arrived within TIMEOUT.
 */
public class BaseMsgTimeoutDetector {
      /**
       * Twenty seconds, in milliseconds.
       */
      private static final int TIMEOUT = 20 * 1000;
      private static final String TAG = "BaseMsgTimeoutDetector";

      private Context mContext;
      private static BaseMsgTimeoutDetector sInstance;
      private final ScheduledExecutorService mDetectorService = Executors.newSingleThreadScheduledExecutor(new ExecutorThreadFactory("baseMsgDetectorService"));
      /**
       * Keyed by message id and guarded by synchronizing on this map.
       */
      private final Map<String, BaseMessage> mAsyncBaseMessageListeners = new LinkedHashMap<>();

      public BaseMsgTimeoutDetector(Context context) {
            this.mContext = context;
      }

      /**
       * The first caller's context is kept and used for later database updates.
       */
      public static BaseMsgTimeoutDetector getInstance(Context context) {
        if (null == sInstance) {
              synchronized (BaseMsgTimeoutDetector.class) {
                    if (null == sInstance) {
                          sInstance = new BaseMsgTimeoutDetector(context);
                    }
              }
        }
        return sInstance;
      }


      public void scheduleDetectorService(final BaseMessage baseMessage) {
            mDetectorService.schedule(new Runnable() {

                  @Override
                  public void run() {
                        // Removal succeeds only if no result cleared the entry first, so the check
                        // runs once per message.
                        final boolean isRemoved = removeBaseMessageListener(baseMessage.getId());

                        if (isRemoved) {
                              // Rereads stored status, since the in-memory object may be stale.
                              boolean isSuccess = (BaseMessageHelper.getMessageStatus(baseMessage.getId()) == BaseMessage.MessageStatus.SUCCESS.getValue());
                              Logger.d(TAG, "scheduleTimeOutService: isSuccess " + isSuccess + " message id " + baseMessage.getId());
                              if (!isSuccess) {
                                    // Writes the passed object as is, so the caller must set the
                                    // failure state on it before scheduling.
                                    BaseMessageHelper.updateBaseMessage(mContext, baseMessage);
                              }
                        }

                  }
            }, TIMEOUT, TimeUnit.MILLISECONDS);
      }


      /**
       * The key must be the message id, as the timeout task removes by getId().
       */
      public void addBaseMessageListener(String packetID, BaseMessage packetListener) {
            if (mAsyncBaseMessageListeners == null) {
                  throw new NullPointerException("BaseMessage listener is null.");
            }
            synchronized (mAsyncBaseMessageListeners) {
                  mAsyncBaseMessageListeners.put(packetID, packetListener);
            }
      }


      public boolean removeBaseMessageListener(String packetID) {
            synchronized (mAsyncBaseMessageListeners) {
                  return (mAsyncBaseMessageListeners.remove(packetID) != null);
            }
      }

      /**
       * Drops the pending checks (a check whose message is no longer listed leaves the database
       * alone) and waits for one in progress to end; logout calls it before it closes the database.
       */
      public void cancelChecks() {
            synchronized (mAsyncBaseMessageListeners) {
                  mAsyncBaseMessageListeners.clear();
            }
            try {
                  mDetectorService.submit(new Runnable() {
                        @Override
                        public void run() {
                        }
                  }).get();
            } catch (Exception e) {
                  Logger.e(TAG, "cancelChecks", e);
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

      /**
       * shutdownNow drops pending checks, so those messages are never marked on timeout.
       */
      public void shutdown() {
            if (mDetectorService != null && !mDetectorService.isShutdown()) {
                  Logger.d(TAG, "detectorService shutdown");
                  mDetectorService.shutdownNow();
            }
      }
}
