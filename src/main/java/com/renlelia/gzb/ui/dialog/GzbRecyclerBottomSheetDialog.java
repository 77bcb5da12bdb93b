/*
 * Builds a bottom sheet whose content is a vertical RecyclerView, together with the menu item
 * models, view holders, factory and adapters that fill it. Callers build a list of menu items
 * through MenuFactory or the item constructors, wrap it in BottomSheetAdapter and pass that to
 * setAdapter. The adapter reports each item's type code as its view type,
 * MenuFactory.createViewHolder turns that code into the matching holder and layout, and the holder
 * copies the item's text, color and icon into its views. show() plays an entrance animation on the
 * list after the next layout pass, and the shared allowDismiss flag makes dismiss() do nothing
 * while that animation runs. SimpleBottomSheetAdapter is a lighter path that shows a plain string
 * array in the same text row layout.
 */
package com.renlelia.gzb.ui.dialog;

import android.content.Context;
import android.support.annotation.DimenRes;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvitec.uisdk.R;
import com.syvitec.utils.SdkVersion;

import java.util.List;

/**
 * The sheet's content view is fixed to the list layout; callers only choose what goes in the list,
 * by passing an adapter.
 */
public class GzbRecyclerBottomSheetDialog extends GzbBottomSheetDialog{

    public static final String TAG = GzbRecyclerBottomSheetDialog.class.getSimpleName();

    public GzbRecyclerBottomSheetDialog(Context context) {
        super(context);
    }

    /**
     * Sentinel that text and subtitle resource ids are compared against: when an item's id equals
     * it, the text holders fall back to the item's string or hide the subtitle view.
     */
    public static final int NO_TEXT = -1;

    // 是否允许 dismiss 操作
    public boolean allowDismiss = true;

    /**
     * Assigned only in onCreateContentView, and dereferenced by setAdapter, show and dismiss, so
     * all three need the content view to have been created first.
     */
    private RecyclerView mRecyclerView;

    private LinearLayoutManager mLayoutManager;

    /**
     * Held so the adapter given to setAdapter stays referenced by the dialog as well as by the
     * list.
     */
    private RecyclerView.Adapter<RecyclerView.ViewHolder> mAdapter;

    /**
     * Declared final so subclasses cannot swap the layout; they customise the sheet through the
     * adapter instead.
     */
    @Override
    protected final View onCreateContentView() {
        // Inflated with no parent, so the dialog base class decides where the returned view is
        // attached.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.gzb_bottom_sheet, null);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // The layout manager must be set before any adapter is attached, so it is configured here,
        // ahead of any setAdapter call.
        setupRecyclerView(mRecyclerView);

        return view;
    }

    /**
     * setHasFixedSize tells RecyclerView that changes in adapter contents do not change the list's
     * own size, letting it skip re-measuring itself on item updates.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
    }

    /**
     * Replaces any previous adapter on the list; calling this before the content view exists would
     * fail, because the list field is still null.
     */
    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;

        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Show the bottom sheet.
     */
    @Override
    public void show() {
        // The base show() runs first so the content is attached to a window; only then will a
        // layout pass occur for the listener below to catch.
        super.show();

        // Waiting for the first global layout means the list has its real size and position before
        // the entrance animation starts, so the animation runs against laid-out views rather than
        // an empty area.
        mRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The animation object is loaded fresh on each layout callback, and the callback
                // is removed after its first run, so each show() call starts it at most once
                // through this listener.
                Animation mAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.gzb_popup_show);
                mAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Blocks dismiss() for the whole animation, so a tap outside or back press
                        // during the entrance is ignored rather than cutting the animation short.
                        allowDismiss = false;
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Detaches the finished animation from the list so it does not hold the
                        // final animated state.
                        mRecyclerView.clearAnimation();
                        // Re-enables dismiss() once the entrance has fully played.
                        allowDismiss = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                mRecyclerView.startAnimation(mAnimation);
                // API 16 renamed the removal method; the older name is used below that level so
                // the listener is detached on every platform version and does not replay the
                // animation on later layouts.
                if (SdkVersion.isAtLeastApi16()) {
                    mRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    mRecyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
    }

    /**
     * Dismiss the bottom sheet.
     */
    @Override
    public void dismiss() {
        // While the entrance animation is running this call is dropped, not queued, so a caller
        // that needs the sheet closed must call dismiss() again after the animation ends.
        if (allowDismiss) {
            super.dismiss();

            // Stops any animation still attached to the list so it does not keep running on a
            // dismissed sheet.
            mRecyclerView.clearAnimation();

            allowDismiss = true;
        }
    }

    /**
     * Each holder is typed by the menu item class it renders; because BottomSheetAdapter picks the
     * holder from the item's type code, the item at a position must be of the class its holder
     * expects, or binding fails with a ClassCastException.
     */
    public static abstract class BaseViewHolder<MenuItem extends BaseMenuItem> extends RecyclerView.ViewHolder {

        /**
         * Receives the clicked row view; BottomSheetAdapter wires it to the row and calls it on
         * each click.
         */
        public interface OnItemClickListener {
            void onItemClick(View view);
        }

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Called by BottomSheetAdapter after the row's click listener has been set, so
         * implementations may override clickable state.
         */
        public abstract void onBindViewHolder(MenuItem menuItem, int position);
    }

    /**
     * A separator row shows only its layout, so binding has nothing to copy.
     */
    public static class SeparateViewHolder extends BaseViewHolder<SeparateMenuItem> {

        public SeparateViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindViewHolder(SeparateMenuItem menuItem, int position) {
        }
    }

    /**
     * Same as the plain separator but backed by the wide separator layout.
     */
    public static class WideSeparateViewHolder extends BaseViewHolder<WideSeparateMenuItem> {

        public WideSeparateViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBindViewHolder(WideSeparateMenuItem menuItem, int position) {
        }
    }

    public static class TextViewHolder extends BaseViewHolder<TextMenuItem> {
        public TextView textView;

        /**
         * Takes a TextView directly, so the text row layout must have a TextView as its root.
         */
        public TextViewHolder(TextView itemView) {
            super(itemView);

            this.textView = itemView;
        }

        @Override
        public void onBindViewHolder(TextMenuItem textMenuItem, int position) {
            Context context = itemView.getContext();

            // Resource text wins over the string: an item built from a string keeps mTextResId at
            // NO_TEXT (-1), so the else branch shows mTextStr.
            if (textMenuItem.getTextResId() != NO_TEXT) {
                textView.setText(textMenuItem.getTextResId());
            }else {
                textView.setText(textMenuItem.getTextStr());
            }

            // A size of -1 keeps the layout's own text size. Otherwise getDimension already
            // converts the dimen to pixels, e.g. 16sp at a scale of 2.0 gives 32.0, so the pixel
            // unit is used to avoid scaling a second time.
            if (textMenuItem.getTextSize() != -1) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(textMenuItem.getTextSize()));
            }

            textView.setTextColor(context.getResources().getColor(textMenuItem.getColorResId()));
            // setOnClickListener in BottomSheetAdapter turns clickable on, and this runs after it,
            // so a disabled item ends up non-clickable even when it has a listener.
            textView.setClickable(!textMenuItem.isDisable());

        }
    }

    public static class TitleTextViewHolder extends BaseViewHolder<TitleTextMenuItem> {

        public TextView titleText;
        public TextView subTitleText;

        /**
         * Title rows look up separate title and subtitle views inside the inflated title row
         * layout.
         */
        public TitleTextViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.title_text);
            subTitleText = (TextView) itemView.findViewById(R.id.sub_title_text);

        }

        @Override
        public void onBindViewHolder(TitleTextMenuItem titleTextMenuItem, int position) {

            Context context = itemView.getContext();

            // Same rule as the text row: the resource id is used unless it is NO_TEXT, in which
            // case the string is shown.
            if (titleTextMenuItem.getTextResId() != NO_TEXT) {
                titleText.setText(titleTextMenuItem.getTextResId());
            }else {
                titleText.setText(titleTextMenuItem.getTextStr());
            }

            // Title rows take only text and color from the item; the text size and disabled flag
            // inherited from TextMenuItem are not applied here.
            titleText.setTextColor(context.getResources().getColor(titleTextMenuItem.getColorResId()));

            // The subtitle is set both ways on each bind: shown with its text when an id is
            // present and hidden otherwise, so a recycled row never keeps another item's subtitle.
            if (titleTextMenuItem.getSubTitleResId() != NO_TEXT) {
                subTitleText.setVisibility(View.VISIBLE);
                subTitleText.setText(titleTextMenuItem.getSubTitleResId());
            }else {
                // GONE rather than INVISIBLE lets the title take the freed space in the row.
                subTitleText.setVisibility(View.GONE);
            }
        }
    }

    public static class RemarkableTextViewHolder extends BaseViewHolder<RemarkableTextMenuItem> {

        public TextView titleText;
        public TextView subTitleText;
        public ImageView imageView;

        /**
         * Looks up title, subtitle and icon views inside the inflated icon row layout.
         */
        public RemarkableTextViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.title_text);
            subTitleText = (TextView) itemView.findViewById(R.id.sub_title_text);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
        }

        @Override
        public void onBindViewHolder(RemarkableTextMenuItem remarkableTextMenuItem, int position) {

            Context context = itemView.getContext();

            if (remarkableTextMenuItem.getTextResId() != NO_TEXT) {
                titleText.setText(remarkableTextMenuItem.getTextResId());
            }else {
                titleText.setText(remarkableTextMenuItem.getTextStr());
            }
            titleText.setTextColor(context.getResources().getColor(remarkableTextMenuItem.getColorResId()));

            // A subtitle id of NO_TEXT hides the subtitle view; any other id is shown as text.
            if (remarkableTextMenuItem.getSubTitleResId() != NO_TEXT) {
                subTitleText.setText(remarkableTextMenuItem.getSubTitleResId());
            }else {
                subTitleText.setVisibility(View.GONE);
            }

            // The icon is always set from the item, so every remarkable item needs an icon
            // resource id.
            imageView.setImageResource(remarkableTextMenuItem.getIconResId());

        }
    }

    /**
     * Base model for every row: an integer type code that selects the holder and layout, plus an
     * optional click listener.
     */
    public static class BaseMenuItem {

        /**
         * The type codes are distinct powers of two (1, 2, 4, 8, 16) and are returned directly as
         * RecyclerView view types; a new code needs a matching case in
         * MenuFactory.createViewHolder.
         */
        public static final int MENU_ITEM_TYPE_SEPARATE = 1;

        public static final int MENU_ITEM_TYPE_WIDESEPARATE = 2;

        public static final int MENU_ITEM_TYPE_TEXT = 4;

        public static final int MENU_ITEM_TYPE_REMARKABLE_TEXT = 8;

        public static final int MENU_ITEM_TYPE_TITLE_TEXT = 16;

        /**
         * The default is overwritten by the constructor, which is the only way to create an item.
         */
        private int mItemType = MENU_ITEM_TYPE_TEXT;
        private BaseViewHolder.OnItemClickListener mOnItemClickListener;

        /**
         * Protected so only subclasses choose a type code, keeping each item class paired with the
         * holder that can bind it.
         */
        protected BaseMenuItem(int itemType, BaseViewHolder.OnItemClickListener mOnItemClickListener) {
            this.mItemType = itemType;
            this.mOnItemClickListener = mOnItemClickListener;
        }

        public int getItemType() {
            return mItemType;
        }

        public BaseViewHolder.OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }

        /**
         * The adapter reads the listener both when binding and when the row is clicked, so a
         * change here takes effect on the next click.
         */
        public void setOnItemClickListener(BaseViewHolder.OnItemClickListener mOnItemClickListener) {
            this.mOnItemClickListener = mOnItemClickListener;
        }
    }

    public static class SeparateMenuItem extends BaseMenuItem {

        public SeparateMenuItem() {
            super(MENU_ITEM_TYPE_SEPARATE, null);
        }
    }

    public static class WideSeparateMenuItem extends BaseMenuItem {

        public WideSeparateMenuItem() {
            super(BaseMenuItem.MENU_ITEM_TYPE_WIDESEPARATE, null);
        }

    }

    public static class TextMenuItem extends BaseMenuItem {

        /**
         * Starts at NO_TEXT so items built from a string fall through to mTextStr when bound.
         */
        public int mTextResId = NO_TEXT;

        public String mTextStr;

        public int mColorResId;

        /**
         * -1 means keep the size from the row layout; any other value is read as a dimension
         * resource id.
         */
        public int mTextSize = -1;

        public boolean mIsDisable = false;

        /**
         * Public constructors all pass the plain text type code and delegate to a protected
         * constructor; only one of resource text or string text is stored, the other keeps its
         * default.
         */
        public TextMenuItem(int textResId, int colorResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            this(BaseMenuItem.MENU_ITEM_TYPE_TEXT, textResId, colorResId, onItemClickListener);
        }

        /**
         * The disabled flag is assigned after delegation because the protected constructors do not
         * take it.
         */
        public TextMenuItem(int textResId, int colorResId, boolean isDisable, BaseViewHolder.OnItemClickListener onItemClickListener) {
            this(BaseMenuItem.MENU_ITEM_TYPE_TEXT, textResId, colorResId, onItemClickListener);

            this.mIsDisable = isDisable;
        }

        public TextMenuItem(String text, int colorResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            this(BaseMenuItem.MENU_ITEM_TYPE_TEXT, text, colorResId, onItemClickListener);
        }

        /**
         * Only the string form accepts a text size, given as a dimension resource id.
         */
        public TextMenuItem(String text, int colorResId, @DimenRes int textSize, BaseViewHolder.OnItemClickListener onItemClickListener) {
            this(BaseMenuItem.MENU_ITEM_TYPE_TEXT, text, colorResId, onItemClickListener);

            this.mTextSize = textSize;
        }

        public TextMenuItem(String text, int colorResId, boolean isDisable, BaseViewHolder.OnItemClickListener onItemClickListener) {
            this(BaseMenuItem.MENU_ITEM_TYPE_TEXT, text, colorResId, onItemClickListener);

            this.mIsDisable = isDisable;
        }
        /**
         * Protected constructors let subclasses reuse the text and color storage while passing
         * their own type code.
         */
        protected TextMenuItem(int itemType, int textResId, int colorResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            super(itemType, onItemClickListener);

            mTextResId = textResId;
            mColorResId = colorResId;
        }

        protected TextMenuItem(int itemType, String text, int colorResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            super(itemType, onItemClickListener);

            mTextStr = text;
            mColorResId = colorResId;
        }

        public int getTextResId() {
            return mTextResId;
        }

        public int getColorResId() {
            return mColorResId;
        }

        public String getTextStr() {
            return mTextStr;
        }

        public int getTextSize() {
            return mTextSize;
        }

        public void setTextSize(int textSize) {
            this.mTextSize = textSize;
        }

        public boolean isDisable() {
            return mIsDisable;
        }
    }

    /**
     * Uses the title type code, so it is shown in the title row layout with an optional subtitle.
     */
    public static class TitleTextMenuItem extends TextMenuItem {

        public int mSubTitleResId = NO_TEXT;

        public TitleTextMenuItem(int textResId, int colorResId, int subTitleResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            super(MENU_ITEM_TYPE_TITLE_TEXT, textResId, colorResId, onItemClickListener);
            // NO_TEXT here hides the subtitle when the row is bound.
            mSubTitleResId = subTitleResId;
        }

        public TitleTextMenuItem(String text, int colorResId, int subTitleResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            super(MENU_ITEM_TYPE_TITLE_TEXT, text, colorResId, onItemClickListener);
            mSubTitleResId = subTitleResId;
        }

        public int getSubTitleResId() {
            return mSubTitleResId;
        }
    }

    /**
     * Uses the remarkable type code, so it is shown in the icon row layout with an icon and
     * optional subtitle.
     */
    public static class RemarkableTextMenuItem extends TextMenuItem {

        public int mIconResId;
        /**
         * Defaults to NO_TEXT and is always overwritten by the constructors.
         */
        public int mSubTitleResId = NO_TEXT;

        public RemarkableTextMenuItem(int textResId, int colorResId, int subTitleResId, int iconResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            super(BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_TEXT, textResId, colorResId, onItemClickListener);
            mIconResId = iconResId;
            mSubTitleResId = subTitleResId;
        }

        public RemarkableTextMenuItem(String text, int colorResId, int subTitleResId, int iconResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            super(BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_TEXT, text, colorResId, onItemClickListener);
            mIconResId = iconResId;
            mSubTitleResId = subTitleResId;
        }

        public int getIconResId() {
            return mIconResId;
        }

        public int getSubTitleResId() {
            return mSubTitleResId;
        }
    }

    /**
     * Static helpers for building items and for turning a type code into a holder; the item
     * overloads without a listener pass null, which leaves the row with no click listener when
     * bound.
     */
    public static class MenuFactory {

        public static SeparateMenuItem createSeparateMenuItem() {
            return new SeparateMenuItem();
        }

        public static WideSeparateMenuItem createWideSeparateMenuItem() {
            return new WideSeparateMenuItem();
        }

        public static TextMenuItem createTextMenuItem(int textResId, int colorResId) {
            return new TextMenuItem(textResId, colorResId, null);
        }

        public static TextMenuItem createTextMenuItem(int textResId, int colorResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new TextMenuItem(textResId, colorResId, onItemClickListener);
        }

        /**
         * Disabled items can still carry a listener, but the text holder makes their row
         * non-clickable.
         */
        public static TextMenuItem createTextMenuItem(int textResId, int colorResId, boolean isDisable) {
            return new TextMenuItem(textResId, colorResId, isDisable, null);
        }

        public static TextMenuItem createTextMenuItem(int textResId, int colorResId, boolean isDisable, BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new TextMenuItem(textResId, colorResId, isDisable, onItemClickListener);
        }

        public static TextMenuItem createTextMenuItem(String text, int colorResId) {
            return new TextMenuItem(text, colorResId, null);
        }

        public static TextMenuItem createTextMenuItem(String text, int colorResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new TextMenuItem(text, colorResId, onItemClickListener);
        }

        public static TextMenuItem createTextMenuItem(String text, int colorResId, boolean isDisable) {
            return new TextMenuItem(text, colorResId, isDisable, null);
        }

        public static TextMenuItem createTextMenuItem(String text, int colorResId, boolean isDisable, BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new TextMenuItem(text, colorResId, isDisable, onItemClickListener);
        }

        /**
         * The text size overload exists only for string text and expects a dimension resource id,
         * not a pixel value.
         */
        public static TextMenuItem createTextMenuItem(String text, int colorResId, @DimenRes int textSize, BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new TextMenuItem(text, colorResId, textSize, onItemClickListener);
        }

        public static RemarkableTextMenuItem createRemarkableTextMenuItem(int textResId, int colorResId, int subTitleResId, int iconResId) {
            return new RemarkableTextMenuItem(textResId, colorResId, subTitleResId, iconResId, null);
        }

        public static RemarkableTextMenuItem createRemarkableTextMenuItem(int textResId, int colorResId, int subTitleResId,int iconResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new RemarkableTextMenuItem(textResId, colorResId, subTitleResId, iconResId, onItemClickListener);
        }

        public static RemarkableTextMenuItem createRemarkableTextMenuItem(String text, int colorResId, int subTitleResId, int iconResId) {
            return new RemarkableTextMenuItem(text, colorResId, subTitleResId, iconResId, null);
        }

        public static RemarkableTextMenuItem createRemarkableTextMenuItem(String text, int colorResId, int subTitleResId, int iconResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new RemarkableTextMenuItem(text, colorResId, subTitleResId, iconResId, onItemClickListener);
        }

        public static TitleTextMenuItem createTitleTextMenuItem(int textResId, int colorResId, int subTitleResId) {
            return new TitleTextMenuItem(textResId, colorResId, subTitleResId, null);
        }

        public static TitleTextMenuItem createTitleTextMenuItem(int textResId, int colorResId,int subTitleResId,  BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new TitleTextMenuItem(textResId, colorResId, subTitleResId, onItemClickListener);
        }

        public static TitleTextMenuItem createTitleTextMenuItem(String text, int colorResId, int subTitleResId) {
            return new TitleTextMenuItem(text, colorResId, subTitleResId, null);
        }

        public static TitleTextMenuItem createTitleTextMenuItem(String text, int colorResId, int subTitleResId, BaseViewHolder.OnItemClickListener onItemClickListener) {
            return new TitleTextMenuItem(text, colorResId, subTitleResId, onItemClickListener);
        }

        /**
         * Called by BottomSheetAdapter with the view type it got from the item; the raw holder is
         * returned under the caller's generic type without a check, so correctness rests on each
         * type code mapping to the holder for its item class.
         */
        public static <MenuItem extends BaseMenuItem> BaseViewHolder<MenuItem> createViewHolder(ViewGroup parent, int menuType) {
            BaseViewHolder baseViewHolder;

            // Each case inflates its row with the parent and attachToRoot false, so the row gets
            // its layout params from the list without being added to it; RecyclerView adds it
            // itself.
            switch (menuType) {

                // separate item
                case BaseMenuItem.MENU_ITEM_TYPE_SEPARATE :
                    View sView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gzb_list_item_sheet_separate, parent, false);
                    baseViewHolder = new SeparateViewHolder(sView);
                    break;

                case BaseMenuItem.MENU_ITEM_TYPE_WIDESEPARATE :
                    View wsView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gzb_list_item_wide_separate, parent, false);
                    baseViewHolder = new WideSeparateViewHolder(wsView);
                    break;

                case BaseMenuItem.MENU_ITEM_TYPE_TEXT :
                    View tView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gzb_bottom_sheet_item, parent, false);
                    // The cast requires the text row layout's root to be a TextView, matching the
                    // TextViewHolder constructor.
                    baseViewHolder = new TextViewHolder((TextView) tView);
                    break;

                case BaseMenuItem.MENU_ITEM_TYPE_TITLE_TEXT :
                    View ttView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gzb_bottom_sheet_title_item, parent, false);
                    baseViewHolder = new TitleTextViewHolder(ttView);
                    break;

                case BaseMenuItem.MENU_ITEM_TYPE_REMARKABLE_TEXT :
                    View rtView = LayoutInflater.from(parent.getContext()).inflate(R.layout.gzb_bottom_sheet_icon_item, parent, false);
                    baseViewHolder = new RemarkableTextViewHolder(rtView);
                    break;

                default :
                    // Any code not listed here, such as 0 or a combination like 3, fails at once
                    // when the list asks for a holder.
                    throw new IllegalArgumentException("No such menu type");
            }

            return baseViewHolder;
        }
    }

    /**
     * Adapts a list of menu items to the list; each position's item decides both which holder is
     * created and what is bound to it.
     */
    public static class BottomSheetAdapter <MenuItem extends BaseMenuItem> extends RecyclerView.Adapter<BaseViewHolder<MenuItem>> {

        /**
         * Stored at construction; binding here uses the holder's own view context.
         */
        private Context mContext;
        private List<MenuItem> mMenuList;

        public BottomSheetAdapter(Context context, List<MenuItem> modelList) {
            mContext = context;
            mMenuList = modelList;
        }

        @Override
        public int getItemViewType(int position) {

            // Returns the item's type code unchanged, so RecyclerView recycles rows only between
            // items that share the same code and layout.
            MenuItem model = mMenuList.get(position);
            return model.getItemType();
        }

        @Override
        public BaseViewHolder<MenuItem> onCreateViewHolder(ViewGroup parent, int viewType) {
            // RecyclerView passes back the code returned by getItemViewType, which the factory
            // maps to a holder.
            return MenuFactory.createViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(BaseViewHolder<MenuItem> holder, int position) {
            // Final so the click listener below can capture the item at this position.
            final MenuItem menuItem = mMenuList.get(position);

            if (menuItem.getOnItemClickListener() != null) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the item's listener at click time and passes it the clicked row
                        // view.
                        menuItem.getOnItemClickListener().onItemClick(v);
                    }
                });
            } else {
                // Clears a listener left from the item this recycled row showed before, so a row
                // without a listener does not fire another item's action.
                holder.itemView.setOnClickListener(null);
            }

            // Runs after the click wiring so a holder can override the clickable state that
            // setting the listener turned on.
            holder.onBindViewHolder(menuItem, position);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so RecyclerView never asks for a view type or binding.
            return mMenuList != null ? mMenuList.size() : 0;
        }
    }

    /**
     * Shows a fixed string array as plain text rows, without menu item models, types or click
     * handling.
     */
    public static class SimpleBottomSheetAdapter extends RecyclerView.Adapter<SimpleBottomSheetAdapter.ViewHolder> {

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTextView;

            public ViewHolder(TextView v) {
                super(v);
                mTextView = v;
            }
        }

        /**
         * Read by index on each bind; the array must not be null, since its length gives the row
         * count.
         */
        private String[] mDataset;

        public SimpleBottomSheetAdapter(String[] dataSet) {
            mDataset = dataSet;
        }

        @Override
        public SimpleBottomSheetAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Reuses the text row layout, so its root must be a TextView for the cast to succeed.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gzb_bottom_sheet_item, parent, false);
            return new ViewHolder((TextView)v);
        }

        @Override
        public void onBindViewHolder(SimpleBottomSheetAdapter.ViewHolder holder, int position) {
            // Binding only sets the text, so rows keep the color and size from the layout.
            holder.mTextView.setText(mDataset[position]);
        }

        @Override
        public int getItemCount() {
            return mDataset.length;
        }
    }
}
