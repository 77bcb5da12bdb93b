package com.renlelia.gzb.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and/or time picker that web apps open through the bridge's openDate call. The mode says
 * what is picked: {@link #MODE_TIME}, {@link #MODE_DATE} or {@link #MODE_DATE_TIME}. The picked
 * value is written with the page's format and kept until the next pick, so that the confirm
 * listener can read it with {@link #getPickDate()}.
 */
public class DateTimePickerDialog extends Dialog {

    public static final int MODE_TIME = 1;
    public static final int MODE_DATE = 2;
    public static final int MODE_DATE_TIME = 4;

    private static volatile String sPickDate = "";

    private final int mMode;
    private final SimpleDateFormat mFormat;
    private final Calendar mCalendar = Calendar.getInstance();
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private final Button mBackButton;
    private final Button mConfirmButton;
    private DialogInterface.OnClickListener mBackListener;
    private DialogInterface.OnClickListener mConfirmListener;

    /**
     * @param mode        what to pick (time, date or both)
     * @param format      SimpleDateFormat pattern of the value; the mode's usual pattern when empty
     *                    or invalid
     * @param defaultTime the value shown first, in that format; now when empty or unreadable
     */
    public DateTimePickerDialog(Context context, int mode, String format, String defaultTime) {
        super(context);
        mMode = mode;
        mFormat = createFormat(mode, format);
        if (!TextUtils.isEmpty(defaultTime)) {
            try {
                Date date = mFormat.parse(defaultTime);
                if (date != null) {
                    mCalendar.setTime(date);
                }
            } catch (ParseException e) {
                // Starts from now.
            }
        }
        mBackButton = new Button(context);
        mConfirmButton = new Button(context);
    }

    private static SimpleDateFormat createFormat(int mode, String format) {
        String pattern;
        if (mode == MODE_TIME) {
            pattern = "HH:mm";
        } else if (mode == MODE_DATE) {
            pattern = "yyyy-MM-dd";
        } else {
            pattern = "yyyy-MM-dd HH:mm";
        }
        if (!TextUtils.isEmpty(format)) {
            try {
                return new SimpleDateFormat(format, Locale.getDefault());
            } catch (IllegalArgumentException e) {
                // Falls back to the mode's pattern.
            }
        }
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }

    /**
     * The value of the last confirmed pick, in its format.
     */
    public static String getPickDate() {
        return sPickDate;
    }

    public void setBackButton(String text, DialogInterface.OnClickListener listener) {
        mBackButton.setText(text);
        mBackListener = listener;
    }

    public void setConfirmButton(String text, DialogInterface.OnClickListener listener) {
        mConfirmButton.setText(text);
        mConfirmListener = listener;
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        if (mMode != MODE_TIME) {
            mDatePicker = new DatePicker(context);
            mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                    mCalendar.get(Calendar.DAY_OF_MONTH), null);
            root.addView(mDatePicker, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
            ((LinearLayout.LayoutParams) mDatePicker.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        }
        if (mMode != MODE_DATE) {
            mTimePicker = new TimePicker(context);
            mTimePicker.setIs24HourView(true);
            mTimePicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
            root.addView(mTimePicker, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
            ((LinearLayout.LayoutParams) mTimePicker.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        buttons.setPadding(pad, 0, pad, pad);
        mBackButton.setBackgroundColor(0);
        mConfirmButton.setBackgroundColor(0);
        buttons.addView(mBackButton);
        buttons.addView(mConfirmButton);
        root.addView(buttons, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mBackListener != null) {
                    mBackListener.onClick(DateTimePickerDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
                dismiss();
            }
        });
        mConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sPickDate = mFormat.format(readPickers());
                if (mConfirmListener != null) {
                    mConfirmListener.onClick(DateTimePickerDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
                dismiss();
            }
        });
        setContentView(root);
    }

    private Date readPickers() {
        Calendar picked = (Calendar) mCalendar.clone();
        if (mDatePicker != null) {
            picked.set(Calendar.YEAR, mDatePicker.getYear());
            picked.set(Calendar.MONTH, mDatePicker.getMonth());
            picked.set(Calendar.DAY_OF_MONTH, mDatePicker.getDayOfMonth());
        }
        if (mTimePicker != null) {
            picked.set(Calendar.HOUR_OF_DAY, mTimePicker.getCurrentHour());
            picked.set(Calendar.MINUTE, mTimePicker.getCurrentMinute());
        }
        picked.set(Calendar.SECOND, 0);
        picked.set(Calendar.MILLISECOND, 0);
        return picked.getTime();
    }
}
