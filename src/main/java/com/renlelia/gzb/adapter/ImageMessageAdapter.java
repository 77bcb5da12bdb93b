/*
 * Turns a list of image messages into a date-grouped grid for a RecyclerView and lets the user
 * open or select each image. setMessages, addMessage and updateMessage rebuild the flat items list
 * through groupByDate, which sorts the messages and interleaves Date headers, title placeholders
 * and image placeholders; getItemViewType then maps each item's class to one of four holders.
 * Selection state lives in the IFileManagerListener: holders ask it whether a message is selected
 * and at which position, and report checkbox changes back to it. setMessages must run before the
 * other data calls or any count is read, since messages and items start null, and images load only
 * after setSpanCount has stored a positive value.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.syvitec.sdk.chatmessage.ImageMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.UrlUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.listener.IFileManagerListener;
import com.renlelia.gzb.model.ManagerFile;
import com.renlelia.gzb.utils.OnlinePreviewUtils;
import com.renlelia.gzb.utils.glide.ThumbnailType;
import com.renlelia.gzb.view.TextDrawable;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ImageMessageAdapter extends RecyclerView.Adapter {

  /**
   * The list passed to setMessages is kept by reference and groupByDate sorts it in place, so the
   * caller's list is reordered too.
   */
  private List<ImageMessage> messages;
  /**
   * Rows the adapter shows, mixing ImageMessage, Date, TitlePlaceholder and ImagePlaceholder
   * objects; it is rebuilt whole on every data change.
   */
  private List<Object> items;
  /**
   * Stays 0 until setSpanCount receives a positive value; while it is 0, bind skips loading
   * images.
   */
  private int spanCount;

  private final IFileManagerListener listener;

  public ImageMessageAdapter(IFileManagerListener listener) {
    this.listener = listener;
  }

  /**
   * Does not notify the RecyclerView; a null list becomes an empty one, giving zero rows.
   */
  public void setMessages(List<ImageMessage> messages) {
    this.messages = messages == null ? new LinkedList<ImageMessage>() : messages;
    this.items = ImageMessageAdapter.groupByDate(this.messages);
  }

  public List<ImageMessage> getMessages() {
    return this.messages;
  }

  /**
   * Zero, negative and unchanged values are ignored; an accepted change redraws every row, which
   * on the first call also starts image loading.
   */
  public void setSpanCount(int spanCount) {
    if (this.spanCount != spanCount && spanCount > 0) {
      this.spanCount = spanCount;
      notifyDataSetChanged();
    }
  }

  /**
   * Builds rows on the basis of three cells per grid row, opening a new header whenever the day
   * changes between consecutive sorted messages. Null or empty input yields an empty list.
   */
  private static final List<Object> groupByDate(List<ImageMessage> messages) {
    List<Object> items;
    if (messages != null && !messages.isEmpty()) {
      // sort ascending by timestamp
      Collections.sort(messages, new TimestampComparator());
      items = new LinkedList<>();
      // Starts at the epoch so the first message normally opens a new day and gets a header; the
      // image count is 0 then, so no padding is added before it.
      Date temp = new Date(0L);
      Date current;
      int imageCount = 0;
      // automatically simplify form "msg..msg...msg" to "date...msg...msg...msg"
      for (ImageMessage mm : messages) {
        current = toDate(mm);

        if (!isSameDay(temp, current)) {
          // make sure dates occupy whole lines
          int placeHolderNum = imageCount % 3 == 0 ? 0 : (3 - imageCount % 3);
          // Example with four images on day A followed by one on day B: when B arrives, 4 % 3 = 1
          // gives 3 - 1 = 2 placeholders, producing Date, T, T, m1, m2, m3, m4, P, P, Date, T, T,
          // m5.
          for (int k = 0; k < placeHolderNum; k++) {
            items.add(new ImagePlaceholder());
          }
          items.add(current);
          // make sure message items always start from next line
          items.add(new TitlePlaceholder());
          items.add(new TitlePlaceholder());
          imageCount = 0;
          temp = current;
        }
        items.add(mm);
        imageCount++;
      }
    } else {
      items = new LinkedList<>();
    }

    return items;
  }

  private static final Date toDate(ImageMessage mm) {
    return new Date(mm.getTimestamp());
  }

  /**
   * Compares calendar year, month and day in the default time zone, so two timestamps an hour
   * apart can fall on different days around midnight.
   */
  private static boolean isSameDay(Date d1, Date d2) {

    Calendar c1 = Calendar.getInstance();
    c1.setTime(d1);
    Calendar c2 = Calendar.getInstance();
    c2.setTime(d2);

    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
            && c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
            && c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
  }

  /**
   * Appends and then regroups everything; because groupByDate sorts by timestamp, the append
   * position does not decide where the message is shown.
   */
  public void addMessage(ImageMessage msg) {
    if (msg != null) {
      int size = this.messages.size();
      this.messages.add(size, msg);
      this.items = groupByDate(this.messages);
      notifyDataSetChanged();
    }
  }

  /**
   * Replaces the element that indexOf finds through equals; a message not in the list is ignored
   * without a redraw.
   */
  public void updateMessage(ImageMessage msg) {
    if (msg != null) {
      int index = this.messages.indexOf(msg);
      if (index != -1) {
        this.messages.set(index, msg);
        this.items = ImageMessageAdapter.groupByDate(this.messages);
        notifyDataSetChanged();
      }
    }
  }

  /**
   * Redraws only rows whose message the listener reports as selected, so their order badges follow
   * the current selection.
   */
  public void refreshSelection() {
    for (int i = 0; i < this.items.size(); i++) {
      if (items.get(i) instanceof ImageMessage) {
        ImageMessage msg = (ImageMessage) this.items.get(i);
        if (listener.isFileSelected(msg.getId())) {
          notifyItemChanged(i);
        }
      }
    }
  }

  @Override
  public int getItemViewType(int position) {
    // Starts from the base adapter's default, so an item of any other class keeps that value,
    // which createHolder does not map to a holder.
    int viewType = super.getItemViewType(position);
    Object item = this.items.get(position);
    if (item instanceof ImageMessage) {
      viewType = ImageMessageViewHolder.TYPE;
    } else if (item instanceof Date) {
      viewType = DateViewHolder.TYPE;
    } else if (item instanceof TitlePlaceholder) {
      viewType = TitlePlaceholderViewHolder.TYPE;
    } else if (item instanceof ImagePlaceholder) {
      viewType = ImagePlaceholderViewHolder.TYPE;
    }

    return viewType;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return createHolder(parent, viewType);
  }

  /**
   * Returns null for any view type other than the four TYPE constants.
   */
  public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
    BaseViewHolder holder = null;
    switch (viewType) {
      case DateViewHolder.TYPE:
        holder = DateViewHolder.create(parent);
        break;
      case ImageMessageViewHolder.TYPE:
        holder = ImageMessageViewHolder.create(parent);
        break;
      case ImagePlaceholderViewHolder.TYPE:
        holder = ImagePlaceholderViewHolder.create(parent);
        break;
      case TitlePlaceholderViewHolder.TYPE:
        holder = TitlePlaceholderViewHolder.create(parent);
        break;
      default:
        break;
    }

    return holder;
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    recycleHolder((BaseViewHolder) holder);
  }

  /**
   * Each holder gets the chance to drop its content when recycled, such as a pending image load.
   */
  public void recycleHolder(BaseViewHolder holder) {
    super.onViewRecycled(holder);
    holder.onRecycle(this);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindHolder((BaseViewHolder) holder, position);
  }

  public void bindHolder(BaseViewHolder holder, int position) {
    holder.bind(this.items.get(position), position, this);
  }

  @Override
  public int getItemCount() {
    return this.items.size();
  }

  /**
   * Raw Comparator: every element must be an ImageMessage, otherwise the cast throws
   * ClassCastException.
   */
  public static final class TimestampComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
      return compareTimestamp((ImageMessage) lhs, (ImageMessage) rhs);
    }

    public int compareTimestamp(ImageMessage lhs, ImageMessage rhs) {
      // Ascending by timestamp; equal timestamps compare as 0.
      return Long.valueOf(lhs.getTimestamp()).compareTo(rhs.getTimestamp());
    }
  }

  /**
   * Shared shape of the four holders: bind receives the object from items at the same position,
   * and onRecycle runs from recycleHolder.
   */
  static abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
      super(itemView);
    }

    public abstract void onRecycle(ImageMessageAdapter adapter);

    public abstract void bind(T data, int position, ImageMessageAdapter adapter);
  }

  private static class DateViewHolder<T extends Date> extends BaseViewHolder<T> {

    /**
     * View type id; the four TYPE values differ so getItemViewType and createHolder can map
     * between item class and holder.
     */
    public static final int TYPE = 22;

    public TextView dateText;

    public DateViewHolder(View root) {
      super(root);
      this.dateText = (TextView) ViewUtils.findView(root, android.R.id.text1);
    }

    public static DateViewHolder create(ViewGroup parent) {
      View view = ViewUtils.inflate(parent.getContext(), R.layout.gzb_list_item_date_separator, parent, false);
      return new DateViewHolder(view);
    }

    @Override
    public void onRecycle(ImageMessageAdapter adapter) {
      this.dateText.setText(null);
    }

    @Override
    public void bind(T data, int position, ImageMessageAdapter adapter) {
      this.dateText.setText(String.valueOf(DateTimeUtils.dateFormat.get().format(data)));
    }
  }

  /**
   * Data-free marker; two of them follow each Date header in items.
   */
  private static class TitlePlaceholder {

  }

  private static class TitlePlaceholderViewHolder<T extends TitlePlaceholder> extends BaseViewHolder<T> {

    public static final int TYPE = 88;

    public TitlePlaceholderViewHolder(View root) {
      super(root);
    }

    public static TitlePlaceholderViewHolder create(ViewGroup parent) {
      View view = ViewUtils.inflate(parent.getContext(), R.layout.gzb_list_item_placeholder_title, parent, false);
      return new TitlePlaceholderViewHolder(view);
    }

    @Override
    public void onRecycle(ImageMessageAdapter adapter) {

    }

    @Override
    public void bind(T data, int position, ImageMessageAdapter adapter) {

    }
  }

  /**
   * Data-free marker padding the last row of a day so the next date header starts a new row.
   */
  private static class ImagePlaceholder {

  }

  private static class ImagePlaceholderViewHolder<T extends ImagePlaceholder> extends BaseViewHolder<T> {

    public static final int TYPE = 99;

    public ImagePlaceholderViewHolder(View root) {
      super(root);
    }

    public static ImagePlaceholderViewHolder create(ViewGroup parent) {
      // Gives blank cells the same height as image cells, one third of the screen width.
      int size = parent.getResources().getDisplayMetrics().widthPixels;
      View view = ViewUtils.inflate(parent.getContext(), R.layout.gzb_list_item_placeholder_image, parent, false);
      view.getLayoutParams().height = size / 3;
      return new ImagePlaceholderViewHolder(view);
    }

    @Override
    public void onRecycle(ImageMessageAdapter adapter) {

    }

    @Override
    public void bind(T data, int position, ImageMessageAdapter adapter) {

    }
  }

  public static class ImageMessageViewHolder<T extends ImageMessage> extends BaseViewHolder<T> {

    public static final int TYPE = 11;

    public ImageView imageView;
    public CheckBox checkBox;

    public ImageMessageViewHolder(View root) {
      super(root);
      this.imageView = (ImageView) ViewUtils.findView(root, R.id.image);
      this.checkBox = (CheckBox) ViewUtils.findView(root, R.id.check_image_select);
    }

    public static ImageMessageViewHolder create(ViewGroup parent) {
      // Each image cell is a square one third of the screen width, independent of spanCount.
      int size = parent.getResources().getDisplayMetrics().widthPixels;
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_image, parent, false);
      view.getLayoutParams().width = size / 3;
      view.getLayoutParams().height = size / 3;
      return new ImageMessageViewHolder(view);
    }

    @Override
    public void onRecycle(ImageMessageAdapter adapter) {
      // Cancels any pending Glide request for this view so a late result does not appear in the
      // reused cell.
      Glide.clear(this.imageView);
    }

    @Override
    public void bind(final ImageMessage data, int position, final ImageMessageAdapter adapter) {
      final Context context = this.itemView.getContext();
      this.imageView.setTag(data);
      this.imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // With online preview off the click goes to the listener; otherwise the preview opens
          // with the id, image id and name passed through String.valueOf, so a null name arrives
          // as the text null.
          if (!SharePreHelper.isOnlinePreviewEnabled(context)) {
            adapter.listener.onItemClick(data);
          } else {
            OnlinePreviewUtils.showFileOnlinePreview(itemView.getContext(),
                    String.valueOf(data.getId()), String.valueOf(data.getImageId())
                    , String.valueOf(data.getName()));
          }
        }
      });

      this.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          adapter.listener.onChooseChanged(isChecked, new ManagerFile(data.getId(), ManagerFile.MessageType.IMAGE));
        }
      });
      // Restores this message's checked state and order badge from the listener.
      bindCheckBox(this.checkBox, data, adapter);

      String url = data.getImageUrl();
      // Only a non-empty URL gets its domain rewritten and the download token and small-thumbnail
      // parameters appended.
      if (!TextUtils.isEmpty(url)) {
        url = GzbIMClient.mServerAddr.replaceUrlDomain(data.getImageUrl());
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("token", GzbIMClient.getInstance().getDownloadToken(context));
        params.put("thumbnail", ThumbnailType.SMALL.getName());
        url = UrlUtils.appendParams(url, params);
      }
      // Loading waits until setSpanCount has run; Integer.MIN_VALUE for both sizes is Glide's
      // original-size marker, so the bitmap is not scaled down to the view.
      if (adapter.spanCount > 0) {
        Glide.with(context)
                .load(url)
                .asBitmap()
                .placeholder(R.drawable.default_error)
                .error(R.drawable.default_error)
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .into(this.imageView);
      }
    }

    /**
     * Rebinds the checkbox of a possibly recycled cell; the listener is detached before setChecked
     * so restoring the saved state does not report a change to the listener.
     */
    private void bindCheckBox(final CheckBox checkBox, final ImageMessage msg, final ImageMessageAdapter adapter) {
      final ManagerFile file = new ManagerFile(msg.getId(), ManagerFile.MessageType.IMAGE);

      checkBox.setButtonDrawable(buildCheckDrawable(checkBox, file, adapter));
      checkBox.setOnCheckedChangeListener(null);
      checkBox.setChecked(adapter.listener.isFileSelected(msg.getId()));
      checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // onChooseChanged returns whether the change took effect; when it did not, the box is
          // unchecked again, which fires this listener once more with false.
          boolean checked = adapter.listener.onChooseChanged(isChecked, file);
          if (checked) {
            checkBox.setButtonDrawable(buildCheckDrawable(checkBox, file, adapter));
          } else {
            checkBox.setChecked(false);
          }

          // Other selected cells are redrawn so their order numbers match the new selection.
          adapter.refreshSelection();

        }
      });
    }

    /**
     * A file not in the listener's selected list, or a null list, gets the plain checkbox
     * background. A file at index i gets a state drawable showing the unselected icon normally and
     * a green round badge with i + 1 when checked or pressed, e.g. the third selected file shows
     * 3.
     */
    private Drawable buildCheckDrawable(CheckBox checkBox, ManagerFile file, ImageMessageAdapter adapter) {
      Drawable checked = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.gzb_file_checkbox_bg);
      List<ManagerFile> files = adapter.listener.getAllSelectedManagerFiles();
      int index = files != null ? files.indexOf(file) : -1;
      if (-1 != index) {
        Drawable bg = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.gzb_icon_checkbox_unselected);
        int size = DensityUtils.dpToPx(checkBox.getContext(), 22);
        TextDrawable indexDrawable = TextDrawable.builder().beginConfig()
                .textColor(Color.WHITE)
                .width(size).height(size)
                .fontSize(size * 2 / 3)
                .bold()
                .endConfig()
                .buildRound(String.valueOf(index + 1), ContextCompat.getColor(checkBox.getContext(), R.color.green_00bb00));
        checked = createCheckStateDrawable(bg, indexDrawable);
      }

      return checked;
    }

    /**
     * StateListDrawable uses the first state set that matches, so the pressed and checked entries
     * come first and the empty set at the end serves as the fallback for any other state.
     */
    public static StateListDrawable createCheckStateDrawable(Drawable normal, Drawable checked) {
      StateListDrawable stateListDrawable = new StateListDrawable();
      stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, checked);//pressed
      stateListDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, checked);//checked
      stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, normal);
      stateListDrawable.addState(new int[]{}, normal);
      return stateListDrawable;
    }

  }

}
