/*
 * A LinearLayout title bar holding two panels that can each collapse to a small icon: a conference
 * panel (title, number, password) and a shared-video panel (title, subtitle). Setters push text,
 * colours and visibility into child views cached in onFinishInflate, skipping any text view that
 * was not found. Tapping one panel's icon slides the other panel out and its own panel in with 300
 * ms horizontal translations. Four boolean flags record which panel is shown or collapsed so
 * callers can query or reset the bar. Taps on either panel are forwarded to an ICallBack when one
 * is set.
 */
package com.renlelia.gzb.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvitec.uisdk.R;

/**
 * 自定义头部
 */

public class GzbConfTitleView extends LinearLayout {
    
    private static final String TAG = GzbConfTitleView.class.getSimpleName();
    private View meetInfoView;// 会议信息
    private ImageView meetInfoIcon;
    private View shareVideoView;// 分享视频
    private ImageView shareInfoIcon;
    private View leftDivider;
    private View rightDivider;
    /**
     * meetInfoShown is set when the panel is shown or starts sliding in and cleared when it starts
     * sliding out; meetInfoHidden is set only by a slide-out that leaves the icon, and cleared by
     * a show; the share-video pair follows the same pattern.
     */
    private boolean meetInfoShown = false;
    private boolean meetInfoHidden = false;
    private boolean shareVideoShown = false;
    private boolean shareVideoHidden = false;
    private TextView titleView;
    private TextView numberView;
    private TextView passwordView;
    private TextView videoTitleView;
    private TextView videoSubTitleView;
    private ICallBack callBack;

    
    /**
     * Chains to the two-argument constructor, which inflates the layout, then runs onFinishInflate
     * itself so the child lookups and click listeners exist when the view is built in code.
     */
    public GzbConfTitleView(Context context) {
        this(context, null);
        onFinishInflate();
    }
    
    public GzbConfTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the layout's children our own, which lets the findViewById
        // calls in onFinishInflate find them.
        LayoutInflater.from(context).inflate(R.layout.layout_gzb_conf_title, this, true);
    }
    
    @Override
    
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        titleView = (TextView) findViewById(R.id.title);
        numberView = (TextView) findViewById(R.id.number);
        passwordView = (TextView) findViewById(R.id.password);
        videoTitleView = (TextView) findViewById(R.id.video_title);
        videoSubTitleView = (TextView) findViewById(R.id.video_sub_title);
        
        meetInfoView = findViewById(R.id.rv_meet_info);
        meetInfoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(GzbConfTitleView.this.callBack != null) {
                    GzbConfTitleView.this.callBack.onConfTitleClick();
                }
            }
        });
        shareVideoView = findViewById(R.id.rv_share_video);
        shareVideoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(GzbConfTitleView.this.callBack != null) {
                    GzbConfTitleView.this.callBack.onVideoTitleClick();
                }
            }
        });
        leftDivider = findViewById(R.id.left_divider);
        rightDivider = findViewById(R.id.right_divider);
        shareInfoIcon = (ImageView) findViewById(R.id.iv_share_info);
        // The share icon collapses the conference panel to its icon and slides the video panel in,
        // the same sequence as showShareVideoAndHideMeetInfo.
        shareInfoIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateMeetInfoOut(true);
                animateShareVideoIn();
            }
        });
        meetInfoIcon = (ImageView) findViewById(R.id.iv_meet_info);
        // The mirror image: the video panel collapses to its icon and the conference panel slides
        // back in.
        meetInfoIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                animateShareVideoOut(true);
                animateMeetInfoIn();
            }
        });
    }
    
    /**
     * Receives taps on the two whole panels, not on their icons; with no callback set the taps are
     * ignored.
     */
    public interface ICallBack {
        void onConfTitleClick();
        
        void onVideoTitleClick();
    }
    
    /**
     * Unlike the other text setters this also forces the title visible.
     */
    public void setTitleText(String title) {
        if(titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
    }
    
    public void setTitleDrawable(Drawable drawable) {
        if(titleView != null) {
            if(drawable != null) {
                // setCompoundDrawables draws nothing for a drawable without bounds, so they are
                // set to its minimum size; a null drawable just removes the left drawable.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            }
            titleView.setCompoundDrawables(drawable, null, null, null);
        }
    }
    
    public void setTitleText(@StringRes int title) {
        if(titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(VISIBLE);
        }
    }
    
    public void setNumberText(String number) {
        if(numberView != null) {
            numberView.setText(number);
        }
    }
    
    public void setNumberText(@StringRes int number) {
        if(numberView != null) {
            numberView.setText(number);
        }
    }
    
    /**
     * The icon with id iv_number and the number text share one visibility so they appear and
     * disappear as a pair; the same pairing is used for the password and the sharing subtitle.
     */
    public void setNumberVisibility(int visibility) {
        if(numberView != null) {
            findViewById(R.id.iv_number).setVisibility(visibility);
            numberView.setVisibility(visibility);
        }
    }
    
    public void setPasswordText(String password) {
        if(passwordView != null) {
            passwordView.setText(password);
        }
    }
    
    public void setPasswordText(@StringRes int password) {
        if(passwordView != null) {
            passwordView.setText(password);
        }
    }
    
    public void setPasswordVisibility(int visibility) {
        if(passwordView != null) {
            findViewById(R.id.iv_password).setVisibility(visibility);
            passwordView.setVisibility(visibility);
        }
    }
    
    public void setVideoTitleText(String title) {
        if(videoTitleView != null) {
            videoTitleView.setText(title);
        }
    }
    
    public void setVideoTitleText(@StringRes int title) {
        if(videoTitleView != null) {
            videoTitleView.setText(title);
        }
    }
    
    public void setVideoTitleVisibility(int visibility) {
        if(videoTitleView != null) {
            videoTitleView.setVisibility(visibility);
        }
    }
    
    public void setVideoSubTitleText(String videoSubTitle) {
        if(videoSubTitleView != null) {
            videoSubTitleView.setText(videoSubTitle);
        }
    }
    
    public void setVideoSubTitleText(@StringRes int videoSubTitle) {
        if(videoSubTitleView != null) {
            videoSubTitleView.setText(videoSubTitle);
        }
    }
    
    public void setVideoSubTitleVisibility(int visibility) {
        if(videoSubTitleView != null) {
            findViewById(R.id.iv_sharing).setVisibility(visibility);
            videoSubTitleView.setVisibility(visibility);
        }
    }
    
    /**
     * The share icon and the left divider always share a visibility, as do the meet icon and the
     * right divider below.
     */
    public void setIconShareVisibility(int visibility) {
        if(shareInfoIcon != null) {
            shareInfoIcon.setVisibility(visibility);
            leftDivider.setVisibility(visibility);
        }
    }
    
    public void setIconMeetVisibility(int visibility) {
        if(meetInfoIcon != null) {
            meetInfoIcon.setVisibility(visibility);
            rightDivider.setVisibility(visibility);
        }
    }
    
    /**
     * One colour is applied to all three conference text views; the video overloads below colour
     * the video title and subtitle together.
     */
    public void setConfTitleTextColor(ColorStateList color) {
        if(titleView != null) {
            titleView.setTextColor(color);
        }
        if(numberView != null) {
            numberView.setTextColor(color);
        }
        if(passwordView != null) {
            passwordView.setTextColor(color);
        }
    }
    
    public void setConfTitleTextColor(@ColorInt int color) {
        if(titleView != null) {
            titleView.setTextColor(color);
        }
        if(numberView != null) {
            numberView.setTextColor(color);
        }
        if(passwordView != null) {
            passwordView.setTextColor(color);
        }
    }
    
    public void setVideoTitleTextColor(ColorStateList color) {
        if(videoTitleView != null) {
            videoTitleView.setTextColor(color);
        }
        if(videoSubTitleView != null) {
            videoSubTitleView.setTextColor(color);
        }
    }
    
    public void setVideoTitleTextColor(@ColorInt int color) {
        if(videoTitleView != null) {
            videoTitleView.setTextColor(color);
        }
        if(videoSubTitleView != null) {
            videoSubTitleView.setTextColor(color);
        }
    }
    
    public void setCallBack(ICallBack callBack) {
        this.callBack = callBack;
    }
    
    public boolean isMeetInfoShown() {
        return meetInfoShown;
    }
    
    public boolean isMeetInfoHidden() {
        return meetInfoHidden;
    }
    
    public boolean isShareVideoShown() {
        return shareVideoShown;
    }
    
    public boolean isShareVideoHidden() {
        return shareVideoHidden;
    }
    
    /**
     * Shows the conference panel at once with no animation, hiding its icon and updating both
     * flags.
     */
    public void showMeetInfo() {
        setIconMeetVisibility(GONE);
        meetInfoView.setVisibility(View.VISIBLE);
        meetInfoShown = true;
        meetInfoHidden = false;
    }
    
    /**
     * Slides the conference panel in from one of its own widths to the right (fromX 1) to its
     * resting place (0). The flags change when the animation starts, not when it ends, so
     * isMeetInfoShown already reports true while the panel is still moving.
     */
    public void animateMeetInfoIn() {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F);
        animation.setDuration(300);
        // Fill-after holds the final transform until onAnimationEnd clears it; since the end
        // offset is 0, clearing does not make the panel jump.
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                // The meet icon and right divider disappear as soon as the slide begins.
                setIconMeetVisibility(GONE);
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                meetInfoView.setVisibility(View.VISIBLE);
                meetInfoView.clearAnimation();
            }
        });
        // The panel must be visible before startAnimation or the slide would not be drawn.
        meetInfoView.setVisibility(View.VISIBLE);
        meetInfoView.startAnimation(animation);
        meetInfoShown = true;
        meetInfoHidden = false;
    }
    
    /**
     * Slides the conference panel from 0 to one own-width to the right, then makes it GONE. With
     * showMinIcon2MeetInfo true the panel is first made visible so the slide is seen, the meet
     * icon returns at the end and meetInfoHidden becomes true; with false, neither happens and
     * meetInfoHidden keeps its previous value.
     */
    public void animateMeetInfoOut(final boolean showMinIcon2MeetInfo) {
        if(showMinIcon2MeetInfo) {
            meetInfoView.setVisibility(View.VISIBLE);
        }
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}
            
            @Override
            public void onAnimationRepeat(Animation arg0) {}
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                meetInfoView.setVisibility(View.GONE);
                // Clearing the held transform after hiding means a later show starts from the
                // normal position, not the off-screen one.
                meetInfoView.clearAnimation();
                if(showMinIcon2MeetInfo) {
                    setIconMeetVisibility(VISIBLE);
                }
            }
        });
        meetInfoView.startAnimation(animation);
        meetInfoShown = false;
        if(showMinIcon2MeetInfo) {
            meetInfoHidden = true;
        }
    }
    
    /**
     * Slides the video panel in from one own-width to the left (fromX -1) to 0, hiding the share
     * icon and left divider when it starts.
     */
    public void animateShareVideoIn() {
        // When the conference panel is no longer flagged shown but still visible, as right after
        // animateMeetInfoOut(true) on the icon-tap path, it is hidden at once so it does not stay
        // on screen beside the incoming video panel.
        if(!meetInfoShown && meetInfoView.getVisibility() == VISIBLE) {
            meetInfoView.setVisibility(View.GONE);
        }
        shareVideoView.setVisibility(View.VISIBLE);
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                setIconShareVisibility(View.GONE);
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
                
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                shareVideoView.setVisibility(View.VISIBLE);
                shareVideoView.clearAnimation();
            }
        });
        shareVideoView.startAnimation(animation);
        shareVideoShown = true;
        shareVideoHidden = false;
    }
    
    /**
     * Slides the video panel one own-width to the left and makes it GONE at the end. The flag
     * decides whether the share icon and left divider end visible (true) or gone (false), and only
     * true sets shareVideoHidden.
     */
    public void animateShareVideoOut(final boolean showMinIcon2ShareVideo) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.0F);
        animation.setDuration(300);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }
            
            @Override
            public void onAnimationRepeat(Animation arg0) {
            }
            
            @Override
            public void onAnimationEnd(Animation arg0) {
                shareVideoView.setVisibility(View.GONE);
                shareVideoView.clearAnimation();
                if(showMinIcon2ShareVideo) {
                    setIconShareVisibility(VISIBLE);
                }
                else {
                    setIconShareVisibility(GONE);
                }
            }
        });
        shareVideoView.startAnimation(animation);
        shareVideoShown = false;
        if(showMinIcon2ShareVideo) {
            shareVideoHidden = true;
        }
    }
    
    /**
     * Collapses the conference panel to its icon and slides the video panel in.
     */
    public void showShareVideoAndHideMeetInfo() {
        animateMeetInfoOut(true);
        animateShareVideoIn();
    }
    
    /**
     * With the conference panel shown, only the share icon and divider are hidden and the panels
     * stay put; otherwise the video panel slides out without its icon and the conference panel
     * slides in. Both branches clear shareVideoHidden.
     */
    public void resetTitleBar() {
        if(meetInfoShown) {
            setIconShareVisibility(GONE);
            shareVideoHidden = false;
        }
        else {
            animateShareVideoOut(false);
            animateMeetInfoIn();
            shareVideoHidden = false;
        }
    }
}
