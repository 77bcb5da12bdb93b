/*
 * Lets the user pick a meeting day and time, enter a title and book an appointment conference,
 * then returns the booked conference to the caller. The date picker shows seven labels centred on
 * the chosen day, and the hour and minute pickers hold the time of day; mDate, the pickers and the
 * displayTime field together make up the chosen start. Each picker change runs
 * isDisplayTimeBeforeCurrentTime, which rebuilds displayTime and snaps the pickers forward when
 * the choice falls before now. Pressing the bottom button sends the conference through the conf
 * module, and success ends the activity with RESULT_OK carrying the conference.
 */
package com.renlelia.gzb.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.conf.ConfMemberInfo;
import com.syvitec.sdk.conf.Conference;
import com.syvitec.sdk.conf.type.ConfStatus;
import com.syvitec.sdk.conf.type.ConfType;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.ToastUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.base.BaseActivity;
import com.renlelia.gzb.utils.GzbDialogUtils;
import com.renlelia.gzb.view.GzbBottomView;
import com.renlelia.gzb.view.toolbar.GzbToolBar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ConfAppointmentActivity extends BaseActivity implements GzbBottomView.onBottomViewClickListener {
    public static final String TAG = ConfAppointmentActivity.class.getSimpleName();

    /**
     * Shared by formatting and parsing; a string such as "2024-01-05 14:30:00" with its first 11
     * characters keeps the date and the trailing space.
     */
    private static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    private static SimpleDateFormat dateFormater2 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private String mConfSN = "";
    // 控件
    private GzbBottomView mBottomView;
    private NumberPicker mConfDatePicker;
    private NumberPicker mConfHourPicker;
    private NumberPicker mConfMinutePicker;
    private EditText mConfTitleText;
    private Dialog mProgressDialog;

    private int mHour, mMinute;

    private String mConfId = "";
    private String mConfTitle;
    private String mChairManID;
    private String mChatRoomId = "";

    /**
     * Holds the chosen day; its time of day is ignored, because the start time is always rebuilt
     * from the hour and minute pickers.
     */
    private Calendar mDate = Calendar.getInstance();
    /**
     * Seven labels for the date picker, filled by updateDateControl; index 3 always stands for the
     * day in mDate.
     */
    private String[] mDateDisplayValues = new String[7];

    /**
     * Written by isDisplayTimeBeforeCurrentTime on every check, so displayTime is whatever the
     * pickers showed at the last check and is what createAppointmentConf books.
     */
    private String displayTimeStr, systemTimeStr;
    private long displayTime, systemTime;

    @Override
    protected void initOnService() {

    }

    /**
     * Pads single digits to two characters, so 5 shows as "05" while 12 stays "12".
     */
    private NumberPicker.Formatter mFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(int value) {
            String tmpStr = String.valueOf(value);

            if (value < 10) {
                tmpStr = "0" + tmpStr;
            }

            return tmpStr;
        }
    };

    private List<ConfMemberInfo> mConfMembersList = new ArrayList<ConfMemberInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conf_appointment);

        // 获取前一个intent的标题和联系人
        Intent intent = this.getIntent();
        mConfTitle = intent.getStringExtra("confTitle");
        mChairManID = intent.getStringExtra("chairManID");
        // The list read here is replaced in createAppointmentConf by the conf module's member list
        // before anything is sent.
        mConfMembersList = (List<ConfMemberInfo>) intent.getSerializableExtra("confMembersList");
        mChatRoomId = intent.getStringExtra("chatroom_id");

        initViews();
        initToolBar();
        setListeners();
    }

    @Override
    protected void initViews() {
        mHour = mDate.get(Calendar.HOUR_OF_DAY);
        mMinute = mDate.get(Calendar.MINUTE);

        mConfTitleText = getViewById(R.id.conf_title_edit);
        mConfTitleText.setText(mConfTitle);

        mConfDatePicker = (NumberPicker) findViewById(R.id.conf_date_picker);
        mConfDatePicker.setMinValue(0);
        mConfDatePicker.setMaxValue(6);
        updateDateControl();
        mConfHourPicker = (NumberPicker) findViewById(R.id.conf_hour_picker);
        mConfHourPicker.setMaxValue(23);
        mConfHourPicker.setMinValue(0);
        mConfHourPicker.setFormatter(mFormatter);
        mConfHourPicker.setValue(mHour);
        mConfMinutePicker = (NumberPicker) findViewById(R.id.conf_minute_picker);
        mConfMinutePicker.setMaxValue(59);
        mConfMinutePicker.setMinValue(0);
        mConfMinutePicker.setFormatter(mFormatter);
        mConfMinutePicker.setValue(mMinute);

        // Rounds the first suggestion up to the next half hour: 14:10 becomes 14:30 and 14:42
        // becomes 15:00.
        if (mConfMinutePicker.getValue() < 30) {
            mConfMinutePicker.setValue(30);
        } else {
            mConfMinutePicker.setValue(0);
            // At 23:xx the next half hour falls on the next day, so both the date picker and mDate
            // move forward one day.
            if (mConfHourPicker.getValue() == 23) {
                mConfDatePicker.setValue(mConfDatePicker.getValue() + 1);
                mDate.set(Calendar.DATE, mDate.get(Calendar.DATE) + 1);
            }

            mConfHourPicker.setValue(mConfHourPicker.getValue() + 1);
        }

        // Sets the initial displayTime from the rounded pickers, so booking without touching any
        // picker uses the rounded time.
        displayTimeStr = dateFormater.format(mDate.getTimeInMillis()).substring(0, 11) + mConfHourPicker.getValue() + ":"
                + mConfMinutePicker.getValue() + ":00";
        displayTime = StringToDate(displayTimeStr);

        mBottomView = getViewById(R.id.appoint_bottom);
        mBottomView.setBottomItems(getBottomItem());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    private List<GzbBottomView.BottomViewItem> getBottomItem() {
        List<GzbBottomView.BottomViewItem> tmpBottomItemList = new ArrayList<>();
        tmpBottomItemList.add(new GzbBottomView.BottomViewItem(R.id.conf_appointmen_text,
                R.string.appoint_now, R.color.gray_333333));

        return tmpBottomItemList;
    }

    // 更新时间控件
    private void updateTimeControl() {
        mHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        mMinute = Calendar.getInstance().get(Calendar.MINUTE);
        if (isDisplayTimeBeforeCurrentTime()) {
            mConfHourPicker.setValue(mHour);
            mConfMinutePicker.setValue(mMinute);
        }
    }

    // 获取日期控件的内容
    private void updateDateControl() {
        Calendar tempCalendar = Calendar.getInstance();
        tempCalendar.setTimeInMillis(mDate.getTimeInMillis());
        // Starts four days back because the loop adds a day before each label, so the seven labels
        // run from three days before mDate to three days after it.
        tempCalendar.add(Calendar.DAY_OF_YEAR, -4);

        mConfDatePicker.setDisplayedValues(null);
        for (int i = 0; i < 7; ++i) {
            tempCalendar.add(Calendar.DAY_OF_YEAR, 1);

            // The label becomes the "today" string only when its day equals the device's current
            // date; every other day is shown as month, day and weekday.
            if (dateFormater2.format(System.currentTimeMillis()).equals(DateFormat.format("yyyy-MM-dd", tempCalendar))) {
                mDateDisplayValues[i] = getResources().getString(R.string.today);
            } else {
                mDateDisplayValues[i] = ((String) DateFormat.format("MM月dd日 EEEE", tempCalendar))
                        .replace(getResources().getString(R.string.str_week), getResources().getString(R.string.str_week2));
            }
        }

        mConfDatePicker.setDisplayedValues(mDateDisplayValues);
        // Recentres the picker on index 3 after every rebuild, so the selected day is always the
        // middle label.
        mConfDatePicker.setValue(3);
        mConfDatePicker.invalidate();
    }

    // 判断时间控件的时间是否小于系统时间
    private boolean isDisplayTimeBeforeCurrentTime() {
        displayTimeStr = dateFormater.format(mDate.getTimeInMillis()).substring(0, 11) + mConfHourPicker.getValue() + ":"
                + mConfMinutePicker.getValue() + ":00";
        Logger.d(TAG, "displayTimeStr: " + displayTimeStr);
        displayTime = StringToDate(displayTimeStr);

        // substring(0, 17) keeps "yyyy-MM-dd HH:mm:", and appending "00" zeroes the seconds.
        systemTimeStr = dateFormater.format(System.currentTimeMillis()).substring(0, 17) + "00"; // 秒设为0
        Logger.d(TAG, "systemTimeStr: " + systemTimeStr);
        systemTime = StringToDate(systemTimeStr);
        Logger.d(TAG, "displayTime: " + displayTime + "     systemTime: " + systemTime);

        return (displayTime < systemTime);
    }

    // 判断时间控件的时间是否大于当前时间30天
    private boolean isDisplayTimeLargerCurrentTime() {
        return (mDate.getTimeInMillis() - System.currentTimeMillis()) > 2.592E09;
    }

    // 将指定的日期字符串转换为日期
    public long StringToDate(String str) {
        Date date = null;
        try {
            date = dateFormater.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date.getTime();
    }

    // 初始化顶部控件
    @Override
    protected void initToolBar() {
        GzbToolBar tmpToolBar = ViewUtils.findView(this, R.id.toolbar);
        setSupportActionBar(tmpToolBar);
        tmpToolBar.setTitle(getResources().getString(R.string.conf_appointment));
        tmpToolBar.setRightLayoutVisibility(View.GONE);
        tmpToolBar.setLeftLayoutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar back button reports RESULT_CANCELED, so the caller sees no
                // conference.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    // 设置监听器
    @Override
    protected void setListeners() {
        mBottomView.setOnBottomViewClickListener(this);
        mConfDatePicker.setOnValueChangedListener(mOnDateChangedListener);
        mConfHourPicker.setOnValueChangedListener(mOnHourChangedListener);
        mConfMinutePicker.setOnValueChangedListener(mOnMinuteChangedListener);

        mConfTitleText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returns true for Enter key events, consuming them so the editor action goes no
                // further; other actions are left to the default handling.
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hands the conference back to the caller with the isFromConfList flag set and closes this
     * screen.
     */
    public void openConference(Conference conference) {
        Intent data = new Intent();
        data.putExtra("conference", conference);
        data.putExtra("isFromConfList", true);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBottonViewClick(GzbBottomView.BottomViewItem viewItem, int buttonId, View v) {
        if (buttonId == R.id.conf_appointmen_text) {
            createAppointmentConf();
        }
    }

    // 预约会议时间控件值改变监听器
    private OnValueChangeListener mOnDateChangedListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Moves mDate by the change in picker index, for example from 3 to 5 moves it two days
            // ahead.
            mDate.add(Calendar.DATE, newVal - oldVal);

            // When the new day puts the chosen time in the past, mDate falls back to now, so going
            // to an earlier day is undone.
            if (isDisplayTimeBeforeCurrentTime()) {
                mDate.setTimeInMillis(System.currentTimeMillis());
            }
            // The labels are rebuilt around the new mDate and the picker goes back to index 3, so
            // each move recentres the list.
            updateDateControl();
            updateTimeControl();
        }
    };

    private OnValueChangeListener mOnHourChangedListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            updateTimeControl();
        }
    };

    private OnValueChangeListener mOnMinuteChangedListener = new OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            mHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            mMinute = Calendar.getInstance().get(Calendar.MINUTE);
            // A jump from 59 to 0 means the wheel wrapped forward, so the hour goes up by one; a
            // jump from 0 to 59 means it wrapped backward, so the hour goes down by one.
            if ((picker.getValue() == 0) && ((newVal - oldVal) == -59)) {
                mConfHourPicker.setValue(mConfHourPicker.getValue() + 1);
            } else if ((picker.getValue() == 59) && ((newVal - oldVal) == 59)) {
                mConfHourPicker.setValue(mConfHourPicker.getValue() - 1);
            }

            Logger.d(TAG, "onValueChange mHour: " + mHour + "     mMinute:  " + mMinute);
            updateTimeControl();
        }
    };

    /**
     * 预约会议
     */
    private void createAppointmentConf() {
        mProgressDialog = GzbDialogUtils.showProgressDialog(this, getResources().getString(R.string.conf_appointment),
                getResources().getString(R.string.sending_request));
        mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int key, KeyEvent keyEvent) {
                // Swallows the back key while the request is running, so the dialog can only close
                // through the result callbacks.
                if (key == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        // 获取所有邀请联系人
        GzbIMClient.getInstance().confModule().sortMemberListWithInitStatus();
        mConfMembersList.clear();
        mConfMembersList.addAll(GzbIMClient.getInstance().confModule().getReadOnlyMemberList());

        // Digits are not pattern letters in SimpleDateFormat, so "00" is copied literally between
        // the date and the time; 14:30 on a given day ends in "001430".
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd00HHmm");
        final Conference conference = new Conference();
        mConfTitle = mConfTitleText.getText().toString().trim();
        conference.setConfTitle(mConfTitle);
        conference.setConfType(ConfType.APPOINT);

        conference.setMemberList(mConfMembersList);
        conference.setChatRoomId(mChatRoomId);
        conference.setChairManUserId(GzbIMClient.getInstance().getCurrentUserGzbId());

        Logger.d(TAG, "AppointConf StartTime " + formatter.format(displayTime));
        // Uses displayTime from the last picker check, not a fresh reading of the pickers.
        conference.setStartTime(formatter.format(displayTime));
        // Records the moment of booking in epoch milliseconds as a string.
        conference.setStartNowTime(String.valueOf(new Date().getTime()));


        Date date = new Date(displayTime);
        // The server receives the same displayTime again, this time as an ISO timestamp.
        String isoServerStartTime = DateTimeUtils.toIsoTimestamp(DateTimeUtils.slashMillisFormat.get().format(date));

        GzbIMClient.getInstance().confModule().createConference(conference, isoServerStartTime, new IResult<String, GzbErrorCode>() {
            @Override
            public void onSuccess(String confSN) {
                // The result is shown on the main thread, because the dialog calls below touch
                // views.
                runOnWeakMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }

                        OnClickListener listener = new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Before handing the conference back, the start time is turned
                                // from the compact minute form into milliseconds, the status is
                                // set to appointed and the member list is emptied.
                                conference.setStartTime(DateTimeUtils.compactMinutesToMillis(formatter.format(displayTime)));
                                conference.setStatus(ConfStatus.MEET_APPOINTED);
                                conference.setMemberList(Collections.<ConfMemberInfo>emptyList());
                                openConference(conference);
                            }
                        };
                        GzbDialogUtils.showCommonDialog(ConfAppointmentActivity.this,
                                getResources().getString(R.string.appoint_conf_success), listener);
                    }
                });
            }

            @Override
            public void onError(GzbErrorCode errCode) {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }

                // A licence limit gets its own message; every other error code gets the generic
                // failure toast.
                switch (errCode) {
                    case ERROR_CONF_LICENSE_LIMITED:
                        ToastUtils.showToast(ConfAppointmentActivity.this, R.string.conf_license_limited, Toast.LENGTH_SHORT);
                        break;
                    default:
                        ToastUtils.showToast(ConfAppointmentActivity.this, R.string.operation_failed, Toast.LENGTH_SHORT);
                        break;
                }
            }
        });
    }

}
