/*
 * Shows one contact's name card. onCreate loads the Vcard on a worker thread, trying the cache
 * first and falling back to a bare Vcard, and builds the adapter's DataSource inside a DB
 * transaction before switching to the main thread to build the toolbar and views. The toolbar
 * offers add or delete friend, the expandable list shows the details, and the bottom bar's items
 * depend on the interactive and selected flags and on whether the card is the current user's.
 * Later Vcard replacements from the cache callback, the edit-profile result or a main-corp change
 * all go through refreshNameCard. EventBus handlers update presence and the friend label;
 * registration and presence subscription are undone in onDestroy.
 */
package com.renlelia.gzb.ui.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.contact.data.UserOnLineStatus;
import com.syvitec.sdk.contact.pick.BasePickEntity;
import com.syvitec.sdk.contact.pick.PickContact;
import com.syvitec.sdk.contact.vcard.ShowMode;
import com.syvitec.sdk.contact.vcard.Vcard;
import com.syvitec.sdk.conversation.Conversation;
import com.syvitec.sdk.dba.DBHelper;
import com.syvitec.sdk.dba.organization.TenementHelper;
import com.syvitec.sdk.event.FriendMsgEvent;
import com.syvitec.sdk.event.PresenceEvent;
import com.syvitec.sdk.gzbId.GzbId;
import com.syvitec.sdk.gzbId.GzbIdType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.UserPreHelper;
import com.syvitec.sdk.sipcall.calllogs.CallNumber;
import com.syvitec.sdk.thread.ExecutorHelper;
import com.syvitec.sdk.utils.GzbIdUtils;
import com.syvitec.sdk.utils.PhoneUtils;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.sdk.voip.CallState;
import com.syvitec.sdk.voip.GzbVoIPClient;
import com.syvitec.utils.NetworkUtils;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.NameCardExpandableListAdapter;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.config.ContactExtraInfo;
import com.renlelia.gzb.config.UIConfig;
import com.renlelia.gzb.utils.CallMenuUtils;
import com.renlelia.gzb.utils.ContextUtils;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.PhoneUtil;
import com.renlelia.gzb.view.GzbBottomView;
import com.renlelia.gzb.view.ProgressLayout;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import com.joker.api.Permissions4M;

public class NameCardActivity extends BaseActivity {
	private static final String TAG = NameCardActivity.class.getSimpleName();
	
	/**
	 * Request code for the edit-profile screen; onActivityResult refetches the Vcard only for this
	 * code with RESULT_OK.
	 */
	public static final int NAMECARD_EDITPROFILE = 1;
	
	private static final int REQUEST_PHONE_PERMISSION_CODE = 1001; // 单个权限的请求码
	
	
	private NameCardExpandableListAdapter mExpandableListAdapter = null;
	private ExpandableListView mElvExtAttrView;
	private ProgressLayout mProgressLayout;
	private GzbToolBar gzbToolBar;

    /**
     * Read by the UI on the main thread but replaced from worker threads and SDK callbacks, always
     * followed by refreshNameCard so the adapter and toolbar pick up the new instance.
     */
    private Vcard mVcard = null;
    private String mUserId = "";
    private String mMajorTid = "";
    private boolean mIsInteractive = true; //控制是否需要进行交互，例如聊天、打电话等,true为可交互，false为不可交互
    /**
     * Only consulted when mIsInteractive is false: true shows the "cancel add" bottom item instead
     * of "add".
     */
    private boolean mIsUserSelected = false;

	private GzbBottomView mNameCardBottom;
	/**
	 * Non-null exactly while the load-failed dialog is open; used to stop a second failure from
	 * stacking another dialog.
	 */
	private Dialog mQueryFailedDialog; 
	private UserOnLineStatus mUserOnLineStatus; // 用户在线状态
	/**
	 * Built on the worker thread in onCreate and consumed by initViews, so initViews must run
	 * after that task finishes.
	 */
	private NameCardExpandableListAdapter.DataSource mDataSource = null;

	@Override
	protected boolean isWaterMarkEnable() {
		return true;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_namecard);
        mUserId = getIntent().getStringExtra("user_id");
        mIsInteractive = getIntent().getBooleanExtra("is_interactive", true);
        mIsUserSelected = getIntent().getBooleanExtra("is_user_selected", false);
        // Initial presence holder for this user; onPresenceEvent later replaces it or updates its
        // status.
        mUserOnLineStatus = new UserOnLineStatus(GzbIdUtils.generateUserId(mUserId));

        Logger.i(TAG, "onCreate userId:" + mUserId);

        // Cache and database work stays off the main thread; views are only built once mVcard and
        // mDataSource are set, which is why initToolBar and initViews are posted at the end of
        // this task rather than called directly.
        ExecutorHelper.executeParallel(new Runnable() {
	        @Override
	        public void run() {
		        //在缓存中获取mVcard
		        mVcard = getVCardFromCache();
		        
		        if (mVcard == null) { //只有在缓存中获取不到时，才进行初始化
					mVcard = new Vcard(GzbIdUtils.generateJid(mUserId, GzbIdType.PRIVATE));
				}
		        
		        // Both the main tenant lookup and DataSource construction run in one transaction;
		        // the finally block ends it even if construction throws, and it only commits when
		        // both steps succeed.
		        DBHelper.beginTransaction();
		        try {
					//获取主租户Tid
					mMajorTid = TenementHelper.getMainCorpTid();
					//datasource数据取值主要来自这两个参数，vCard的完善和mMajorTid
					mDataSource = new NameCardExpandableListAdapter.DataSource(NameCardActivity.this, mVcard, mMajorTid);
					DBHelper.setTransactionSuccessful();
				} finally {
					DBHelper.endTransaction();
				}
		        runOnWeakMainThread(new Runnable() {
			        @Override
			        public void run() {
				        initToolBar();
				        initViews();
			        }
		        });
	        }
        });
        // Registration happens immediately, before the views exist, so the event handlers must
        // tolerate a null toolbar, adapter and list.
        EventBus.getDefault().register(this);
    }

	@WorkerThread
	private Vcard getVCardFromCache() {
		// Returns whatever the cache has synchronously and may later deliver a fresher Vcard or an
		// error through the callback.
		return GzbIMClient.getInstance().contactModule().getCachedVcardWithRetry(mUserId, new IResult<Vcard, GzbErrorCode>() {
            @Override
            public void onSuccess(final Vcard vcard) {
                if (vcard != null) {
                    // mVcard can still be null here if this callback fires before the synchronous
                    // result is assigned in onCreate; a missing old version then counts as empty.
                    String oldVersion = mVcard != null ? mVcard.getVersion() : null; //当前vCard的版本号
                    mVcard = vcard; //更新mVCard
                    String newVersion = vcard.getVersion(); //比较版本号，如果版本号不同，再次刷新
                    // Refreshes when either version is missing or they differ: old "3" and new "4"
                    // refreshes, "4" and "4" does not.
                    if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion) ||  !oldVersion.equals(newVersion)) {
                        refreshNameCard();
                    }
                }
            }

            @Override
            public void onError(GzbErrorCode errorCode) {
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mQueryFailedDialog != null) {
                            Logger.w(TAG, "the query failed dialog was opened");
                        } else {
                            // Retry runs the cache lookup again on a worker thread; its return
                            // value is dropped, so only the onSuccess path above can update mVcard
                            // from that retry.
                            mQueryFailedDialog = GzbDialogUtils.showCommonDialog(NameCardActivity.this, null, getResources().getString(R.string.dialog_obtain_data_failed), getString(R.string.retry), getString(R.string.cancel),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mQueryFailedDialog.dismiss();
                                            mQueryFailedDialog = null;
                                            ExecutorHelper.executeParallel(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getVCardFromCache();
                                                }
                                            });

                                        }
                                    }, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            mQueryFailedDialog.dismiss();
                                            mQueryFailedDialog = null;
                                        }
                                    });
                            // Non-cancelable so the dialog can only close through its buttons,
                            // which also reset mQueryFailedDialog to null.
                            mQueryFailedDialog.setCancelable(false);
                            mQueryFailedDialog.show();
                        }
                    }
                });
            }
        }, 3);
	}

    @Override
    protected void initToolBar() {
		gzbToolBar = (GzbToolBar) ViewUtils.findView(this, R.id.toolbar);
		setSupportActionBar(gzbToolBar);
		gzbToolBar.setTitle(R.string.detail_info);
        ContactExtraInfo.PersonalItem personalItem = UIConfig.getInstance(this).getPersonalItem("friend");
        // A missing "friend" config item counts as visible.
        boolean visible = personalItem != null ? personalItem.getVisible() : true;
        //添加好友逻辑
        if (mIsInteractive && mVcard.isClientEnabled() && visible
                && !mUserId.equals(GzbIMClient.getInstance().getCurrentUserId())) {
			gzbToolBar.setRightLayoutVisibility(View.VISIBLE);
			ExecutorHelper.executeParallel(new Runnable() {
                @Override
                public void run() {
                    // The friend lookup runs off the main thread and sets the label; a click looks
                    // the relation up again so it matches the current label.
                    final boolean isFriendExist = GzbIMClient.getInstance().friendsModule().isFriendExist(mUserId);
                    runOnWeakMainThread(new Runnable() {
                        @Override
                        public void run() {
                            gzbToolBar.setRightText(isFriendExist ? R.string.delete_friend : R.string.sub_business_friend);
                            gzbToolBar.setRightLayoutClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (GzbIMClient.getInstance().friendsModule().isFriendExist(mUserId)) {
                                        onDeleteFriend();
                                    }
                                    else {
                                        onAddFriend();
                                    }
                                }
                            });
                        }
                    });
                }
            });
		} else {
            gzbToolBar.setRightLayoutVisibility(View.GONE);
        }
		// Left toolbar button simply closes the screen.
		gzbToolBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
    }

    @Override
    protected void initViews() {
    	mProgressLayout = (ProgressLayout) getViewById(R.id.progress_layout);
    	mProgressLayout.showContent();
        mExpandableListAdapter = new NameCardExpandableListAdapter(this, mDataSource);
        mElvExtAttrView = (ExpandableListView) getViewById(R.id.list_cards);
        mElvExtAttrView.setAdapter(mExpandableListAdapter);
        mExpandableListAdapter.setListView(mElvExtAttrView);
        mExpandableListAdapter.setInteractive(mIsInteractive);
        //展开所有分组
        int groupCount = mElvExtAttrView.getCount();
        for (int i = 0; i < groupCount; i++) {
        	mElvExtAttrView.expandGroup(i);
        }
        
        //拦截分组点击
        mElvExtAttrView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
	        @Override
	        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		        // Returning true consumes the click, so groups 0 and 1 cannot collapse; later
		        // groups keep the default toggle behaviour.
		        return groupPosition <= 1;      //这里固定了只有第一第二个Group点击不收缩
	        }
        });

		//添加与用户交互的对应操作的监听事件
		mExpandableListAdapter.setInteractListener(new NameCardExpandableListAdapter.INameCardInteractListener() {
			@Override
			public void showDepartmentInfo(String tid, String deptId) {
				// Both tenant id and department id are required; otherwise the tap is ignored.
				if (TextUtils.isEmpty(tid) || TextUtils.isEmpty(deptId)) {
					return;
				}
				startActivity(DepartmentInfoActivity.newIntent(NameCardActivity.this,tid,deptId));
			}

			@Override
			public void showZoomText(String text) {
				Intent intent = new Intent(NameCardActivity.this, ShowTextActivity.class);
				intent.putExtra("show_text", text);
				startActivity(intent);
				overridePendingTransition(R.anim.zoom_enter, 0);
			}

			@Override
			public void showWebSite(String url) {
				if (!TextUtils.isEmpty(url)) {
					Bundle bundle = new Bundle();
					bundle.putString("web_url", url);
					startActivity(IntentUtils.openWebView(NameCardActivity.this, SimpleWebViewActivity.class, bundle));
				}
			}

			@Override
			public void sipCall(CallNumber callNumber, int mSelectingAction) {
				// No new call is started while a call is in any state other than IDLE; a tip toast
				// is shown instead.
				if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
					String hintMsg = getResources().getString(R.string.conf_running_tips);
					ToastUtils.showToastText(NameCardActivity.this, hintMsg, Toast.LENGTH_SHORT);
					return;
				}
				
				callNumber.setUserAvatar(mVcard.getAvatarUrl()); //TODO：优化，更好的获取方式
				callNumber.setUserName(mVcard.getNickName());//TODO:优化
				startActivity(IntentUtils.openCall(NameCardActivity.this,CallActivity.class,
							2,callNumber,"make_call_action"));				
			}

			@Override
			public void gsmCall(String gsmNumId, int mSelectingAction) {
				if (!TextUtils.isEmpty(gsmNumId)) {
					// Mobile numbers longer than 11 characters after trimming have their prefix
					// stripped by PhoneUtil before dialing, for example a 13-character entry;
					// shorter mobile numbers and non-mobile numbers are dialed as given.
					if (PhoneUtils.isMobileNumber(gsmNumId)) { //手机号中去除前缀
						if (gsmNumId.trim().length() > 11) {
							String phoneNumber = PhoneUtil.intercepPhoneNumWithPrefix(gsmNumId);
							PhoneUtil.callPhone(NameCardActivity.this, phoneNumber);
						} else {
							PhoneUtil.callPhone(NameCardActivity.this, gsmNumId);
						}
					} else { //当前号码不是手机号,有可能就是一个固定电话
						PhoneUtil.callPhone(NameCardActivity.this, gsmNumId);
					}
				} else {
					// An empty number only shows a "no phone number" toast.
					ToastUtils.showToast(NameCardActivity.this, R.string.no_phone_number, Toast.LENGTH_SHORT);
				}
				
			}

			@Override
			public void showCallMenu(CallNumber callNumber, int mSelectingAction) {
				callNumber.setUserAvatar(mVcard.getAvatarUrl()); //TODO：优化，更好的获取方式
				callNumber.setUserName(mVcard.getNickName());//TODO:优化
				CallMenuUtils.showCallMenuOnUI(NameCardActivity.this, callNumber, null);
			}

			@Override
			public void setMainCorp(final String corpTid) {
				GzbIMClient.getInstance().contactModule().setMainCorp(corpTid, new IResult<String, GzbErrorCode>() {
					@Override
					public void onSuccess(String s) {
	        			// After the main corp changes on the server, the full Vcard is reloaded
	        			// from the database; refreshNameCard also re-reads the main tenant id into
	        			// the adapter. Errors are ignored.
	        			mVcard =  GzbIMClient.getInstance().contactModule().getFullVcardFromDB(mUserId);
	        			refreshNameCard();
					}

					@Override
					public void onError(GzbErrorCode errorCode) {
						
					}
				});
			}

            @Override
            public void onClickAvatar() {
				Intent intent = new Intent(NameCardActivity.this, LargeAvatarActivity.class);
                intent.putExtra("user_id", new GzbId(mVcard.getJid()));
                intent.putExtra("user_name", mVcard.getNickName());
                intent.putExtra("avatar_url", mVcard.getAvatarUrl());
                intent.putExtra("sex", mVcard.getSex());
                String token = UserPreHelper.getToken(NameCardActivity.this);
                intent.putExtra("download_token", token);
                // Passes the server address pairs along with the download token so the
                // large-avatar screen can fetch the image itself.
                intent.putCharSequenceArrayListExtra("addr_pair", (ArrayList) GzbIMClient.mServerAddr.getAddrPairList());
                startActivity(intent);
            }
        });

		// 底栏操作项
		mNameCardBottom = (GzbBottomView) findViewById(R.id.namecard_dolayout);
        // Bottom bar layout: interactive cards get "send IM" plus either "edit profile" for the
        // current user or "free call" for others; non-interactive cards get a single add or
        // cancel-add item.
        if (mIsInteractive) {
            mNameCardBottom.addItem(new GzbBottomView.BottomViewItem(R.id.namecard_send_im, R.string.namecard_send_im, R.color.gray_333333));
            //如果不是自己，需要增加“免费电话”，单呼； 如果是自己，显示“修改个人资料”入口
            if (mVcard.getJid().equals(GzbIMClient.getInstance().getCurrentUserJid())) {
                mNameCardBottom.addItem(new GzbBottomView.BottomViewItem(R.id.namecard_edit_profile, R.string.namecard_edit_profile, R.color.gray_333333));
            } else {
               //将单呼好友填充底栏
               mNameCardBottom.addItem(new GzbBottomView.BottomViewItem(R.id.namecard_sip_call, R.string.namecard_free_call, R.color.gray_333333));
            }
        } else if(mIsUserSelected) {//当前界面显示的“取消添加”
			PickContact pickContact = (PickContact) getIntent().getParcelableExtra("extra_data");
			// When the picked contact is not editable, the cancel-add item is shown gray and
			// disabled; otherwise it is red and active.
			if (pickContact != null && !pickContact.isEditable()) { // 当前只能是浏览，无法添加／取消添加
				mNameCardBottom.addItemWithEnabled(new GzbBottomView.BottomViewItem(R.id.namecard_add, R.string.namecard_cancel_add, R.color.gray_999999), false);
			} else {
				mNameCardBottom.addItem(new GzbBottomView.BottomViewItem(R.id.namecard_add, R.string.namecard_cancel_add, R.color.red_c00000));
			}
        } else {
		    mNameCardBottom.addItem(new GzbBottomView.BottomViewItem(R.id.namecard_add, R.string.namecard_add, R.color.black_111111));
        }
		//客户端未启用时隐藏底栏
        mNameCardBottom.setVisibility(mVcard.isClientEnabled() ? View.VISIBLE : View.GONE);
		mNameCardBottom.setOnBottomViewClickListener(new GzbBottomView.onBottomViewClickListener() {
			@Override
			public void onBottonViewClick(GzbBottomView.BottomViewItem item, int itemSourseId, View view) {
				switch (itemSourseId) {
					case R.id.namecard_send_im:
						//获取该Vcard对应的会话
						String communityId = mVcard.getJid();
						// Reuses the existing private conversation for this jid or creates one,
						// then opens the chat screen flagged as coming from the name card.
						Conversation conversation = GzbIMClient.getInstance().conversationModule()
								.getOrCreateConversationBy(communityId, GzbIdType.PRIVATE, GzbConversationType.PRIVATE);
						//执行进入chat界面的Intent
						Intent chatIntent = IntentUtils.openChat(NameCardActivity.this, ChatActivity.class, conversation);
						chatIntent.putExtra("from_vcard", true);
						startActivity(chatIntent);
						break;
					case R.id.namecard_sip_call:
						if (GzbVoIPClient.getInstance().sipCallModule().getCallState() != CallState.IDLE) {
							String hintMsg = getResources().getString(R.string.conf_running_tips);
							ToastUtils.showToastText(NameCardActivity.this, hintMsg, Toast.LENGTH_SHORT);
							return;
						}
						// Without a SIP account there is no number to dial, so the free call is
						// skipped after logging.
						if (mVcard.getSipAccount() == null) {
							Logger.w(TAG, "sipAccount is NULL, return.");
							return;
                        }
						
						CallNumber callNumber = new CallNumber();
						callNumber.setCallNumber(mVcard.getSipAccount().getPhoneNum());
						callNumber.setShowMode(ShowMode.SHOW);
						callNumber.setUserId(new GzbId(mVcard.getJid()));
						callNumber.setNumberAttrId("sipAccount");
						callNumber.setUserName(mVcard.getNickName());
						callNumber.setUserAvatar(mVcard.getAvatarUrl());
						startActivity(IntentUtils.openCall(NameCardActivity.this,CallActivity.class,
								2,callNumber,"make_call_action"));	
						break;
					case R.id.namecard_edit_profile:
						Intent intent = new Intent(NameCardActivity.this, EditMyProfileActivity.class);
						intent.putExtra("user_id", GzbIMClient.getInstance().getCurrentUserId());
						// Started for a result so onActivityResult can refetch this user's Vcard
						// once the edit succeeds.
						startActivityForResult(intent, NAMECARD_EDITPROFILE);
						break;
					case R.id.namecard_add:
						// Returns the user id, the selected flag and any pick entity to the
						// caller, which decides whether to add or remove the contact; the screen
						// then closes.
						Intent namCardIntent = new Intent();
						namCardIntent.putExtra("user_id", mUserId);
						namCardIntent.putExtra("is_user_selected", getIntent().getBooleanExtra("is_user_selected", false));
						
						BasePickEntity pickContact = getIntent().getParcelableExtra("extra_data");
						if (pickContact != null) {
							namCardIntent.putExtra("extra_data", pickContact);
						}
						setResult(RESULT_OK, namCardIntent);
						finish();
						break;
					default:
						break;
				}
			}
		});
		
		//订阅在线状态，用户已删除时提示
		GzbIMClient.getInstance().contactModule().subscribePresence(mUserId, GzbConversationType.PRIVATE);
		String status = mVcard.getStatus();
		if(status.equals("delete")){
			ToastUtils.showToast(this, R.string.user_not_exist, Toast.LENGTH_SHORT);
		}
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        	case NAMECARD_EDITPROFILE:
        		if (resultCode == RESULT_OK) {
					// After an edit, the Vcard is fetched from the server and only replaced when
					// versions are missing or differ; a null result falls back to the database
					// copy. Errors are ignored.
					GzbIMClient.getInstance().contactModule().asyncGetVcardFromServer(mUserId, new IResult<Vcard, GzbErrorCode>() {
                        @Override
                        public void onSuccess(final Vcard vcard) {
                            if (vcard != null) {
                                String oldVersion = mVcard.getVersion();
                                String newVersion = vcard.getVersion();
                                if (TextUtils.isEmpty(oldVersion) || TextUtils.isEmpty(newVersion) ||  !oldVersion.equals(newVersion)) {
                                    mVcard = vcard;
                                    refreshNameCard();
                                }
                            } else {
                                mVcard = GzbIMClient.getInstance().contactModule().getFullVcardFromDB(mUserId);
                                refreshNameCard();
                            }
                        }

                        @Override
                        public void onError(GzbErrorCode errorCode) {}
                    });
        		}
        		break;
        }
    }
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the presence subscription and EventBus registration made in initViews and
		// onCreate.
		GzbIMClient.getInstance().contactModule().unSubscribePresence(mUserId, GzbConversationType.PRIVATE);
	    EventBus.getDefault().unregister(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	//收到在线状态后更新显示
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPresenceEvent(PresenceEvent presenceEvent) {
		// Only events whose user id contains this card's generated user id are handled; the status
		// object is replaced when the event carries a full one, otherwise just its status field is
		// updated.
		if (presenceEvent.getUserId().contains(GzbIdUtils.generateUserId(mUserId))) {
			if (presenceEvent.getUserId().contains(GzbIdUtils.generateUserId(mUserOnLineStatus.getUserId()))) {
				if (presenceEvent.getUserOnLineStatus() != null) {
					mUserOnLineStatus = presenceEvent.getUserOnLineStatus();
				} else if (presenceEvent.getStatus() != null) {
					mUserOnLineStatus.setStatus(presenceEvent.getStatus());
				}
			}
			// Both null checks cover events that arrive before initViews has run, since
			// registration happens in onCreate.
			if (mExpandableListAdapter != null) {
				mExpandableListAdapter.updateStatus(mUserOnLineStatus.getStatusType());
			}
			
			if (mElvExtAttrView != null) {
				int first = mElvExtAttrView.getFirstVisiblePosition();
				// Child views are indexed from the first visible row, so flat position 0 maps to
				// child 0 - first; the view is only updated when the first row is on screen (first
				// == 0), otherwise the index is negative and skipped.
				int selectorPosition = 0-first;
				if (selectorPosition >= 0) {
					View v = mElvExtAttrView.getChildAt(selectorPosition);
					mExpandableListAdapter.updateStatusView(v, mUserOnLineStatus.getStatusType());
				}
			}
		}
	}
	
	@WorkerThread
	private void refreshNameCard() {
		// Despite the worker-thread annotation, all work is posted to the main thread, so this can
		// be called from SDK callbacks or workers alike.
		runOnWeakMainThread(new Runnable() {
			@Override
			public void run() {
				if (mExpandableListAdapter != null) {
					mExpandableListAdapter.setMainCorpTid(TenementHelper.getMainCorpTid());
					// The adapter holds its own Vcard reference, so it must be given the new
					// instance after each replacement of mVcard.
					mExpandableListAdapter.setVcard(mVcard); //Adapter中的VCard需要更新，字段已经有新的更新
					String status = mVcard.getStatus();
					if(status.equals("delete")){
						ToastUtils.showToast(NameCardActivity.this, R.string.user_not_exist, Toast.LENGTH_SHORT);
					}
				}
				// Rebuilding the toolbar re-evaluates the friend action against the new Vcard, for
				// example hiding it if the client became disabled.
				initToolBar();
				if (mNameCardBottom != null) {
					mNameCardBottom.setVisibility(mVcard == null || !mVcard.isClientEnabled() ? View.GONE : View.VISIBLE);
				}
				
			}
		});
	}
	
	private void onAddFriend() {
		// A missing network connection stops the request before any SDK call, with a toast.
		if (!NetworkUtils.isNetworkConnected(this)) {
			Toast.makeText(this, getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT).show();
			return;
		}
		List<String> friendList = new ArrayList<String>();
		// The SDK takes a list of jids; here it holds only this user's private jid.
		friendList.add(GzbIdUtils.generateJid(mUserId, GzbIdType.PRIVATE));
		GzbIMClient.getInstance().friendsModule().addFriends(friendList, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String s) {
            	runOnWeakMainThread(new Runnable() {
            		@Override
            		public void run() {
            			// The success dialog is skipped if the activity was destroyed while the
            			// request ran; pressing OK on it closes the name card.
            			if (!ContextUtils.isActivityDestroyed(NameCardActivity.this)) {
            		        showWarningDialog(String.format(NameCardActivity.this.getResources().getString(R.string.add_business_success2), mVcard.getNickName()), true);
            		    }
            		}
    			});
            }

            @Override
            public void onError(GzbErrorCode errorCode) {

                // Any error from the add request is reported with the "user not exist" toast.
                ToastUtils.showToast(NameCardActivity.this, R.string.user_not_exist, Toast.LENGTH_SHORT);
            }
        });
	}
	
	private void onDeleteFriend() {
		// Deletion only proceeds after the user confirms; on success the screen closes, and errors
		// are ignored.
		showExitSessionDialog(getString(R.string.go_on), getString(R.string.delete_friend_text), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				if (!NetworkUtils.isNetworkConnected(NameCardActivity.this)) {
					Toast.makeText(NameCardActivity.this, getResources().getString(R.string.network_wrong), Toast.LENGTH_SHORT).show();
					return;
				}
				List<String> delFriendName = new ArrayList<>();
				delFriendName.add(GzbIdUtils.generateJid(mUserId, GzbIdType.PRIVATE));
				GzbIMClient.getInstance().friendsModule().delFriend(delFriendName, new IResult() {
                    @Override
                    public void onSuccess(Object o) {
                        runOnWeakMainThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onError(Object o) {
                    }
                });
			}
		});
	}

	/**
	 * Shows a single-button tip dialog whose OK closes the activity.
	 */
	private Dialog showWarningDialog(String prompt, boolean isCancelable) {
		return new MaterialDialog.Builder(this)
		.theme(Theme.LIGHT)
		.title(R.string.tip)
		.content(prompt)
		.cancelable(isCancelable)
		.positiveText(R.string.ok)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog materialDialog) {
				super.onPositive(materialDialog);
				finish();
			}
		}).show();
	} 
	
	/**
	 * Confirmation dialog: the positive button forwards to listener with the positive button view;
	 * the negative button only dismisses.
	 */
	private Dialog showExitSessionDialog(String positive, String content,
			final View.OnClickListener listener) {
		MaterialDialog materialDialog = new MaterialDialog.Builder(this)
				.theme(Theme.LIGHT).title(R.string.tip)
				.content(content).positiveText(positive)
				.negativeText(R.string.cancel)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						if (listener != null)
							listener.onClick(dialog.getActionButton(DialogAction.POSITIVE));
					}

				}).build();
		materialDialog.show();
		return materialDialog;
	}
	

	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onToolBarChangeEvent(FriendMsgEvent friendMsgEvent) {
		// Only delete and accept events for this user's private jid change the friendship, so only
		// those re-query it and update the toolbar label; the toolbar must already exist.
		if ((friendMsgEvent.getEvent() == FriendMsgEvent.EventType.RECEIVED_DELETE_MSG
				|| friendMsgEvent.getEvent() == FriendMsgEvent.EventType.FRIEND_DODELETE_MSG
				|| friendMsgEvent.getEvent() == FriendMsgEvent.EventType.FRIEND_DOACCEPT_MSG
				|| friendMsgEvent.getEvent() == FriendMsgEvent.EventType.RECEIVED_ACCEPTAPPLY_MSG)
				&& friendMsgEvent.getUserId().equals(GzbIdUtils.generateJid(mUserId, GzbIdType.PRIVATE))
				&& gzbToolBar != null) {
			boolean isFriendExist = GzbIMClient.getInstance().friendsModule().isFriendExist(mUserId);
			gzbToolBar.setRightText(isFriendExist ? R.string.delete_friend : R.string.sub_business_friend);
		}
	}
    
    @Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    	// Permission results are passed to the Permissions4M library before the framework call.
    	Permissions4M.onRequestPermissionsResult(this, requestCode, grantResults);
    	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
	
	//权限被拒绝时弹出提示
	public void permissionsDenied(int requestcode) {
		if (requestcode == 100) {
			GzbDialogUtils.showPermissionsDeniedDialog(this, this.getString(R.string.permission_phone_dialog_content), null, null);
		}
	}

	//重新请求权限，让用户重新选择
	public void cameraCustomRationale(int requestcode) {
		if (requestcode == 100) {
			Permissions4M.get(this).requestOnRationale().requestPermissions(new String[]{Manifest.permission.CALL_PHONE}).requestCodes(new int[]{100}).request();
		}
	}
	
}
