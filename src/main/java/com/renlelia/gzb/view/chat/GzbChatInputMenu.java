/*
 * Chat input bar combining a primary menu (input field and buttons), an emoji menu and the extend
 * menu; the last two share one container below the bar. The primary and emoji menus are inflated,
 * or taken from the custom setters, inside initMenus, which must run before the toggle, listener
 * and input methods use them. Primary-menu taps are routed to toggle methods. When the soft
 * keyboard is up, a toggle asks the primary menu to hide it and posts a sticky ChatInputMenuAction
 * on the default EventBus, and the pending action is applied on the next pre-measure callback from
 * GzbFitKeyBoardFrameLayout. Keyboard events, registered while attached to an Activity window,
 * hide the panels when the keyboard shows and size the container to the keyboard height.
 */
package com.renlelia.gzb.view.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.syvitec.uisdk.R;
import com.syvitec.utils.SdkVersion;
import com.syvitec.utils.ViewUtils;
import com.syvitec.utils.ThemeUtils;
import com.renlelia.gzb.model.chat.emojicon.GzbEmojicon;
import com.renlelia.gzb.model.chat.emojicon.NormalEmojiCatalog;
import com.renlelia.gzb.model.chat.emojicon.EmojiGroup;
import com.renlelia.gzb.utils.KeyBoardUtils;
import com.renlelia.gzb.view.GzbFitKeyBoardFrameLayout;
import com.renlelia.gzb.view.chat.emojicon.GzbEmojiconMenu;
import com.renlelia.gzb.view.chat.emojicon.GzbEmojiconMenuBase;
import com.renlelia.gzb.view.chat.ext.GzbExtMenuPagerView;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 聊天输入菜单：基本菜单、表情菜单和扩展菜单
 */
public class GzbChatInputMenu extends LinearLayout implements KeyBoardUtils.KeyboardVisibilityEventListener,
        GzbFitKeyBoardFrameLayout.OnPreMeasureListener {

    FrameLayout primaryMenuContainer;
    FrameLayout emojiconMenuContainer;
    /**
     * Shared by the emoji and extend panels; its visibility decides whether either panel is open,
     * and the toggles use emojiconMenu's visibility to tell which one.
     */
    protected FrameLayout extendMenuContainer;

    protected GzbChatPrimaryMenuBase primaryMenu;
    protected GzbEmojiconMenuBase emojiconMenu;
    protected GzbChatExtendMenu extendMenu;

    protected LayoutInflater inflater;
    private Context context;

    private Handler handler = new Handler();
    /**
     * initMenus does its work only once; later calls do nothing, even when they pass different
     * emoji groups.
     */
    private boolean menusInitialized;

    private ChatInputMenuListener chatInputMenuListener;

    /**
     * Set from the theme's colorPrimary attribute, with red as the fallback; only setColorPrimary
     * and applyColorPrimary pass it to the primary menu.
     */
    @ColorInt
    private int colorPrimary;

    /**
     * Pending UI change carried as a sticky EventBus event from a tap to the next fit-keyboard
     * measure pass; this class never posts NONE.
     */
    private enum ChatInputMenuAction {

        NONE,

        KEYBOARD,

        CHAT_EXTEND_MENU,

        CHAT_EMOJICON_MENU
    }

    /**
     * Extends TextWatcher so the host receives the input field's text changes, which are forwarded
     * from the primary menu together with send, big-expression and press-to-speak events.
     */
    public static interface ChatInputMenuListener extends TextWatcher {

        void onSendMessage(String content);

        /**
         * This method will be invoked when a big expression is clicked.
         * @param emojicon The emojicon object which you can get detail information from it.
         */
        void onBigExpressionClicked(GzbEmojicon emojicon);

        /**
         * This method will be invoked when the press-to-speak button is touched.
         */
        boolean onPressToSpeakBtnTouch(View v, MotionEvent event);
    }
    public GzbChatInputMenu(Context context) {
        super(context);
        init(context, null);
    }

    public GzbChatInputMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public GzbChatInputMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        // The defStyleAttr argument is dropped; construction goes through the two-argument
        // constructor.
        this(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        ViewUtils.inflate(inflater, R.layout.gzb_widget_chat_input_menu, this);
        primaryMenuContainer = (FrameLayout) findViewById(R.id.primary_menu_container);
        emojiconMenuContainer = (FrameLayout) findViewById(R.id.emojicon_menu_container);
        extendMenuContainer = (FrameLayout) findViewById(R.id.extend_menu_container);
        // Only the extend menu comes from the inflated layout; the primary and emoji menus stay
        // null until initMenus or the custom setters set them.
        extendMenu = (GzbChatExtendMenu) ViewUtils.findView(this, R.id.extend_menu);
        colorPrimary = Color.RED;
        // Red is set first so it serves as the fallback when the theme does not define the
        // attribute.
        colorPrimary = ThemeUtils.getAttrColor(context, R.attr.colorPrimary, colorPrimary);
    }

    public void initMenus(List<EmojiGroup> emojiGroups) {
        if (!menusInitialized) {
            // A menu set through setCustomPrimaryMenu before this call is used as is; otherwise
            // the default layout is inflated against the container without attaching, then added
            // below.
            if (primaryMenu == null) {
                primaryMenu = (GzbChatPrimaryMenuBase) ViewUtils.inflate(inflater,
                        R.layout.gzb_layout_chat_primary_menu, primaryMenuContainer, false);
            }
            primaryMenuContainer.addView(primaryMenu);

            if (emojiconMenu == null) {
                emojiconMenu = (GzbEmojiconMenuBase) ViewUtils.inflate(inflater,
                        R.layout.gzb_layout_emojicon_menu, emojiconMenuContainer, false);

                // Without groups, a single group built from NormalEmojiCatalog's emojis is used;
                // groups are applied only to a menu inflated here, never to a custom one.
                if (emojiGroups == null) {
                    emojiGroups = new ArrayList<>();
                    emojiGroups.add(new EmojiGroup(R.drawable.gzb_selector_cover_small_expression,
                            Arrays.asList(NormalEmojiCatalog.getEmojis())));
                }

                ((GzbEmojiconMenu) emojiconMenu).init(emojiGroups);
            }
            emojiconMenuContainer.addView(emojiconMenu);

            // Listeners are bound only after both menus exist, because bindListeners calls methods
            // on each of them.
            bindListeners();
            menusInitialized = true;
        }
    }

    public void initDefaultMenus() {
        initMenus(null);
    }

    /**
     * 设置自定义的emoji菜单
     * @param emojiconMenu
     */
    public void setCustomEmojiconMenu(GzbEmojiconMenuBase emojiconMenu) {
        // Must be called before initMenus for this menu to be added to the container and bound to
        // listeners.
        this.emojiconMenu = emojiconMenu;
    }

    /**
     * 设置自定义的基本菜单(比如说底部的一排按钮那里)
     * @param primaryMenu
     */
    public void setCustomPrimaryMenu(GzbChatPrimaryMenuBase primaryMenu) {
        // Must be called before initMenus for this menu to be added to the container and bound to
        // listeners.
        this.primaryMenu = primaryMenu;
    }

    public GzbChatPrimaryMenuBase getPrimaryMenu() {
        return primaryMenu;
    }

    public GzbChatExtendMenu getExtendMenu() {
        return extendMenu;
    }

    public GzbEmojiconMenuBase getEmojiconMenu() {
        return emojiconMenu;
    }

    public void setExtendItems(List<GzbExtMenuPagerView.MenuItem> extendedItems, int columnCount, int rowCount) {
        // Works before initMenus as well, since extendMenu comes from the layout inflated in init.
        extendMenu.setPages(extendedItems, columnCount, rowCount);
    }

    /**
     * Each forward to chatInputMenuListener is skipped when no listener is set; the voice, extend
     * and emoji buttons drive the panels here instead.
     */
    protected void bindListeners() {

        // handle item click events
        primaryMenu.setChatPrimaryMenuListener(new GzbChatPrimaryMenuBase.GzbChatPrimaryMenuListener() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (chatInputMenuListener != null) {
                    chatInputMenuListener.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (chatInputMenuListener != null) {
                    chatInputMenuListener.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (chatInputMenuListener != null) {
                    chatInputMenuListener.afterTextChanged(s);
                }
            }

            @Override
            public void onSendBtnClicked(String content) {
                if(chatInputMenuListener != null){
                    chatInputMenuListener.onSendMessage(content);
                }
            }

            @Override
            public void onToggleVoiceBtnClicked() {
                hideAllMenus();
            }

            @Override
            public void onToggleExtendClicked() {
                toggleExtendMenu();
            }

            @Override
            public void onToggleEmojiconClicked() {
                toggleEmojiconMenu();
            }

            @Override
            public void onEditTextClicked() {
                // The sticky KEYBOARD action makes the next fit-keyboard measure pass hide every
                // panel.
                getEventBus().postSticky(ChatInputMenuAction.KEYBOARD);
            }

            @Override
            public boolean onPressToSpeakBtnTouch(View v, MotionEvent event) {
                // Without a host listener the touch is reported as not handled.
                return chatInputMenuListener != null?
                        chatInputMenuListener.onPressToSpeakBtnTouch(v, event):false;
            }
        });

        emojiconMenu.setEmojiconMenuListener(new GzbEmojiconMenuBase.GzbEmojiconMenuListener() {

            @Override
            public void onExpressionClicked(GzbEmojicon emojicon) {
                // Non-big emojis insert their code into the input, and nothing is inserted when
                // the code is null; big expressions go to the host listener instead.
                if (emojicon.getType() != GzbEmojicon.Type.BIG_EXPRESSION) {
                    if (emojicon.getCode() != null) {
                        primaryMenu.insertSmileyText(emojicon.getCode());
                    }
                } else {
                    if (chatInputMenuListener != null) {
                        chatInputMenuListener.onBigExpressionClicked(emojicon);
                    }
                }
            }

            @Override
            public void onDeleteImageClicked() {
                primaryMenu.deleteText();
            }
        });
    }

    /**
     * Cases: container hidden with the keyboard up, the keyboard is hidden and the extend panel is
     * deferred to the next measure; container hidden without the keyboard, extend is shown now;
     * container showing emoji, it switches to extend; container showing extend, the container is
     * hidden.
     */
    protected void toggleExtendMenu() {
        if (extendMenuContainer.getVisibility() == View.GONE) {
            // The view's context must be an Activity, or this cast throws ClassCastException.
            if (KeyBoardUtils.isKeyboardVisible((Activity) getContext())) {
                showKeyboard();
                // the menu is shown on the next keyboard-fitting measure
                getEventBus().postSticky(ChatInputMenuAction.CHAT_EXTEND_MENU);
            } else {
                showExtendMenu();
            }
        } else {
            if (emojiconMenu.getVisibility() == View.VISIBLE) {
                showExtendMenu();
            } else {
                extendMenuContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both panels live in extendMenuContainer, so showing one sets the other GONE.
     */
    private void showExtendMenu() {
        extendMenuContainer.setVisibility(View.VISIBLE);
        extendMenu.setVisibility(View.VISIBLE);
        emojiconMenu.setVisibility(View.GONE);
    }

    /**
     * Mirror of toggleExtendMenu: a tap while emoji is shown hides the container, a tap while
     * extend is shown switches to emoji.
     */
    protected void toggleEmojiconMenu() {
        if (extendMenuContainer.getVisibility() == View.GONE) {
            if (KeyBoardUtils.isKeyboardVisible((Activity) getContext())) {
                showKeyboard();
                // the menu is shown on the next keyboard-fitting measure
                getEventBus().postSticky(ChatInputMenuAction.CHAT_EMOJICON_MENU);
            } else {
                showEmojiconMenu();
            }
        } else {
            if (emojiconMenu.getVisibility() == View.VISIBLE) {
                extendMenuContainer.setVisibility(View.GONE);
            } else {
                showEmojiconMenu();
            }
        }
    }

    private void showEmojiconMenu() {
        extendMenuContainer.setVisibility(View.VISIBLE);
        extendMenu.setVisibility(View.GONE);
        emojiconMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Delegates to primaryMenu.hideKeyboard(); the toggles call it before posting a deferred panel
     * action.
     */
    public void showKeyboard() {
        primaryMenu.hideKeyboard();
    }

    public void hideAllMenus() {
        extendMenu.setVisibility(View.GONE);
        emojiconMenu.setVisibility(View.GONE);
        extendMenuContainer.setVisibility(View.GONE);
        // Also resets the primary menu's own extend-button state, so bar and panels agree after
        // closing.
        primaryMenu.hideExtendMenu();
    }

    public void setChatInputMenuListener(ChatInputMenuListener listener) {
        this.chatInputMenuListener = listener;
    }

    public void attachToLayout(GzbFitKeyBoardFrameLayout gzbFitLayout) {
        // Deferred actions are applied only from onMeasureForFitKeyBoard, which this registration
        // lets the fit layout call.
        gzbFitLayout.addPreMeasureListener(this);
    }

    @Override
    public void onMeasureForFitKeyBoard(int widhtMeasureSpec, int heightMeasureSpec, int softKeyboardHeight) {
        // The action is read and then removed on every pass, so each posted action is applied at
        // most once; EventBus keeps one sticky event per class, so a newer post replaces an older
        // pending one.
        ChatInputMenuAction action = getEventBus().getStickyEvent(ChatInputMenuAction.class);
        if (action != null) {
            switch (action) {
                case KEYBOARD:
                    hideAllMenus();
                    break;
                case CHAT_EXTEND_MENU:
                    showExtendMenu();
                    break;
                case CHAT_EMOJICON_MENU:
                    showEmojiconMenu();
                    break;
                default:
                    break;
            }
        }
        getEventBus().removeStickyEvent(ChatInputMenuAction.class);
    }

    @Override
    public void onSizeChangedForFitKeyBoard(int w, int h, int oldw, int oldh) {

    }

    @Override
    public void onVisibilityChangedOfKB(boolean visible) {
        // The keyboard appearing hides both panels and the container; the keyboard disappearing
        // changes nothing here.
        if (visible) {
            hideAllMenus();
        }
    }

    @Override
    public void onSizeChangedOfKB(int height, int gap) {
        // Every keyboard size change resizes the shared panel container to the last known keyboard
        // height.
        fitViewToKeyboard(extendMenuContainer);
    }

    public void fitViewToKeyboard(View view) {

        // Does nothing for a null view or a context that is not an Activity.
        if (view != null && getContext() instanceof Activity) {

            int keyboardHeight = KeyBoardUtils.getLastKeyBoardHeight((Activity) getContext());

            // Example: last keyboard height 600 px and minimum height 700 px give a 700 px
            // container; below API 16, where View.getMinimumHeight is unavailable, the dim_215_dp
            // dimension is the floor instead.
            if (SdkVersion.isAtLeastApi16()) {
                // make the group height compatible with soft keyboard
                keyboardHeight = Math.max(keyboardHeight, view.getMinimumHeight());
            } else {
                // make the group height compatible with soft keyboard
                keyboardHeight = Math.max(keyboardHeight, getResources().getDimensionPixelOffset(R.dimen.dim_215_dp));
            }

            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height = keyboardHeight;
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (getContext() instanceof Activity) {
            // Registration is paired with removal in onDetachedFromWindow, so keyboard callbacks
            // reach this view only while it is attached.
            KeyBoardUtils.addEventListener((Activity) getContext(), this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (getContext() instanceof Activity) {
            KeyBoardUtils.removeEventListener((Activity) getContext(), this);
        }
    }

    private EventBus getEventBus() {
        return EventBus.getDefault();
    }

    /**
     * 得到输入框
     * @return
     */
    public EditText getInputEditText() {
        // primaryMenu is null until initMenus or setCustomPrimaryMenu sets it.
        return primaryMenu.getInputEditText();
    }

    public void setColorPrimary(@ColorInt int colorPrimary) {
        this.colorPrimary = colorPrimary;
        applyColorPrimary(colorPrimary);
    }

    public void setColorPrimaryRes(@ColorRes int colorPrimaryRes) {
        setColorPrimary(getResources().getColor(colorPrimaryRes));
    }

    @ColorInt
    public int getColorPrimary() {
        return colorPrimary;
    }

    public void applyColorPrimary(@ColorInt int colorPrimary){
        // Before a primary menu exists the color is only kept in colorPrimary; initMenus does not
        // apply it to the menu it adds.
        if(primaryMenu != null) {
            primaryMenu.setColorPrimary(colorPrimary);
        }
    }
}
