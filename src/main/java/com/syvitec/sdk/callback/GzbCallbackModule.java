/*
 * Keeps the current list of callback event subscriptions, turns its location entries into EventBus
 * posts, and sends event reports over HTTP. onBind registers the handler with the IM client.
 * pullCallbackEvents replaces the list from a server query, and pushed changes reach
 * updateCallbackEventList through the handler. Both paths change the list while holding its
 * monitor and end by calling parseCallbackEvents. reportEvent stands apart: it makes a JSON-RPC
 * call and maps the reply onto the caller's IResult.
 */
package com.syvitec.sdk.callback;

import android.content.Context;
import android.text.TextUtils;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IRequestListener;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.exception.PacketException;
import com.syvitec.sdk.http.retrofit.GzbApisService;
import com.syvitec.sdk.http.retrofit.GzbApisServiceGenerator;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.im.IMLib;
import com.syvitec.sdk.smack.ext.callback.packet.GetEventTypesIQ;
import com.syvitec.sdk.utils.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Stanza;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GzbCallbackModule {
      private static final String TAG = "GzbCallbackModule";
      private Context mContext;
      private IMLib imLib;
      /**
       * Created in the constructor but registered with the client only in onBind, so pushes that
       * arrive before onBind never reach this module.
       */
      private GzbCallbackHandler mCallbackHandler;
      /**
       * Written by both the IQ reply path and the push listener path, so every read and write
       * happens inside a synchronized block on this list.
       */
      private List<EventType> mEventTypeList = new ArrayList<>();


      public GzbCallbackModule(Context context) {
            this.mContext = context;
            this.mCallbackHandler = new GzbCallbackHandler(mContext);
      }

      public void onBind(IMLib iMLib) {
            this.imLib = iMLib;
            // The handler is passed as both filter and listener, so its own accept decides which
            // stanzas reach its onReceive.
            GzbIMClient.getInstance().addAsyncPacketListener(mCallbackHandler, mCallbackHandler);
      }


      /**
       * Asks the server for the full subscription list and, on a GetEventTypesIQ reply, clears and
       * refills the local list, so it resets rather than merges. On failure nothing happens and
       * the old list stays.
       */
      public void pullCallbackEvents() {
          GetEventTypesIQ iq = new GetEventTypesIQ();
          GzbIMClient.getInstance().sendStanza(iq, new IRequestListener() {

              @Override
              public void onSuccess(Stanza response) {
                    if (response != null && response instanceof GetEventTypesIQ) {
                          synchronized (mEventTypeList) {
                                // The clear runs before the null check, so a reply without an
                                // event list leaves the list empty and posts nothing.
                                mEventTypeList.clear();
                                Logger.d(TAG, "GetEventTypesIQ --> "+ ((GetEventTypesIQ) response).getEventTypeList());
                                if (((GetEventTypesIQ) response).getEventTypeList() != null) {
                                      mEventTypeList.addAll(((GetEventTypesIQ) response).getEventTypeList());
                                      parseCallbackEvents(mEventTypeList);
                                }
                          }
                    }
              }

              @Override
              public void onFailure(PacketException exception) {
              }
          });
      }


      /**
       * Merges a pushed change set. An add entry is appended even if an entry with the same value
       * already exists. For a delete entry, the first local entry with an equal value is removed
       * and the delete entry itself is appended. For example, local [add location] plus pushed
       * [delete location] gives [delete location], so the location post then carries action
       * delete. Entries with any other action string are skipped.
       */
      public void updateCallbackEventList(List<EventType> eventTypeList) {
            synchronized (mEventTypeList) {
                  for (EventType eventType : eventTypeList) {
                        if (eventType.getAction().equals(EventType.EventTypeAction.ADD)) {
                              mEventTypeList.add(eventType);
                        } else if (eventType.getAction().equals(EventType.EventTypeAction.DELETE)) {
                              EventType action = null;
                              for (EventType localEventType : mEventTypeList) {
                                    if (localEventType.getValue().equals(eventType.getValue())) {
                                          action = localEventType;
                                          break;
                                    }
                              }
                              if (action != null) {
                                    mEventTypeList.remove(action);
                              }
                              mEventTypeList.add(eventType);
                        }
                  }
                  // The whole merged list is posted again, so subscribers receive earlier location
                  // entries once more after each push.
                  parseCallbackEvents(mEventTypeList);
            }
      }


      /**
       * Sends eventType and items to the report endpoint, with token handed to
       * GzbApisServiceGenerator.XAccessToken. Retrofit runs the reply callbacks on the parallel
       * executor set on the builder, and callback may be null.
       */
      public void reportEvent(String eventType, String items, String token, IResult<String, GzbErrorCode> callback) {
            Logger.d(TAG, "eventType-->" + eventType);
            Logger.d(TAG, "items-->" + items);
            // Only whether a token is present gets logged, never its value.
            Logger.d(TAG, "token-->" + (TextUtils.isEmpty(token) ? "empty" : "***"));
            // A new service is built on every call, using the HTTPS address and port that the
            // server address object returns for this context.
            GzbApisService.ReportEventApisService reportEventApisService = GzbApisServiceGenerator.createService(GzbApisService.ReportEventApisService.class,
                    GzbIMClient.mServerAddr.getEimHttpsIP(mContext), GzbIMClient.mServerAddr.getEimHttpsPort(mContext), GzbApisServiceGenerator.getRetrofitBuilder().
                            callbackExecutor(GzbApisServiceGenerator.PARALLEL_EXECUTOR), new GzbApisServiceGenerator.XAccessToken(token));
            GzbApisService.ReportEventApisService.ReportEventParams params = new GzbApisService.ReportEventApisService.ReportEventParams();
            params.setEventType(eventType);
            params.setItems(items);
            Call<GzbApisService.JsonRpcResponse<GzbApisService.ReportEventApisService.ReportEventResult, GzbApisService.ReportEventApisService.ReportEventError>> call =
                    reportEventApisService.reportEvent(new GzbApisService.ReportEventApisService.ReportEventMeta(params));
            call.enqueue(new Callback<GzbApisService.JsonRpcResponse<GzbApisService.ReportEventApisService.ReportEventResult, GzbApisService.ReportEventApisService.ReportEventError>>() {
                @Override
                public void onResponse(Call<GzbApisService.JsonRpcResponse<GzbApisService.ReportEventApisService.ReportEventResult, GzbApisService.ReportEventApisService.ReportEventError>> call,
                                       Response<GzbApisService.JsonRpcResponse<GzbApisService.ReportEventApisService.ReportEventResult, GzbApisService.ReportEventApisService.ReportEventError>> response) {
                      GzbApisService.JsonRpcResponse<GzbApisService.ReportEventApisService.ReportEventResult, GzbApisService.ReportEventApisService.ReportEventError> result = response.body();
                      // A missing body reports ERROR_REQUEST_FAILED.
                      if (result == null) {
                            if (callback != null) {
                                  callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                            }
                      } else {
                            GzbApisService.ReportEventApisService.ReportEventResult reportEventResult = result.getResult();
                            // Success comes from the result field. The error field is checked
                            // separately below, whatever this branch did.
                            if (reportEventResult != null) {
                                  if (callback != null) {
                                        callback.onSuccess(reportEventResult.getResult());
                                  }
                            }
                            // Error codes other than unauthorized or stale, a reply with neither
                            // result nor error, and transport failures report ERROR_REQUEST_FAILED.
                            GzbApisService.ReportEventApisService.ReportEventError error = result.getError();
                            if (error != null) {
                                  if (callback != null) {
                                        // Server error codes are compared with the numeric values
                                        // of the SDK enum, so a code equal to
                                        // ERROR_UNAUTHORIZED.getValue() maps back to that
                                        // constant.
                                        if (error.getCode().intValue() == GzbErrorCode.ERROR_UNAUTHORIZED.getValue()) {
                                              callback.onError(GzbErrorCode.ERROR_UNAUTHORIZED);
                                        } else if (error.getCode().intValue() == GzbErrorCode.ERROR_LOCATION_REPORT_EVENT_STALE.getValue()) {
                                              callback.onError(GzbErrorCode.ERROR_LOCATION_REPORT_EVENT_STALE);
                                        } else {
                                              callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                                        }
                                  }
                            } else if (reportEventResult == null) {
                                  if (callback != null) {
                                        callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                                  }
                            }
                      }
                }

                @Override
                public void onFailure(Call<GzbApisService.JsonRpcResponse<GzbApisService.ReportEventApisService.ReportEventResult, GzbApisService.ReportEventApisService.ReportEventError>> call,
                                      Throwable t) {
                      Logger.e(TAG, "reportEvent onFailure " + t.getMessage());
                      if (callback != null) {
                            callback.onError(GzbErrorCode.ERROR_REQUEST_FAILED);
                      }
                }
            });
      }

      /**
       * Posts each entry whose value is exactly location to the default EventBus, in list order,
       * and ignores every other value. Both callers hold the list's lock here, so subscribers run
       * under that lock whenever EventBus delivers on the posting thread.
       */
      private void parseCallbackEvents(List<EventType> eventTypeList) {
            if (eventTypeList != null && eventTypeList.size()>0) {
                  for (EventType eventType : eventTypeList) {
                        if (!TextUtils.isEmpty(eventType.getValue()) && "location".equals(eventType.getValue())) {
                              EventBus.getDefault().post(eventType);
                        }
                  }
            }
      }
}
