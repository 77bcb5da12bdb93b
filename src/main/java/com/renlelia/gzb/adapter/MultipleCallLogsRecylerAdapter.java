/*
 * Shows conference entries and call log entries together in a RecyclerView, backed by a
 * CallLogDataSource that holds two lists: a main list filled through setConferences and an extra
 * list filled through setCallLogs. The data source gives each row a view type, and
 * BaseCallLogViewHolder.create turns that type into one of four holder kinds. Each bind hands the
 * holder the fragment and the adapter's current IOnItemClickListener. Lists are replaced on the
 * main thread: the data source is swapped, the view is refreshed and only then is the old list
 * cleared. Clicks, long presses and menus in the holders call back through the listener or go
 * straight to the IM and VoIP client modules.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.dba.BaseCallLogEntity;
import com.syvitec.sdk.gzbId.GzbJid;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.publicaccount.PublicAccount;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.sipcall.calllogs.CallType;
import com.syvitec.sdk.sipcall.calllogs.SipCallLog;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.SdkVersion;
import com.renlelia.gzb.R;
import com.renlelia.gzb.model.calllogadapter.CallLogDataSource;
import com.renlelia.gzb.redmind.RedMindManager;
import com.renlelia.gzb.ui.dialog.GzbAlertDialog;
import com.renlelia.gzb.utils.DefaultResourceFactoryUtils;
import com.renlelia.gzb.utils.GzbAvatarUtils;
import com.renlelia.gzb.utils.glide.GlideImageLoader;
import com.renlelia.gzb.utils.time.MessageDateFormat;
import com.renlelia.gzb.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The type parameter T is not referred to in the body; rows are handled as BaseCallLogEntity and
 * cast per holder kind.
 */
public class MultipleCallLogsRecylerAdapter<T extends BaseCallLogEntity>
		extends RecyclerView.Adapter {

	public static final String TAG = MultipleCallLogsRecylerAdapter.class.getSimpleName();

	/**
	 * Passed to every holder on each bind.
	 */
	private Fragment fragment;
	/**
	 * Owns both row lists, the header flag and the selectable flag; a null data source makes the
	 * adapter report zero rows.
	 */
	private CallLogDataSource dataSource ;
	/**
	 * Copied into each holder on every bind, so a new listener reaches rows only as they are bound
	 * again.
	 */
	private IOnItemClickListener listener;
	/**
	 * Read only when a holder is created, so holders that already exist keep the value they were
	 * built with.
	 */
	private boolean selectable = false;

	public MultipleCallLogsRecylerAdapter(Fragment fragment, CallLogDataSource dataSource) {
		this.fragment = fragment;
		this.dataSource = dataSource;
	}

	public void setOnItemClickListener(IOnItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * No refresh is sent here, so rows already on screen do not change until the next notify or
	 * until new holders are created.
	 */
	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		if (dataSource != null) {
			dataSource.setSelectable(selectable);
		}
	}

	/**
	 * Edit mode shows the rows with check boxes.
	 */
	public void setEditMode(boolean editMode) {
		setSelectable(editMode);
	}

	/**
	 * Conference mode adds the "new conference" row on top.
	 */
	public void setConferenceMode(boolean conferenceMode) {
		// The header flag goes only to the data source; this method sends no refresh of its own.
		if (dataSource != null) {
			dataSource.setHeaderVisible(conferenceMode);
		}
	}

	/**
	 * Conferences form the first part of the list. The list is copied, because the one shown
	 * before is cleared when replaced.
	 */
	public void setConferences(List<BaseCallLogEntity> conferences) {
		clearItems(conferences != null ? new ArrayList<BaseCallLogEntity>(conferences) : null);
	}

	/**
	 * Call logs follow the conferences.
	 */
	public void setCallLogs(List<BaseCallLogEntity> callLogs) {
		// The copy goes to the data source's extra list, not to the main list that setConferences
		// fills.
		clearCachedItems(callLogs != null ? new ArrayList<BaseCallLogEntity>(callLogs) : null);
	}

	/**
	 * A list of call logs only.
	 */
	public void setData(List<BaseCallLogEntity> callLogs) {
		// The same as setCallLogs: the rows go to the extra list.
		setCallLogs(callLogs);
	}

	/**
	 * Conference logs go to the main list.
	 */
	public void setConfLogs(List<BaseCallLogEntity> confLogs) {
		setConferences(confLogs);
	}

	/**
	 * Conference history goes to the extra list, in the same slot as call logs.
	 */
	public void setConfHistory(List<BaseCallLogEntity> confHistory) {
		setCallLogs(confHistory);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast holds because every holder is built by createCallLogViewHolder, which only
		// returns BaseCallLogViewHolder subclasses.
		bindViewHolder((BaseCallLogViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			final int viewType) {
		return createCallLogViewHolder(parent, viewType);
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		recycleViewHolder((BaseCallLogViewHolder) holder);
	}

	public BaseCallLogViewHolder createCallLogViewHolder(ViewGroup parent,
			final int viewType) {
		// The selectable flag is given as the second argument, but only the conference holder
		// (view type 2) takes it.
		return BaseCallLogViewHolder.create(parent, viewType, selectable);
	}

	public void bindViewHolder(BaseCallLogViewHolder holder, final int position) {
		// The row is read from the data source by adapter position; holders then check its runtime
		// type, so a row whose class doesn't match its holder is left unbound.
		BaseCallLogEntity callLog = (BaseCallLogEntity) dataSource.getItem(position);

		// The listener is set before bind because the click handlers made during bind read the
		// holder's listener field when they are clicked, not when they are created.
		holder.setOnItemClickListener(listener);
		holder.bind(callLog, position, fragment);
	}

	@Override
	public int getItemCount() {
		return dataSource != null ? dataSource.getSize() : 0;
	}

	@Override
	public int getItemViewType(int position) {
		// When the data source is null the item count is zero, so the fallback type is not used
		// for a real row.
		return dataSource != null ? dataSource.getItemType(position) : super
				.getItemViewType(position);
	}

	@Override
	public long getItemId(int position) {
		// -1 is returned unless stable ids have been turned on for this adapter and a data source
		// exists.
		long itemId = -1;
		if (hasStableIds() && dataSource != null) {
			itemId = dataSource.getItemId(position);
		}
		return itemId;
	}

	public void recycleViewHolder(BaseCallLogViewHolder holder) {
			// The base adapter step runs first, then the holder drops its listener, so a recycled
			// row cannot call back into a listener it no longer belongs to.
			super.onViewRecycled(holder);
			holder.recycle();
	}

	public void clearItems(final List<BaseCallLogEntity> items) {
		// The old list is cleared only after the data source points at the new one. Clearing it
		// first would empty rows that are still bound, before the refresh runs.
		Utils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				List<BaseCallLogEntity> oldItems = replaceItems(items);

				if (oldItems != null) {
					oldItems.clear();
				}
			}
		});
	}

	/**
	 * Works like clearItems, but on the data source's extra list, which setCallLogs and setData
	 * fill.
	 */
	public void clearCachedItems(final List<BaseCallLogEntity> items) {
		Utils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// A null result means the same list was passed again, and it must not be cleared
				// because it is still the list being shown.
				List<BaseCallLogEntity> oldItems = replaceCachedItems(items);

				if (oldItems != null) {
					oldItems.clear();
				}
			}
		});
	}

	/**
	 * Runs at once on the main thread, or is posted there from a worker thread, so the data
	 * source and the RecyclerView change together on the UI thread.
	 */
	private List<BaseCallLogEntity> replaceItems(List<BaseCallLogEntity> items) {
		// The main list now shown; it is returned so the caller can clear it after the swap.
		final List<BaseCallLogEntity> currentItems = dataSource.getEntities();
		// Same-instance check: returning null here stops clearItems from clearing the list it has
		// just been handed. For example, calling clearItems twice with one list object would
		// otherwise empty it.
		if (items == currentItems)
			return null;

		dataSource.setEntities(items);
		if (items != null) {
			// Runs on the main thread, so the RecyclerView is notified together with the swap.
			// When items is null the list is still replaced but no refresh is sent.
			notifyDataSetChanged();
		}

		return currentItems;
	}

	/**
	 * This mirrors replaceItems for the data source's cached list. The same-instance check and the
	 * main-thread refresh apply in the same way.
	 */
	private List<BaseCallLogEntity> replaceCachedItems(
			List<BaseCallLogEntity> items) {
		// The extra list now shown, returned so clearCachedItems can clear it once it has been
		// replaced.
		final List<BaseCallLogEntity> currentItems = dataSource.getExtraEntities();
		if (items == currentItems)
			return null;

		// A null list is stored as given, with no refresh sent.
		dataSource.setExtraEntities(items);
		if (items != null) {
			notifyDataSetChanged();
		}

		return currentItems;
	}

	/**
	 * Callbacks from the rows to the screen that owns the list; holders check for null before each
	 * call.
	 */
	public interface IOnItemClickListener {
		void onNewConference();

		void onOpenVcard(String callJid,String callName);

		void onShowConfHistory(int mode, Conference conf, boolean isShowDetail);

		void makeCall(CallNumber callNumber);

		void showDetails(CallNumber callNumber);

		/**
		 * Used when a conference row is clicked, so the action runs on the latest Conference for
		 * the id rather than the object that was bound.
		 */
		Conference getConferenceByConfId(String confId);
	}

	/**
	 * Row for an active or appointed conference, built for view type 2.
	 */
	public static class ConferenceViewHolder extends
			BaseCallLogViewHolder<BaseCallLogEntity> {
		public TextView titleView;
		public TextView statusView;
		public TextView descView;
		public ImageButton buttonView;
		public View dividerView;

		/**
		 * Chooses which row index hides the divider; the constructor takes a value of the same
		 * name but does not assign this field.
		 */
		private boolean dividerAfterFirst;

		@Override
		public void recycle() {
			// Only the listener is reset; text, colours and click handlers are replaced on the
			// next bind.
			setOnItemClickListener(null);
		}

		public static ConferenceViewHolder create(ViewGroup parent,
				boolean dividerAfterFirst) {
			View root = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.gzb_conference_section_list_item, parent, false);
			return new ConferenceViewHolder(root,
					dividerAfterFirst);
		}

		protected ConferenceViewHolder(View view, boolean dividerAfterFirst) {
			super(view);
			titleView = (TextView) view.findViewById(R.id.conference_title);
			statusView = (TextView) view.findViewById(R.id.conference_status);
			descView = (TextView) view.findViewById(R.id.conference_desc);
			buttonView = (ImageButton) view
					.findViewById(R.id.conference_button);
			dividerView = view.findViewById(R.id.conflist_divider);
		}

		@Override
		public void bind(BaseCallLogEntity baseCallLogEntity, final int position, Fragment fragment) {
			// Rows of any other class leave the holder's views as they were.
			if (baseCallLogEntity instanceof Conference) {
				final Conference conf = (Conference) baseCallLogEntity;

				final String title = conf.getConfTitle();
				final ConfType confType = conf.getConfType();
				final ConfStatus confStatus = conf.getStatus();

				Date dt = null;
				// The start time comes from getStartTimeUTC when it is non-zero, or else from the
				// getStartTime string. For example, with UTC 0 and a start time string that is not
				// a number, parsing throws and the current time is used.
				try {
					dt = new Date(Long
							.parseLong(conf.getStartTimeUTC() == 0 ? conf
									.getStartTime() : String.valueOf(conf
									.getStartTimeUTC())));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					dt = new Date(new Date().getTime());
				}
				// The formatted date is only shown for appointed conferences, inside the
				// description text.
				String date = MessageDateFormat.getInstance()
						.formatForChat(context, dt.getTime()).toString();
				final String confId = conf.getConfId();

				// The divider is hidden on a single row index and shown on every other one: index
				// 1 when dividerAfterFirst is true, index 0 otherwise.
				if (this.dividerAfterFirst) {
					this.dividerView
							.setVisibility(position == 1 ? View.GONE
									: View.VISIBLE);
				} else {
					this.dividerView
							.setVisibility(position == 0 ? View.GONE
									: View.VISIBLE);
				}

				this.titleView.setText(title);
				// A started conference shows the running label in red and hides the description;
				// an appointed conference of type APPOINT shows the appointing label in green with
				// the start date in the description.
				if (confStatus == ConfStatus.MEET_STARTED) {
					this.statusView.setTextColor(context.getResources()
							.getColor(R.color.red_ff0000));
					this.statusView.setText(context.getResources().getString(
							R.string.conf_running));
					this.descView.setVisibility(View.GONE);
				} else if (confType == ConfType.APPOINT
						&& confStatus == ConfStatus.MEET_APPOINTED) {
					this.statusView.setTextColor(context.getResources()
							.getColor(R.color.green_00bb00));
					this.statusView.setText(context.getResources().getString(
							R.string.conf_appointing));
					this.descView.setVisibility(View.VISIBLE);
					this.descView.setText(String
							.format(context.getResources().getString(
									R.string.conf_appoint_desc), date));
				}
				// One listener serves both the button and the whole row, so both taps do the same
				// thing.
				View.OnClickListener viewClickListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							// The conference is looked up again by id when clicked; a null result
							// means nothing happens, and the red-dot entry is not removed either.
							Conference conf = listener
									.getConferenceByConfId(confId);
							if (conf != null) {
								Logger.d(TAG, "[Conference Log] currentConfId: "
										+ GzbIMClient.getInstance()
												.confModule().getConfId()
										+ ", mConfCid: "
										+ conf.getConfId()
										+ ", state: "
										+ conf.getStatus()
										+ ", current conf is null:"
										+ (GzbVoIPClient.getInstance()
												.sipCallModule()
												.getCurrentCall() == null));
								// The status and type tested here are the ones captured at bind
								// time, not the ones on the conference just looked up. Each branch
								// passes its own mode value and asks for details to be shown.
								if (confStatus == ConfStatus.MEET_STARTED) {
									listener.onShowConfHistory(
											4, conf, true);
								} else if (confType == ConfType.APPOINT
										&& confStatus == ConfStatus.MEET_APPOINTED) {
									listener.onShowConfHistory(
											0, conf, true);
								}
								// The red-dot key is built from the conference id, so only that
								// conference's marker is removed.
								RedMindManager.getInstance().removeRedMind("call/conference/" + conf.getConfId());
							}
						}

					}
				};
				buttonView.setOnClickListener(viewClickListener);
				itemView.setOnClickListener(viewClickListener);
			}
		}
	}

	/**
	 * Row for a single conference record or a SIP call log, built for view type 8.
	 */
	public static class CallLogViewHolder extends
			BaseCallLogViewHolder<BaseCallLogEntity> {

		public ImageView contactImg;
		public ImageButton buttonInfo;
		public TextView nameView;
		public TextView callCountView;
		public TextView tipsView;
        public TextView missCountView;

		/**
		 * The background is reset to the plain selector because bind sets the pinned background
		 * only for pinned conferences and never clears it; without this reset a reused row could
		 * keep the pinned look.
		 */
		@Override
		public void recycle() {
			setOnItemClickListener((IOnItemClickListener) null);
			// setBackground exists only from API 16 on, so older versions use the deprecated
			// setBackgroundDrawable.
			if (SdkVersion.isAtLeastApi16()) {
				itemView.setBackground(context.getResources().getDrawable(
						R.drawable.gzb_listview_selector));
			} else {
				itemView.setBackgroundDrawable(context.getResources()
						.getDrawable(R.drawable.gzb_listview_selector));
			}
		}

		public static CallLogViewHolder create(ViewGroup parent) {
			View root = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.gzb_call_log_list_item, parent, false);
			return new CallLogViewHolder(root);
		}

		protected CallLogViewHolder(View itemView) {
			super(itemView);
			contactImg = (ImageView) itemView.findViewById(R.id.contact_img);
			buttonInfo = (ImageButton) itemView.findViewById(R.id.button_info);
			nameView = (TextView) itemView.findViewById(R.id.name);
			callCountView = (TextView) itemView
					.findViewById(R.id.call_count_and_date);
			tipsView = (TextView) itemView.findViewById(R.id.call_tips);
			missCountView = (TextView) itemView
					.findViewById(R.id.misscall_count);
		}

		@Override
		public void bind(BaseCallLogEntity item,
						 final int position,
						 Fragment fragment) {
			// Conference rows with an empty id get nothing bound, so they keep whatever the reused
			// holder showed before.
			if (item instanceof Conference) {
				Conference conf = (Conference) item;
				if (!TextUtils.isEmpty(conf.getConfId())) {
					final String confId = conf.getConfId();
					Date dt;
					try {
						// Only getStartTime is used here, not the UTC field; a value that does not
						// parse falls back to the current time.
						dt = new Date(Long.parseLong(conf.getStartTime()));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						dt = new Date(new Date().getTime());
					}
					String date = MessageDateFormat.getInstance().formatForChat(context, dt.getTime()).toString();
					String title = conf.getConfTitle();
					// Colours are set again on every bind because the missed-call case of the SIP
					// branch turns the date red on holders that may be reused.
					nameView.setTextColor(context.getResources().getColor(
							R.color.gray_333333));
					callCountView.setTextColor(context.getResources().getColor(R.color.gray_333333));
					tipsView.setVisibility(View.GONE);
					nameView.setText(title);
					// The info button is hidden, yet its icon and click handler are still set, so
					// it behaves the same if it is shown later.
					buttonInfo.setVisibility(View.GONE);
					buttonInfo.setImageResource(R.drawable.gzb_icon_detail_n);
					missCountView.setVisibility(View.GONE);

					Drawable defaultConfDrawable = DefaultResourceFactoryUtils.DefaultBitmapFactory.getDefaultConfDrawable(context);
					// The default conference drawable is loaded with an empty URL, so the
					// placeholder is what shows.
					GlideImageLoader.loadCircleImage(context, contactImg, defaultConfDrawable, "");

					try {
						// The English word yesterday in the formatted date is replaced with the
						// localized string resource.
						this.callCountView.setText(date.replace("yesterday", context.getString(R.string.yesterday_text)));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						this.callCountView.setText(date);
					}

					buttonInfo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The lookup and the member list update are handed to
							// ExecutorHelper.executeParallel rather than run in the click itself,
							// so onShowConfHistory is called from that task.
							ExecutorHelper.executeParallel(new Runnable() {
								@Override
								public void run() {
									Conference conference = GzbIMClient.getInstance().confModule().getConf(confId);
									if (conference == null) {
										return;
									}
									// The conf module's member list is cleared and filled again
									// from this conference before the listener is called, so the
									// screen that opens sees this conference's members.
									GzbIMClient.getInstance().confModule().clearConfMemberList();
									GzbIMClient.getInstance().confModule().addConfMemberList(conference.getConfMemberList());
									if (listener != null) {
										listener.onShowConfHistory(0, conference, false);
									}
								}
							});
						}
					});

					final boolean isTop = conf.isTop();
					// Only the pinned case sets a background here; recycle puts the plain selector
					// back.
					if (isTop) {
						if (SdkVersion.isAtLeastApi16()) {
							itemView.setBackground(context.getResources().getDrawable(
									R.drawable.gzb_listview_settop_selector));
						} else {
							itemView.setBackgroundDrawable(context.getResources()
									.getDrawable(R.drawable.gzb_listview_settop_selector));
						}
					}

					itemView.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// The menu array depends on whether the conference is pinned, so it
							// offers either pinning or unpinning.
							int menuRes = R.array.conf_list_context_menu_for_top_type;
							if (!isTop) {
								menuRes = R.array.conf_list_context_menu;
							}
							final CharSequence[] menuItems = context.getResources().getTextArray(menuRes);
							new GzbAlertDialog.Builder(R.layout.gzb_alert_dialog_list, context)
									.setItems(menuRes, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The chosen item is matched by its text against
											// string resources rather than by index, so each menu
											// array has to contain exactly those strings for an
											// action to run.
											String menuItem = menuItems[which].toString();
											if (menuItem.equals(context.getResources().getString(R.string.delete_conversation))) {
												GzbIMClient.getInstance().confModule().deleteConf(confId);
											} else if (menuItem.equals(context.getResources().getString(R.string.set_top))) {
												GzbIMClient.getInstance().confModule().updateConfTop(confId, true);
											} else if (menuItem.equals(context.getResources().getString(R.string.cancel_top_conversation))) {
												GzbIMClient.getInstance().confModule().updateConfTop(confId, false);
											}
										}})
									.setCancelable(true)
									.show();
							// Returning true consumes the long press, so the row click does not
							// also fire after the dialog opens.
							return true;
						}
					});

					// Does the same as the info button: loads the conference, replaces the member
					// list and opens its history without details.
					itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ExecutorHelper.executeParallel(new Runnable() {
								@Override
								public void run() {
									Conference conference = GzbIMClient.getInstance().confModule().getConf(confId);
									if (conference == null) {
										return;
									}
									GzbIMClient.getInstance().confModule().clearConfMemberList();
									GzbIMClient.getInstance().confModule().addConfMemberList(conference.getConfMemberList());
									if (listener != null) {
										listener.onShowConfHistory(0, conference, false);
									}
								}
							});
						}
					});

					contactImg.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A tap on the avatar is sent on as a row click, so both run the same
							// handler.
							itemView.performClick();
						}
					});
				}
			} else if (item instanceof SipCallLog) {
                final SipCallLog callLog = (SipCallLog) item;
				// The call jid and call type are captured for the click handlers, which run after
				// bind has returned.
				final String callJid = callLog.getCallJid();
				final CallType callType = callLog.getType();
				callLog.getDataType();
                Long time;
                try {
                    // A start time that does not parse becomes 0 rather than the current time,
                    // unlike the conference branches.
                    time = Long.valueOf(callLog.getStartTime());
                } catch (NumberFormatException e) {
                    time = 0L;
                    e.printStackTrace();
                }
                String date = MessageDateFormat.getInstance().formatForChat(context, time).toString();
				final String callNum = callLog.getCallNum();

				// An empty call name falls back to the number. For example, an empty name and the
				// number 1001 give 1001, which is then passed through GzbIdUtils.parseSipAcc
				// before it is shown.
				String name = TextUtils.isEmpty(callLog.getCallName()) ? callNum : callLog.getCallName();
				String sip = GzbIdUtils.parseSipAcc(name);
				nameView.setTextColor(context.getResources().getColor(
						R.color.gray_333333));
				callCountView.setTextColor(context.getResources().getColor(R.color.gray_333333));
				nameView.setText(sip);
				buttonInfo.setVisibility(View.GONE);
				buttonInfo.setImageResource(R.drawable.gzb_icon_nacard_call_n);

                Drawable defaultAvatar = GzbAvatarUtils.getDefaultUserCircleDrawable(context);
                // The avatar URL comes from the log's CallNumber; the default circle drawable is
                // used while it loads.
                String avatarUrl = callLog.getCallNumber().getUserAvatar();
                GzbAvatarUtils.setCircleAvatar(context, contactImg, defaultAvatar, avatarUrl);

				// The name's paint is set back to regular weight before the switch, and each case
				// below keeps it regular.
				TextPaint tp = nameView.getPaint();
				tp.setFakeBoldText(false);
				// Every case resets the tips and the miss count, which a missed-call bind may have
				// shown on a reused holder; the default case leaves them untouched.
				switch (callType) {
				case TYPE_CALL_IN:
				case TYPE_CALL_ANSWER:
					nameView.setTextColor(context.getResources().getColor(
							R.color.gray_333333));
					tipsView.setVisibility(View.GONE);
					tipsView.setTextColor(context.getResources().getColor(
							R.color.gray_333333));
					missCountView.setVisibility(View.GONE);
					tp.setFakeBoldText(false);
					break;
				case TYPE_CALL_OUT:
				case TYPE_REJECT_BY_CALLEE:
				case TYPE_CALL_CANCEL:
					nameView.setTextColor(context.getResources().getColor(
							R.color.gray_333333));
					tipsView.setVisibility(View.GONE);
					tipsView.setTextColor(context.getResources().getColor(
							R.color.gray_333333));
					missCountView.setVisibility(View.GONE);
					tp.setFakeBoldText(false);
					break;
				case TYPE_CALL_MISS:
					nameView.setTextColor(context.getResources().getColor(
							R.color.gray_333333));
					// Only missed calls colour the date red; the gray set before the switch undoes
					// this when the holder is bound again.
					callCountView.setTextColor(context.getResources().getColor(R.color.red_ffa00000));
					tipsView.setVisibility(View.VISIBLE);
					tipsView.setTextColor(context.getResources().getColor(
							R.color.red_ffa00000));
					// The duration is read as milliseconds and shown in whole seconds. For
					// example, 12000 gives 12 and 999 gives 0; a value that does not parse also
					// leaves 0.
					int duration = 0;
					try {
						duration = Integer.valueOf(callLog
								.getCallDuration());
					} catch (Exception e) {
					}
					String tip = context.getResources().getString(
							R.string.gzb_call_ring);
					tipsView.setText(String.format(tip, duration / 1000));

					// The count is asked for per call jid on every bind; a count of 3 shows as
					// (3), and 1 or less hides the view.
					int missCount = GzbVoIPClient.getInstance().sipCallModule().getMissCallCount(callJid);
					if (missCount > 1) {
						missCountView.setVisibility(View.VISIBLE);
						missCountView.setText("(" +missCount + ")");
					} else {
						missCountView.setVisibility(View.GONE);
					}
					tp.setFakeBoldText(false);
					break;
				case TYPE_OTHER_ANSWER:
					nameView.setTextColor(context.getResources().getColor(
							R.color.gray_333333));
					tipsView.setVisibility(View.GONE);
					tipsView.setTextColor(context.getResources().getColor(
							R.color.gray_333333));
					// Only this case also empties the tip text.
					tipsView.setText("");
					missCountView.setVisibility(View.GONE);
					tp.setFakeBoldText(false);
					break;
				default:
					break;
				}

				try {
					this.callCountView.setText(date.replace("yesterday", context.getString(R.string.yesterday_text)));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					this.callCountView.setText(date);
				}

				// The avatar opens the contact card with the jid and the raw call number, not the
				// name that is shown.
				contactImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onOpenVcard(callJid,callNum);
						}
					}
				});

				buttonInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A call is made only when the button has no tag or a PublicAccount tag;
						// any other tag does nothing.
						Object tag = buttonInfo.getTag();
						if (tag == null) {
							if (listener != null) {
								listener.makeCall(callLog.getCallNumber());
							}
						} else {
							if (tag instanceof PublicAccount) {
								if (listener != null) {
									listener.makeCall(callLog.getCallNumber());
								}
							}
						}
					}
				});

				itemView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						new GzbAlertDialog.Builder(R.layout.gzb_alert_dialog_list, context)
								.setItems(R.array.del_callog_context_menu, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,	int which) {
										// Only the first menu entry does anything: it deletes the
										// call logs for the jid built from the CallNumber's user
										// id together with this number.
										switch (which) {
											case 0:
												GzbVoIPClient.getInstance().sipCallModule().deleteCallLogs(GzbJid.getJid(callLog.getCallNumber().getUserId()), callNum);
												break;
										}
									}})
								.setCancelable(true)
								.show();
						return true;
					}
				});

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a missed call clears the call-log red dot and marks all call
						// logs as read, not just this one.
						if (callType == CallType.TYPE_CALL_MISS) {
							RedMindManager.getInstance().removeRedMind("call/calllogs");
							GzbVoIPClient.getInstance().sipCallModule().updateAllCallLogsUnRead();
						}
						// The details use the same tag rule as the info button: a null tag or a
						// PublicAccount tag opens them, and any other tag does nothing.
						Object tag = buttonInfo.getTag();
						if (tag == null) {
							if (listener != null) {
								listener.showDetails(callLog.getCallNumber());
							}
						} else {
							if (tag instanceof PublicAccount) {
								if (listener != null) {
									listener.showDetails(callLog.getCallNumber());
								}
							}
						}

					}
				});
			}
		}
	}

	/**
	 * A fixed separator row built for view type 4; it has no data to bind.
	 */
	public static class DividerViewHolder extends
			BaseCallLogViewHolder<BaseCallLogEntity> {

		public DividerViewHolder(View view) {
			super(view);
		}

		public static DividerViewHolder create(ViewGroup parent) {
			View view = LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.gzb_conference_divider_item, parent, false);
			return new DividerViewHolder(view);
		}

		@Override
		public void recycle() {
			setOnItemClickListener((IOnItemClickListener) null);
		}

		@Override
		public void bind(BaseCallLogEntity item, final int position,
				Fragment fragment) {

		}
	}

	/**
	 * Header row built for view type 1 that starts a new conference when tapped.
	 */
	private static class NewConferenceViewHolder extends BaseCallLogViewHolder {

		public static NewConferenceViewHolder create(ViewGroup parent) {
			View root = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.gzb_conference_new_conf_item, parent, false);
			return new NewConferenceViewHolder(root);
		}

		NewConferenceViewHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind(BaseCallLogEntity item, final int position,
				Fragment fragment) {
			// The click handler reads the listener field when tapped, so after recycle has cleared
			// it the tap does nothing.
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onNewConference();
					}
				}
			});
		}

		@Override
		public void recycle() {
			setOnItemClickListener((IOnItemClickListener) null);
		}
	}

	/**
	 * Base of the four row kinds: it keeps the row's context, the adapter listener and the bind
	 * and recycle contract.
	 */
	public static abstract class BaseCallLogViewHolder<CALL_LOG extends BaseCallLogEntity>
			extends RecyclerView.ViewHolder implements View.OnClickListener {
		public interface OnItemClickListener {
			void onItemClick(ViewGroup parent, View view, int position, long id);
		}

		/**
		 * Read by onClick but not assigned anywhere in the holders.
		 */
		private OnItemClickListener itemClickListener;
		protected IOnItemClickListener listener;
		/**
		 * Taken from the item view, so resources and dialogs use the context the row was inflated
		 * with.
		 */
		protected Context context;
		/**
		 * Each holder keeps its own formatter instances with an English locale.
		 */
		protected SimpleDateFormat timeFormat = new SimpleDateFormat(
				"MM-dd HH:mm", Locale.ENGLISH);
		protected SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd",
				Locale.ENGLISH);
		protected SimpleDateFormat timeOnlyFormat = new SimpleDateFormat(
				"HH:mm", Locale.ENGLISH);

		public abstract void recycle();

		public abstract void bind(CALL_LOG callLog, int position,
				Fragment fragment);

		protected BaseCallLogViewHolder(View itemView) {
			super(itemView);
			this.context = itemView.getContext();
		}

		@Override
		public final void onClick(View v) {
			if (this.itemClickListener != null) {
				// The adapter position is passed both as the position and as the id.
				this.itemClickListener.onItemClick((ViewGroup) v.getParent(),
						v, this.getAdapterPosition(), this.getAdapterPosition());
			}
		}

		public void setOnItemClickListener(IOnItemClickListener listener) {
			this.listener = listener;
		}

		/**
		 * The data source's item types must be one of 1, 2, 4 or 8; any other value throws
		 * IllegalArgumentException, so creating that row fails at once.
		 */
		public final static BaseCallLogViewHolder create(ViewGroup parent, int viewType,
				boolean selectable) {
			BaseCallLogViewHolder holder = null;
			switch (viewType) {
			case 1:
				holder = NewConferenceViewHolder.create(parent);
				break;
			case 2:
				// The selectable flag is given as the conference holder's dividerAfterFirst
				// argument.
				holder = ConferenceViewHolder.create(parent, selectable);
				break;
			case 4:
				holder = DividerViewHolder.create(parent);
				break;
			case 8:
				holder = CallLogViewHolder.create(parent);
				break;
			default:
				throw new IllegalArgumentException(
						"no BaseContactMan.TYPE_***  == " + viewType);
			}
			return holder;
		}

	}
}
