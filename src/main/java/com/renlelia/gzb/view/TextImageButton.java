/*
 * A compound button that shows an image above or beside a label from the text_image_button layout
 * and changes both by status. Base text, color and image come from XML attributes or the direct
 * setters and show at once. Each status also has its own optional text, color and image. Those are
 * only stored by their setters and are applied on the next setStatus call. When a status has no
 * value of its own, setStatus falls back to the base value.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvitec.uisdk.R;

public class TextImageButton extends RelativeLayout {
    private String text;
    private String textEnabled;
    private String textDisabled;
    private String textPressed;

    private Drawable image;
    private Drawable imageEnabled;
    private Drawable imageDisabled;
    private Drawable imagePressed;

    /**
     * -1 means no color was given. Since -1 is also opaque white, a white override counts as unset
     * and setStatus uses the base color instead.
     */
    private int textColor = -1;
    private int textColorEnabled = -1;
    private int textColorDisabled = -1;
    private int textColorPressed = -1;

    private ImageView imageView;
    private TextView textView;

    /**
     * Holds the last value passed to setStatus; it is only written here and in setStatus.
     */
    private int status = STATUS_NORMAL;
    public static final int STATUS_NORMAL = 1;
    public static final int STATUS_DISABLED = 2;
    public static final int STATUS_PRESSED = 4;

    public TextImageButton(Context context) {
        this(context, null);
    }

    public TextImageButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextImageButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating into this view before reading anything lets findViewById below find img_btn
        // and img_text.
        LayoutInflater.from(context).inflate(R.layout.text_image_button, this, true);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextImageButton, defStyleAttr, 0);
        text = ta.getString(R.styleable.TextImageButton_text);
        textEnabled = ta.getString(R.styleable.TextImageButton_textEnabled);
        textDisabled = ta.getString(R.styleable.TextImageButton_textDisabled);
        textPressed = ta.getString(R.styleable.TextImageButton_textPressed);

        textColor = ta.getColor(R.styleable.TextImageButton_textColor, textColor);
        textColorEnabled = ta.getColor(R.styleable.TextImageButton_textColorEnabled, textColorEnabled);
        textColorDisabled = ta.getColor(R.styleable.TextImageButton_textColorDisabled, textColorDisabled);
        textColorPressed = ta.getColor(R.styleable.TextImageButton_textColorPressed, textColorPressed);

        if (ta.hasValue(R.styleable.TextImageButton_image)) {
            image = ta.getDrawable(R.styleable.TextImageButton_image);
            if (image != null) {
                // Registering this view as callback lets animated or changing drawables ask this
                // view to redraw.
                image.setCallback(this);
            }
        }

        if (ta.hasValue(R.styleable.TextImageButton_imageEnabled)) {
            imageEnabled = ta.getDrawable(R.styleable.TextImageButton_imageEnabled);
            if (imageEnabled != null) {
                imageEnabled.setCallback(this);
            }
        }

        if (ta.hasValue(R.styleable.TextImageButton_imageDisabled)) {
            imageDisabled = ta.getDrawable(R.styleable.TextImageButton_imageDisabled);
            if (imageDisabled != null) {
                imageDisabled.setCallback(this);
            }
        }

        if (ta.hasValue(R.styleable.TextImageButton_imagePressed)) {
            imagePressed = ta.getDrawable(R.styleable.TextImageButton_imagePressed);
            if (imagePressed != null) {
                imagePressed.setCallback(this);
            }
        }
        // Every attribute is read before the array is recycled; the array must not be used after
        // this.
        ta.recycle();


        imageView = (ImageView) findViewById(R.id.img_btn);
        textView = (TextView) findViewById(R.id.img_text);

        if (image != null) {
            imageView.setImageDrawable(image);
        }
        // The color is applied only together with non-empty text. With no textColor attribute, the
        // stored -1 is applied, which shows as white.
        if (!TextUtils.isEmpty(text)) {
            textView.setTextColor(textColor);
            textView.setText(text);
        }
    }

    /**
     * Unlike the per-status image setters, this shows the image at once and also becomes the
     * fallback image for every status.
     */
    public void setImageDrawable(Drawable image) {
        this.image = image;
        imageView.setImageDrawable(image);
    }

    public void setImageDrawableEnabled(Drawable image) {
        // Stored only; seen on the next setStatus(STATUS_NORMAL).
        this.imageEnabled = image;
    }

    public void setImageDrawableDisabled(Drawable image) {
        this.imageDisabled = image;
    }

    public void setImageDrawablePressed(Drawable image) {
        this.imagePressed = image;
    }

    /**
     * The text must not be null, since toString is called on it; it also becomes the fallback
     * label for every status.
     */
    public void setText(CharSequence text) {
        this.text = text.toString();
        textView.setText(text);
    }

    public void setText(@StringRes int resId) {
        this.text = getContext().getString(resId);
        textView.setText(resId);
    }

    public void setTextEnabled(CharSequence text) {
        // Stored only; an empty string later counts as unset and setStatus falls back to the base
        // text.
        this.textEnabled = text.toString();
    }

    public void setEnabledText(@StringRes int resId) {
        this.textEnabled = getContext().getString(resId);
    }

    public void setTextDisabled(CharSequence text) {
        this.textDisabled = text.toString();
    }

    public void setDisabledText(@StringRes int resId) {
        this.textDisabled = getContext().getString(resId);
    }

    public void setTextPressed(CharSequence text) {
        this.textPressed = text.toString();
    }

    public void setPressedText(@StringRes int resId) {
        this.textPressed = getContext().getString(resId);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        // Shown at once and kept as the fallback color for statuses whose own color is -1.
        textView.setTextColor(textColor);
    }

    public void setTextColorEnabled(int textColorEnabled) {
        this.textColorEnabled = textColorEnabled;
    }

    public void setTextColorDisabled(int textColorDisabled) {
        this.textColorDisabled = textColorDisabled;
    }

    public void setTextColorPressed(int textColorPressed) {
        this.textColorPressed = textColorPressed;
    }

    /**
     * Switches the enabled state and the visible text, color and image at once. Each uses the
     * status's own value when set (non-empty text, color not -1, non-null image) and otherwise the
     * base value. Any status other than the three constants resets to the base values with the
     * view enabled.
     */
    public void setStatus(int status) {
        this.status = status;

        switch (status) {
            case STATUS_NORMAL:
                setEnabled(true);

                if (TextUtils.isEmpty(textEnabled)) {
                    textView.setText(text);
                } else {
                    textView.setText(textEnabled);
                }

                if (textColorEnabled == -1) {
                    textView.setTextColor(textColor);
                } else {
                    textView.setTextColor(textColorEnabled);
                }

                if (imageEnabled == null) {
                    imageView.setImageDrawable(image);
                } else {
                    imageView.setImageDrawable(imageEnabled);
                }
                break;
            case STATUS_DISABLED:
                // Only STATUS_DISABLED turns the view off; STATUS_PRESSED keeps it enabled and
                // only changes how it looks.
                setEnabled(false);

                if (TextUtils.isEmpty(textDisabled)) {
                    textView.setText(text);
                } else {
                    textView.setText(textDisabled);
                }

                if (textColorDisabled == -1) {
                    textView.setTextColor(textColor);
                } else {
                    textView.setTextColor(textColorDisabled);
                }

                if (imageDisabled == null) {
                    imageView.setImageDrawable(image);
                } else {
                    imageView.setImageDrawable(imageDisabled);
                }
                break;
            case STATUS_PRESSED:
                setEnabled(true);

                if (TextUtils.isEmpty(textPressed)) {
                    textView.setText(text);
                } else {
                    textView.setText(textPressed);
                }

                if (textColorPressed == -1) {
                    textView.setTextColor(textColor);
                } else {
                    textView.setTextColor(textColorPressed);
                }

                if (imagePressed == null) {
                    imageView.setImageDrawable(image);
                } else {
                    imageView.setImageDrawable(imagePressed);
                }
                break;
            default:
                setEnabled(true);

                textView.setText(text);
                textView.setTextColor(textColor);
                imageView.setImageDrawable(image);
                break;
        }
    }
}
