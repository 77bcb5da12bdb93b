/*
 * Shows a finished or scheduled conference: its title, start time, duration or dial-in details, a
 * member grid, and one bottom action that either restarts the conference or cancels an
 * appointment. getInstance seeds the conference and its member list. onActivityCreated builds the
 * presenter, may ask the server for fresh data, and then buildHistoryView fills the views. Fresh
 * data arrives as sticky EventBus events on the main thread, replacing the cached conference and
 * reloading members; a failed query shows a retry-or-exit dialog. Member avatars are resolved on a
 * background thread before the grid adapter is updated on the main thread. The host activity must
 * implement the nested listener interface.
 */
package com.renlelia.gzb.ui.fragment.conference;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfFinishStatus;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.uisdk.R;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.adapter.GzbConfHistoryGridAdapter;
import com.renlelia.gzb.base.BaseFragment;
import com.renlelia.gzb.listener.IOnFragmentInteractionBaseListener;
import com.renlelia.gzb.presenter.ConferencePresenter;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.view.GzbBottomView;
import com.renlelia.gzb.view.MenuItem;
import com.renlelia.gzb.view.QuickAction;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GzbConfHistoryFragment
  extends BaseFragment
{
  private static final String TAG = GzbConfHistoryFragment.class.getSimpleName();
  private static final int ID_COPY = 0;
  private GzbConfHistoryGridAdapter mConfHistoryGridAdapter;
  private ConferencePresenter mConfPresenter;
  /**
   * Starts as an empty copy-on-write list, but both getInstance and the query event replace it
   * with the list returned by the conference.
   */
  private List<ConfMemberInfo> mConfMembersList = new CopyOnWriteArrayList<>();
  private Conference mConference;
  private String mConfSN;
  private String mConfId;
  private IOnConfHistoryFragmentInteractionListener mListener;
  private GzbId mChairManGzbId;
  private TextView mConfTitleText;
  private TextView mConfTimeText;
  private RecyclerView mConfHistoryGridView;
  private TextView mConfLengthText;
  private TextView mConfWebLink;
  private GzbBottomView mGzbBottomView;
  /**
   * Renders times as two-digit month-day followed by 24-hour hour:minute, using the English locale
   * and the device's default time zone.
   */
  private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.ENGLISH);
  private Resources mRes;
  private Dialog queryConfereceDialog;
  private Dialog appointCancelDialog = null;
  private Dialog mProgressDialog = null;

  /**
   * The conference must be non-null, because its member list and chairman are read immediately.
   * confSN is kept so onActivityCreated can query the server again.
   */
  public static GzbConfHistoryFragment getInstance(Conference conference, String confSN)
  {
    GzbConfHistoryFragment instance = new GzbConfHistoryFragment();
    instance.mConfMembersList = conference.getConfMemberList();
    instance.mConference = conference;
    instance.mChairManGzbId = conference.getChairManUserId();
    instance.mConfSN = confSN;

    return instance;
  }

  /**
   * Throws RuntimeException unless the host context implements the history listener; otherwise it
   * registers this fragment with that listener.
   */
  public void onAttach(Context context)
  {
    super.onAttach(context);
    if ((context instanceof IOnConfHistoryFragmentInteractionListener))
    {
      this.mListener = ((IOnConfHistoryFragmentInteractionListener)context);
      this.mListener.onAttachFragment(this);
    } else {
      throw new RuntimeException(context.toString() + " must implement IOnFragmentInteractionListener");
    }
  }

  /**
   * Notifies the listener before clearing it, so it is null for any callback after detach.
   */
  public void onDetach()
  {
    super.onDetach();
    this.mListener.onDetachFragment(this);
    this.mListener = null;
  }

  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View contentView = inflater.inflate(R.layout.gzb_conf_history_layout, container, false);

    // Unregistered in onDestroy. Because the subscribers are sticky, registering also delivers the
    // most recently posted query event of each type.
    EventBus.getDefault().register(this);

    return contentView;
  }

  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    this.mRes = getActivity().getResources();

    // Bound to the activity here and detached in onDestroy.
    this.mConfPresenter = new ConferencePresenter(getActivity().getApplicationContext());
    this.mConfPresenter.attachView(getActivity());

    // Queries again only when no conference is cached or it is an appointment, and only with a
    // non-empty serial number; the result comes back through one of the onEvent handlers.
    if ((this.mConference == null) || (this.mConference.getConfType() == ConfType.APPOINT))
    {
      if (!TextUtils.isEmpty(this.mConfSN)) {
        this.mConfPresenter.queryConference(this.mConfSN, "");
      }
    }
    initViews();

    // Must run after onCreateView, because it looks up views through getView().
    buildHistoryView();
  }

  protected void initViews() {}

  public void onResume()
  {
    super.onResume();
  }

  public void onDestroy()
  {
    super.onDestroy();

    if (this.mConfPresenter != null) {
      this.mConfPresenter.detachView(getActivity());
    }
    EventBus.getDefault().unregister(this);
  }

  /**
   * On a background executor, works out a user id for each member and stores that user's avatar
   * URL on the member object when the member has none. The id comes from the member's GzbId, or
   * else from its phone number through the contact module. The lookups share one DB transaction,
   * which the finally block always ends, even if an exception is thrown. The adapter is then
   * updated through runOnWeakMainThread.
   */
  private void refreshConfHistoryMemberlist(final List<ConfMemberInfo> confMemberInfos)
  {
    ExecutorHelper.executeParallel(new Runnable()
    {
      public void run()
      {
        DBHelper.beginTransaction();
        try
        {
          for (ConfMemberInfo confMemberInfo : confMemberInfos) {
            String gzbId = null;
            if ((confMemberInfo.getGzbId() != null) && (!TextUtils.isEmpty(confMemberInfo.getGzbId().getId())))
              gzbId = confMemberInfo.getGzbId().getId();
            else {
              // Fallback when the member carries no usable id: looks the user up by SIP or
              // work-cell number.
              gzbId = GzbIMClient.getInstance().contactModule().getUserIdBySipOrWorkCell(confMemberInfo.getPhone().getPhoneNumber());
            }
            if (TextUtils.isEmpty(confMemberInfo.getAvatar())) {
              confMemberInfo.setAvatar(GzbIMClient.getInstance().contactModule().getUserAvatarUrl(gzbId));
            }
          }
          DBHelper.setTransactionSuccessful();
        } finally {
          DBHelper.endTransaction();
        }

        runOnWeakMainThread(new Runnable()
        {
          public void run()
          {
            // The adapter is null until buildHistoryView creates it, so results that finish
            // earlier are not shown by this call.
            if (GzbConfHistoryFragment.this.mConfHistoryGridAdapter != null) {
              GzbConfHistoryFragment.this.mConfHistoryGridAdapter.setMembers(confMemberInfos);
              GzbConfHistoryFragment.this.mConfHistoryGridAdapter.notifyDataSetChanged();
            }
          }
        });
      }
    });
  }

  /**
   * Long-press menu with a single Copy item. Choosing it joins title and time, plus the length and
   * web-link lines only when they are visible, one per line, and puts them on the clipboard with a
   * confirming toast. Any failure is logged rather than thrown.
   */
  private void showCopyConfInfoMenu(View view)
  {
    final QuickAction menuAdapter = new QuickAction(getContext(), QuickAction.HORIZONTAL);
    menuAdapter.setAnimStyle(QuickAction.ANIM_REFLECT);
    menuAdapter.addActionItem(new MenuItem(ID_COPY, getContext().getString(R.string.copy), getContext().getResources().getDrawable(R.drawable.drawable_black_00000000)));
    menuAdapter.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
    {
      public void onItemClick(QuickAction source, int byItemId, int actionId)
      {
        try {
          StringBuilder sb = new StringBuilder();
          sb.append(GzbConfHistoryFragment.this.mConfTitleText.getText());
          sb.append("\n").append(GzbConfHistoryFragment.this.mConfTimeText.getText());
          if (GzbConfHistoryFragment.this.mConfLengthText.getVisibility() == View.VISIBLE) {
            sb.append("\n").append(GzbConfHistoryFragment.this.mConfLengthText.getText());
          }
          if (GzbConfHistoryFragment.this.mConfWebLink.getVisibility() == View.VISIBLE) {
            sb.append("\n").append(GzbConfHistoryFragment.this.mConfWebLink.getText());
          }
          ClipboardManager clipboard = (ClipboardManager)GzbConfHistoryFragment.this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

          ClipData clip = ClipData.newPlainText(null, sb);

          clipboard.setPrimaryClip(clip);
          ToastUtils.showToast(GzbConfHistoryFragment.this.getContext(), R.string.copy_in_clipBroad, Toast.LENGTH_SHORT);
        } catch (Exception e) {
          Logger.e(GzbConfHistoryFragment.TAG, "CAN NOT PASTE CONF INFO TO CLIPBOARD." + e);
        }
      }
    });
    menuAdapter.setAnchorView(view);
    menuAdapter.show(view);
  }

  /**
   * Binds the views and the bottom bar, works out the start date, creates the grid adapter and
   * starts avatar loading. If a conference is present, it then fills the text fields and picks the
   * bottom action from the conference type and status.
   */
  private void buildHistoryView()
  {
    this.mConfTitleText = ((TextView)getViewById(getView(), R.id.conf_title_text));
    this.mConfTimeText = ((TextView)getViewById(getView(), R.id.conf_time_text));
    this.mConfLengthText = ((TextView)getViewById(getView(), R.id.conf_length_text));
    this.mConfHistoryGridView = ((RecyclerView)getViewById(getView(), R.id.conf_history_gridview));
    this.mConfWebLink = ((TextView)getViewById(getView(), R.id.conf_web_link));
    this.mGzbBottomView = ((GzbBottomView)getViewById(getView(), R.id.conf_history_bottom));
    this.mGzbBottomView.setBottomItems(getBottomItems());

    getViewById(getView(), R.id.conf_msg_layout).setOnLongClickListener(new View.OnLongClickListener()
    {
      public boolean onLongClick(View view) {
        GzbConfHistoryFragment.this.showCopyConfInfoMenu(view);
        // Reports the long press as not consumed.
        return false;
      }
    });
    // Both time sources are read as epoch milliseconds. A null or unparsable start-time string
    // makes Long.parseLong throw NumberFormatException, and the date falls back to the current
    // time, the same as when no conference exists.
    Date date;
    if (this.mConference != null)
      try {
        // use the UTC start time when it is set, otherwise the plain start time string
        date = new Date(
          Long.parseLong(this.mConference.getStartTimeUTC() == 0L ? this.mConference.getStartTime() : String.valueOf(this.mConference.getStartTimeUTC())));
      }
      catch (NumberFormatException e)
      {
        e.printStackTrace();
        date = new Date(new Date().getTime());
      }
    else {
      date = new Date(new Date().getTime());
    }
    // Created with no members; refreshConfHistoryMemberlist supplies them once avatars are
    // resolved.
    this.mConfHistoryGridAdapter = new GzbConfHistoryGridAdapter(getContext(), null);
    this.mConfHistoryGridAdapter.setOnItemClickListener(new GzbConfHistoryGridAdapter.OnItemClickListener()
    {
      public void onItemClick(RecyclerView recyclerView, View view, int position, ConfMemberInfo bean) {
        // Opens the contact card only for members that have a GzbId; tapping a phone-only member
        // does nothing.
        if ((GzbConfHistoryFragment.this.mListener != null) && (bean.getGzbId() != null))
          GzbConfHistoryFragment.this.mListener.onOpenVcard(bean.getGzbId().getId());
      }
    });
    refreshConfHistoryMemberlist(this.mConfMembersList);

    // From here on mConference is read without a null check; a null meeting returns here.
    if (this.mConference == null) {
      return;
    }
    this.mConfTitleText.setText(this.mRes.getString(R.string.conference_theme) + " " + this.mConference.getConfTitle());
    this.mConfTimeText.setText(this.mRes.getString(R.string.conf_time) + " " + this.mSimpleDateFormat.format(date));
    // Duration is read as seconds and split into zero-padded fields: 3725 becomes 01:02:05. Hours
    // wrap at 24, so 90000 seconds (25 hours) shows as 01:00:00.
    long seconds = this.mConference.getDuration();
    String strSeconds = String.valueOf(seconds % 60L);
    String strMinutes = String.valueOf(seconds / 60L % 60L);
    String strHours = String.valueOf(seconds / 3600L % 24L);
    if (seconds / 3600L % 24L < 10L) {
      strHours = "0" + strHours;
    }
    if (seconds / 60L % 60L < 10L) {
      strMinutes = "0" + strMinutes;
    }
    if (seconds % 60L < 10L) {
      strSeconds = "0" + strSeconds;
    }
    // Length line priority: a cancelled appointment first, then a licence-limited finish,
    // otherwise the formatted duration. For a scheduled appointment, the branch below overwrites
    // it.
    if (this.mConference.getStatus() == ConfStatus.APPOINT_MEET_CANCELED)
      this.mConfLengthText.setText(this.mRes.getString(R.string.conf_length) + " " + this.mRes.getString(R.string.cancelled));
    else if (this.mConference.getFinishStatus() == ConfFinishStatus.LISENSE_LIMITED)
      this.mConfLengthText.setText(this.mRes.getString(R.string.conf_resource_limited));
    else {
      this.mConfLengthText.setText(this.mRes.getString(R.string.conf_length) + " " + strHours + ":" + strMinutes + ":" + strSeconds);
    }

    this.mConfHistoryGridView.setAdapter(this.mConfHistoryGridAdapter);
    // Five members per row.
    GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 5);
    this.mConfHistoryGridView.setLayoutManager(layoutManager);
    Logger.d(TAG, "currentuserId: " + GzbIMClient.getInstance().getCurrentUserId() + ", chairMainUserId: " + this.mConference.getChairManUserId());

    // Decides whether the cancel action is shown for a scheduled appointment.
    this.isChairMan = GzbIMClient.getInstance().getCurrentUserGzbId().equals(this.mConference.getChairManUserId());
    Logger.i(TAG, "confType: " + this.mConference.getConfType() + ", status: " + this.mConference.getStatus());
    // Only an appointment that is still scheduled turns the bottom action into cancel. The time
    // label switches to appointment time, the bar is shown only to the chairman, and the length
    // line becomes dial-in number plus conference code, hidden when there is no wire number.
    if ((this.mConference.getConfType() == ConfType.APPOINT) && (this.mConference.getStatus() == ConfStatus.MEET_APPOINTED)) {
      this.mConfTimeText.setText(this.mRes.getString(R.string.conf_appoint_time) + " " + this.mSimpleDateFormat.format(date));
      this.mGzbBottomView.setVisibility(this.isChairMan ? View.VISIBLE : View.GONE);
      this.mGzbBottomView.setItemTextColor(R.id.history_restart_text, R.color.red_ffa00000);
      this.mConfLengthText.setVisibility(!TextUtils.isEmpty(this.mConference.getConfWireNumber()) ? View.VISIBLE : View.GONE);
      this.mConfLengthText.setText(this.mRes.getString(R.string.conf_number) + " " + this.mConference.getConfWireNumber() + " " + this.mRes.getString(R.string.conf_code) + " " + this.mConference.getConfId());
      this.mGzbBottomView.setItemText(R.id.history_restart_text, R.string.cancel_appoint);
      this.mGzbBottomView.setOnBottomViewClickListener(new GzbBottomView.onBottomViewClickListener()
      {
        public void onBottonViewClick(GzbBottomView.BottomViewItem item, int position, View view)
        {
          // The click position is the item's view id as registered in getBottomItems, not a list
          // index.
          if (position == R.id.history_restart_text) {
            // The first button only dismisses the dialog; the second sends the cancel request
            // behind a progress dialog.
            GzbConfHistoryFragment.this.appointCancelDialog = GzbDialogUtils.showCommonDialog(
              GzbConfHistoryFragment.this.getActivity(), 
              null, 
              GzbConfHistoryFragment.this.mRes.getString(R.string.conf_appoint_cancel), 
              GzbConfHistoryFragment.this.mRes.getString(R.string.no), 
              GzbConfHistoryFragment.this.mRes.getString(R.string.yes), new View.OnClickListener()
            {
              public void onClick(View v)
              {
                if ((GzbConfHistoryFragment.this.appointCancelDialog != null) && (GzbConfHistoryFragment.this.appointCancelDialog.isShowing())) {
                  GzbConfHistoryFragment.this.appointCancelDialog.dismiss();
                }
              }
            }, new View.OnClickListener()
            {
              public void onClick(View v)
              {
                GzbConfHistoryFragment.this.mProgressDialog = GzbDialogUtils.showProgressDialog(GzbConfHistoryFragment.this.getActivity(), GzbConfHistoryFragment.this.getResources().getString(R.string.cancel_appoint), GzbConfHistoryFragment.this.getResources().getString(R.string.sending_request));

                GzbConfHistoryFragment.this.mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
                {
                  public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
                  {
                    // swallow the back key while the request is pending
                    return keyCode == KeyEvent.KEYCODE_BACK; } 
                });
                // Cancels by serial number. On success it clears the SDK's cached member list and
                // closes the whole activity. On failure, a server that does not respond gives a
                // weak-network toast and any other error a generic failure toast.
                GzbIMClient.getInstance().confModule().finishOrCancelConf(GzbConfHistoryFragment.this.mConference.getConfSN(), new IResult<String, GzbErrorCode>()
                {
                  public void onSuccess(String data)
                  {
                    if ((GzbConfHistoryFragment.this.mProgressDialog != null) && (GzbConfHistoryFragment.this.mProgressDialog.isShowing())) {
                      GzbConfHistoryFragment.this.mProgressDialog.dismiss();
                    }
                    GzbIMClient.getInstance().confModule().clearConfMemberList();
                    GzbConfHistoryFragment.this.getActivity().finish();
                  }

                  public void onError(GzbErrorCode errcode)
                  {
                    if ((GzbConfHistoryFragment.this.mProgressDialog != null) && (GzbConfHistoryFragment.this.mProgressDialog.isShowing())) {
                      GzbConfHistoryFragment.this.mProgressDialog.dismiss();
                    }
                    switch (errcode)
                    {
                    case ERROR_SERVER_NOT_RESPOND:
                      ToastUtils.showToast(GzbConfHistoryFragment.this.getActivity(), R.string.weak_network, Toast.LENGTH_SHORT);
                      break;
                    default:
                      ToastUtils.showToast(GzbConfHistoryFragment.this.getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT);
                      break;
                    }
                  }
                });
              }
            });
            GzbConfHistoryFragment.this.appointCancelDialog.show();
          }
        }
      });
    }
    else
      this.mGzbBottomView.setOnBottomViewClickListener(new GzbBottomView.onBottomViewClickListener()
      {
        // For every other conference, restart is refused with a toast while the SIP call state is
        // not IDLE; otherwise the host handles the restart.
        public void onBottonViewClick(GzbBottomView.BottomViewItem item, int position, View view)
        {
          if (position == R.id.history_restart_text)
            if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE)
              ToastUtils.showToastText(GzbConfHistoryFragment.this.getActivity(), GzbConfHistoryFragment.this.getActivity().getResources().getString(R.string.conf_running_tips), Toast.LENGTH_SHORT);
            else
              GzbConfHistoryFragment.this.mListener.onRestartConf();
        }
      });
  }

  /**
   * Successful query: replaces the cached conference and its derived fields, sorts and reloads a
   * non-empty member list, and shows the web link only when a URL is present. Title, time, length
   * and bottom-bar behaviour set by buildHistoryView are not redrawn here.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
  public void onEvent(ConferencePresenter.QueryConferenceFinishEvent event)
  {
    Logger.d(TAG, "[Conference Log] QueryConferenceFinishEvent!");
    this.mConference = event.conference;
    this.mChairManGzbId = this.mConference.getChairManUserId();
    this.mConfSN = this.mConference.getConfSN();
    this.mConfId = this.mConference.getConfId();
    this.mConfMembersList = this.mConference.getConfMemberList();
    if ((this.mConfMembersList != null) && (!this.mConfMembersList.isEmpty())) {
      // Collections.sort reorders mConfMembersList in place, before it is handed to the background
      // refresh.
      Collections.sort(this.mConfMembersList, new ConfMemsDetailsComparator());
      refreshConfHistoryMemberlist(this.mConfMembersList);
    }
    if (!TextUtils.isEmpty(this.mConference.getWebConferenceUrl())) {
      this.mConfWebLink.setVisibility(View.VISIBLE);
      this.mConfWebLink.setText(this.mRes.getString(R.string.conf_web_link) + " " + this.mConference.getWebConferenceUrl());
    }
  }

  /**
   * Failed query: shows a dialog whose continue button queries again, but only for an appointment,
   * and then dismisses. The exit button toasts that the conference has ended and finishes the
   * activity.
   */
  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 0)
  public void onEvent(ConferencePresenter.ConfErrorEvent event) {
    Logger.d(TAG, "[Conference Log] QueryConferenceFailedEvent!");
    this.queryConfereceDialog = GzbDialogUtils.showCommonDialog(getActivity(), null, getResources().getString(R.string.query_timeout), getString(R.string.go_on), getString(R.string.exit), new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if ((GzbConfHistoryFragment.this.mConference != null) && (GzbConfHistoryFragment.this.mConference.getConfType() == ConfType.APPOINT)) {
          Logger.d(GzbConfHistoryFragment.TAG, "[Conference Log] QueryConferecne Error and queryConfmembers!");
          GzbConfHistoryFragment.this.mConfPresenter.queryConference(GzbConfHistoryFragment.this.mConfSN, "");
        }
        GzbConfHistoryFragment.this.queryConfereceDialog.dismiss();
      }
    }
    , new View.OnClickListener()
    {
      public void onClick(View v)
      {
        ToastUtils.showToastText(GzbConfHistoryFragment.this.getActivity(), GzbConfHistoryFragment.this.getResources().getString(R.string.conf_ended), Toast.LENGTH_SHORT);
        GzbConfHistoryFragment.this.getActivity().finish();
      }
    });
    // Not cancelable, so Back or an outside tap cannot close it without a choice.
    this.queryConfereceDialog.setCancelable(false);
    this.queryConfereceDialog.show();
  }

  private void sortMembersList()
  {
  }

  /**
   * A single bottom item whose view id also serves as the click position checked by both
   * bottom-bar listeners.
   */
  private List<GzbBottomView.BottomViewItem> getBottomItems()
  {
    List<GzbBottomView.BottomViewItem> bottomItems = new ArrayList<>();
    bottomItems.add(new GzbBottomView.BottomViewItem(R.id.history_restart_text, R.string.conf_restart, R.color.gray_333333));
    return bottomItems;
  }

  /**
   * Set only in buildHistoryView when a conference exists; otherwise stays false.
   */
  private boolean isChairMan = false;

  /**
   * Orders members by ascending member id, compared as Integer values.
   */
  public static class ConfMemsDetailsComparator
    implements Comparator<ConfMemberInfo>
  {
    public int compare(ConfMemberInfo lhs, ConfMemberInfo rhs)
    {
      return Integer.valueOf(lhs.getMemberId()).compareTo(Integer.valueOf(rhs.getMemberId()));
    }
  }

  /**
   * Callbacks the host provides: opening a user's contact card by id, and restarting the
   * conference.
   */
  public static abstract interface IOnConfHistoryFragmentInteractionListener extends IOnFragmentInteractionBaseListener
  {
    public abstract void onOpenVcard(String userId);

    public abstract void onRestartConf();
  }
}
