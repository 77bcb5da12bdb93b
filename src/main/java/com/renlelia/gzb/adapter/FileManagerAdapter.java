/*
 * Feeds a RecyclerView with file-message rows grouped under day headers, each row carrying a
 * selection checkbox and a click action chosen by its transfer state. Callers change the data
 * through addItem, updateItem, removeItem or replaceItems; each of these sorts fileItems by
 * message timestamp, rebuilds the flat items list with a Date inserted before each new calendar
 * day, and calls notifyDataSetChanged. getItemViewType maps each entry of items to a date holder
 * or a file holder, and binding hands the entry to that holder's bind. File rows read and report
 * selection through the IFileManagerListener, and their click handlers call GzbIMClient to
 * receive, cancel, resume, resend, re-download, open or preview the file, depending on transfer
 * status and the online-preview settings.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbErrorCode;
import com.syvitec.sdk.IResult;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.sdk.utils.log.Logger;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ToastUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.myfile.FileListItem;
import com.renlelia.gzb.listener.IFileManagerListener;
import com.renlelia.gzb.model.ManagerFile;
import com.renlelia.gzb.ui.activity.AppWebViewActivity;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.IntentUtils;
import com.renlelia.gzb.utils.OnlinePreviewUtils;
import com.renlelia.gzb.view.NumberProgressBar;
import com.renlelia.gzb.view.TextDrawable;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Adapter positions index the flattened items list, not fileItems, so a position counts the date
 * separators that come before it.
 */
public class FileManagerAdapter extends RecyclerView.Adapter<FileManagerAdapter.ItemViewHolder> {

    /**
     * Holds the selection state that the checkboxes read (isFileSelected,
     * getAllSelectedManagerFiles) and receives their changes through onChooseChanged; nested
     * holders reach it as adapter.listener.
     */
    private final IFileManagerListener listener;

    /**
     * Display list of Date separators and FileListItem rows in timestamp order; it is replaced,
     * never edited in place, each time fileItems changes.
     */
    private List<Object> items;

    /**
     * Source list of file rows; buildItemsWithDates sorts it in place, so after any change it is
     * in ascending timestamp order, and getFileItems returns this same list.
     */
    private List<FileListItem> fileItems;

    @Override
    public void onBindViewHolder(ItemViewHolder viewHolder, int i) {
        bindItemViewHolder(viewHolder, i);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    /**
     * Overrides RecyclerView.Adapter.onViewRecycled even without the annotation, so the framework
     * reaches recycleViewHolder through this method.
     */
    public void onViewRecycled(ItemViewHolder holder) {
        recycleViewHolder(holder);
    }


    /**
     * Raw Comparator that casts both arguments to FileListItem, so it may only sort lists of file
     * rows; the order is ascending by message timestamp.
     */
    public static final class FileMessageComparator implements Comparator {

        public int compare(Object lhs, Object rhs) {
            return compareByTimestamp((FileListItem) lhs, (FileListItem) rhs);
        }

        public int compareByTimestamp(FileListItem lhs, FileListItem rhs) {
            // Boxes both timestamps to Long so that compareTo gives -1, 0 or 1; items with equal
            // timestamps compare as 0 and, because Collections.sort is stable, keep their existing
            // relative order.
            return ((Long) lhs.getMessage().getTimestamp()).compareTo((Long) rhs.getMessage().getTimestamp());
        }
    }


    /**
     * Both lists start empty, so getItemCount is 0 until one of the mutators runs.
     */
    public FileManagerAdapter(IFileManagerListener listener) {
        this.listener = listener;
        this.items = new LinkedList<Object>();
        this.fileItems = new LinkedList<FileListItem>();
    }


    /**
     * Returns the live list rather than a copy, so a caller that edits it changes the adapter's
     * data without a refresh, and replaceItems later clears that same list.
     */
    public List<FileListItem> getFileItems() {
        return fileItems;
    }


    /**
     * Linear search that matches on FileMessage.equals, not on list identity, so a different
     * FileListItem wrapping an equal message is found; returns the first match, or -1 when nothing
     * matches.
     */
    public int indexOfItem(FileListItem item) {
        for (int i = 0; i < fileItems.size(); i++) {
            if (item.getMessage().equals(fileItems.get(i).getMessage())) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Replaces the stored row whose message equals item's message, then re-sorts and rebuilds, so
     * a changed timestamp can move the row under another day header; null or unmatched items are
     * ignored with no refresh.
     */
    public void updateItem(FileListItem item) {
        if (item == null) {
            return;
        }

        int oldIndex = indexOfItem(item);
        if (oldIndex == -1) {
            return;
        }

        fileItems.set(oldIndex, item);

        items = buildItemsWithDates(fileItems);
        notifyDataSetChanged();
    }

    /**
     * Appends and then re-sorts the whole list, so the new row ends up at its timestamp position
     * rather than at the end; a null item is ignored.
     */
    public void addItem(FileListItem item) {
        if (item == null) {
            return;
        }

        int index = fileItems.size();
        fileItems.add(index, item);

        items = buildItemsWithDates(fileItems);
        notifyDataSetChanged();
    }

    /**
     * Builds a probe FileListItem whose FileMessage carries only the id, so the removal succeeds
     * only when FileMessage.equals matches a stored message by that id; an empty id or no match
     * leaves the list untouched.
     */
    public void removeItem(String messageFileId) {
        if (TextUtils.isEmpty(messageFileId)) {
            return;
        }

        FileMessage fileMessage = new FileMessage();
        fileMessage.setId(messageFileId);

        FileListItem item = new FileListItem();
        item.setMessage(fileMessage);

        int index = indexOfItem(item);
        if (index == -1) {
            return;
        }

        fileItems.remove(index);
        items = buildItemsWithDates(fileItems);
        notifyDataSetChanged();
    }

    /**
     * After the swap, clears the list that fileItems used to hold, which also empties any list a
     * caller got from getFileItems before this call.
     */
    public void replaceItems(List<FileListItem> items) {
        List<FileListItem> itemsToClear = swapItems(items);
        if (itemsToClear != null) {
            itemsToClear.clear();
        }
    }

    /**
     * Copies the incoming list into a new LinkedList, so later changes to the caller's list do not
     * reach the adapter; null becomes an empty list. Passing the adapter's own fileItems is a
     * no-op that returns null, so nothing is cleared and no refresh happens.
     */
    private List<FileListItem> swapItems(List<FileListItem> items) {
        if (items == null) {
            items = new LinkedList<FileListItem>();
        }

        List<FileListItem> oldItems;
        if (items == fileItems) {
            oldItems = null;
        } else {
            oldItems = fileItems;
            fileItems = new LinkedList<FileListItem>(items);
            this.items = buildItemsWithDates(fileItems);
            notifyDataSetChanged();
        }
        return oldItems;
    }

    @Override
    public int getItemViewType(int position) {
        // Starts from the base class value so that an entry that is neither a FileListItem nor a
        // Date keeps the default type.
        int typeIndex = super.getItemViewType(position);

        Object item = items.get(position);
        // 11: file row, 22: date separator row
        if (item instanceof FileListItem) {
            typeIndex = 11;
        } else if (item instanceof Date) {
            typeIndex = 22;
        }

        return typeIndex;
    }

    /**
     * Only the values 11 and 22 from getItemViewType produce a holder; any other viewType leaves
     * holder as null.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        ItemViewHolder holder = null;
        switch (viewType) {
            case 11:
                holder = FileViewHolder.create(parent);
                break;
            case 22:
                holder = DateViewHolder.create(parent);
                break;

            default:
                break;
        }

        return holder;
    }

    /**
     * Invoked when a view is being recycled, allowing you to release resources associated with the view.
     *
     * @param holder to recycle.
     */
    public void recycleViewHolder(ItemViewHolder holder) {
        // Lets the base class do its recycling first, then has the holder reset its own views;
        // DateViewHolder clears its label, while FileViewHolder resets nothing and relies on bind
        // to overwrite every view.
        super.onViewRecycled(holder);
        holder.onRecycle(this);
    }

    public void bindItemViewHolder(ItemViewHolder holder, int position) {
        // Goes through the raw ItemViewHolder type, so the Object is passed to bind unchecked; the
        // view type chosen for this position makes sure a Date reaches DateViewHolder and a
        // FileListItem reaches FileViewHolder.
        Object object = items.get(position);
        holder.bind(object, position, this);
    }


    public int getItemCount() {
        // Guards against a null items list, although every code path shown assigns a non-null
        // list.
        return (items != null) ? items.size() : 0;
    }

    /**
     * Sorts source in place, then walks it and adds a Date before the first item of each new local
     * calendar day. Example: files at day A 09:00, day A 15:00 and day B 08:00 give [A, f1, f2, B,
     * f3]. lastDate starts at the epoch, so the first file always gets a header unless its
     * timestamp falls on that same local day.
     */
    private static final List<Object> buildItemsWithDates(List<FileListItem> source) {
        List<Object> items;

        if (source == null || source.isEmpty()) {
            items = new LinkedList<Object>();
        } else {
            Collections.sort(source, new FileMessageComparator());
            items = new LinkedList<Object>();

            // The separator holds the first file's full timestamp for that day, not midnight, and
            // DateViewHolder formats whatever that value is.
            Date lastDate = new Date(0);
            for (FileListItem item : source) {
                Date date = toDate(item.getMessage());
                if (!isSameDay(lastDate, date)) {
                    items.add(date);
                    lastDate = date;
                }

                items.add(item);
            }
        }
        return items;
    }

    private static final Date toDate(FileMessage message) {
        return new Date(message.getTimestamp());
    }

    /**
     * Compares year, month and day-of-month in the device's default time zone and locale calendar,
     * so the grouping can change if the zone changes while the list is rebuilt; time of day is
     * ignored.
     */
    private static boolean isSameDay(Date left, Date right) {
        Calendar leftCal = Calendar.getInstance();
        leftCal.setTime(left);

        Calendar rightCal = Calendar.getInstance();
        rightCal.setTime(right);

        boolean isSameYear = leftCal.get(Calendar.YEAR) == rightCal.get(Calendar.YEAR);
        boolean isSameMonth = leftCal.get(Calendar.MONTH) == rightCal.get(Calendar.MONTH);
        boolean isSameDay = leftCal.get(Calendar.DAY_OF_MONTH) == rightCal.get(Calendar.DAY_OF_MONTH);

        return isSameYear && isSameMonth && isSameDay;
    }

    /**
     * Base holder shared by both row kinds, so the adapter can bind and recycle without checking
     * which kind it holds; T is the type of entry that this holder's bind receives from items.
     */
    static abstract class ItemViewHolder<T> extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onRecycle(FileManagerAdapter adapter);

        public abstract void bind(T t, int position, FileManagerAdapter adapter);

    }

    /**
     * Shows a day header, filling android.R.id.text1 in the separator layout with the Date from
     * items.
     */
    private static class DateViewHolder<T extends Date> extends ItemViewHolder<T> {

        public static DateViewHolder create(ViewGroup parent) {
            View view = ViewUtils.inflate(parent.getContext(), R.layout.gzb_list_item_date_separator, parent, false);
            return new DateViewHolder(view);
        }

        public DateViewHolder(View itemView) {
            super(itemView);
            this.dateLabel = (TextView) ViewUtils.findView(itemView, android.R.id.text1);
        }

        public TextView dateLabel;


        public void onRecycle(FileManagerAdapter adapter) {
            this.dateLabel.setText(null);
        }

        public void bind(T t, int position, FileManagerAdapter adapter) {
            // Formats the separator Date with the shared DateTimeUtils.dateFormat formatter
            // obtained through get().
            String dateText = String.valueOf(DateTimeUtils.dateFormat.get().format(t));
            this.dateLabel.setText(dateText);
        }


    }

    /**
     * Shows one file message: name, type icon, size, sender, time, progress, a status icon and a
     * selection checkbox whose badge shows the item's position in the selection.
     */
    private static class FileViewHolder<T extends FileListItem> extends ItemViewHolder<T> {

        public static FileViewHolder create(ViewGroup parent) {
            View view = ViewUtils.inflate(parent.getContext(), R.layout.gzb_list_item_filemanager, parent, false);
            return new FileViewHolder(view);
        }


        public TextView fileNameView;
        public TextView fileSizeView;
        public TextView participantView;
        public TextView dateView;
        public NumberProgressBar progressBar;
        public ImageView iconView;
        public ImageView statusIcon;
        public CheckBox selectBox;
        public RelativeLayout balloonLayout;

        public FileViewHolder(View itemView) {
            super(itemView);
            this.progressBar = (NumberProgressBar) itemView.findViewById(R.id.progress_number);
            this.fileNameView = (TextView) itemView.findViewById(R.id.txt_filename);
            this.iconView = (ImageView) itemView.findViewById(R.id.img_file_icon);
            this.statusIcon = (ImageView) itemView.findViewById(R.id.file_status_icon);
            this.fileSizeView = (TextView) itemView.findViewById(R.id.txt_filesize);
            this.participantView = (TextView) itemView.findViewById(R.id.txt_participant_name);
            this.dateView = (TextView) itemView.findViewById(R.id.txt_date);
            this.selectBox = (CheckBox) itemView.findViewById(R.id.check_file_select);
            this.balloonLayout = (RelativeLayout) itemView.findViewById(R.id.rv_balloon);
        }

        @Override
        public void onRecycle(FileManagerAdapter adapter) {
        }

        @Override
        public void bind(T fileListItem, final int position, final FileManagerAdapter adapter) {
            final FileMessage message = fileListItem.getMessage();
            if (message.getDirection().equals(BaseMessage.MessageDirection.RECEIVE)
                    || message.isSync()) {
                bindOutgoing(this, fileListItem, adapter);
            } else {
                bindIncoming(this, fileListItem, adapter);
            }
        }

        /**
         * The ManagerFile key is built from the message id with type FILE, and the listener
         * matches selections against it. Clearing the listener before setChecked stops the state
         * restore on a recycled row from calling onChooseChanged, and it also drops any listener
         * set earlier in the bind.
         */
        private void bindCheckBox(final CheckBox checkBox, final FileMessage message, final FileManagerAdapter adapter) {
            final ManagerFile managerFile = new ManagerFile(message.getId(), ManagerFile.MessageType.FILE);
            Drawable stateDrawable = this.buildCheckDrawable(checkBox, managerFile, adapter);
            checkBox.setButtonDrawable(stateDrawable);
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(adapter.listener.isFileSelected(message.getId()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // After reporting the change, the drawable is rebuilt so the badge shows this
                    // file's new position, and the listener is asked to refresh so other rows
                    // renumber when a selection is added or removed.
                    adapter.listener.onChooseChanged(b, managerFile);
                    Drawable stateDrawable2 = buildCheckDrawable(checkBox, managerFile, adapter);
                    checkBox.setButtonDrawable(stateDrawable2);
                    adapter.listener.notifyDataSetChanged();
                }
            });
        }

        /**
         * Starts with the plain checkbox background. If the file is in the listener's selection
         * list at index i, it instead builds a state list whose checked or pressed image is a
         * green round badge reading i + 1; for example, the third selected file shows "3". A null
         * selection list counts as not selected.
         */
        private Drawable buildCheckDrawable(final CheckBox checkBox, final ManagerFile managerFile, final FileManagerAdapter adapter) {
            Drawable stateDrawable = null;
            stateDrawable = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.gzb_file_checkbox_bg);

            List<ManagerFile> managerFileList = adapter.listener.getAllSelectedManagerFiles();
            int index = managerFileList == null ? -1 : managerFileList.indexOf(managerFile);
            if (index != -1) {
                Drawable selected = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.gzb_icon_checkbox_unselected);
                // The badge is 22dp square, with text two-thirds of that size, so 66px at a
                // density of 3 gives a 44px font.
                int iconSize = DensityUtils.dip2px(checkBox.getContext(), 22.0f);
                Drawable unselected = TextDrawable.builder()
                        .beginConfig()
                        .textColor(Color.WHITE)
                        .width(iconSize)
                        .height(iconSize)
                        .fontSize(iconSize * 2 / 3)
                        .bold()
                        .endConfig()
                        .buildRound(String.valueOf(index + 1), ContextCompat.getColor(checkBox.getContext(), R.color.green_00bb00));
                stateDrawable = createStateDrawable(selected, unselected);
            }

            return stateDrawable;
        }

        /**
         * A StateListDrawable uses the first state set that matches, so the order matters: pressed
         * or checked (while enabled) shows the second argument, other enabled states show the
         * first, and the empty set goes last because it matches every state.
         */
        public static StateListDrawable createStateDrawable(Drawable selection, Drawable normal) {
            StateListDrawable stateDrawable = new StateListDrawable();
            int[] pressedAndEnabled = new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled};
            stateDrawable.addState(pressedAndEnabled, normal);

            int[] checkedAndEnabled = new int[]{android.R.attr.state_checked, android.R.attr.state_enabled};
            stateDrawable.addState(checkedAndEnabled, normal);

            int[] enabled = new int[]{android.R.attr.state_enabled};
            stateDrawable.addState(enabled, selection);

            int[] defaultState = new int[]{};
            stateDrawable.addState(defaultState, selection);
            return stateDrawable;
        }

        private String formatDate(Context context, Date date) {
            // Replaces the literal word "yesterday" in the formatSmart output with the app's
            // localized string resource; other output of formatSmart is left as is.
            return DateTimeUtils.formatSmart(date).replace("yesterday", context.getResources().getString(R.string.yesterday_text));
        }

        private void bindOutgoing(FileViewHolder holder, FileListItem fileListItem, final FileManagerAdapter adapter) {
            // Binding is also the reset for a recycled row, so each branch below sets the status
            // icon, the progress bar, the checkbox enabled flag and the click listener for its own
            // state.
            final Context context = this.itemView.getContext();
            final FileMessage message = fileListItem.getMessage();
            holder.fileNameView.setText(message.getFileName());
            holder.iconView.setImageResource(FileSizeUtils.getFileIconResId(context, message.getFileName(), R.drawable.file));

            // Treats progress as a fraction and truncates it to a whole percent, so a progress of
            // 0.456 shows as 45.
            int percent = (int) (message.getProgress() * 100.0);
            final long fileSize = message.getFileSize();

            holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
            holder.participantView.setText(fileListItem.getParticipantName());
            holder.dateView.setText(formatDate(context, new Date(message.getTimestamp())));
            holder.progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
            holder.progressBar.setProgress(percent);
            holder.iconView.setVisibility(View.VISIBLE);
            // The message is kept as the row's tag so that the FINISH click handler can read it
            // back from the clicked view.
            holder.itemView.setTag(message);

            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    adapter.listener.onChooseChanged(b, new ManagerFile(message.getId(), ManagerFile.MessageType.FILE));
                }
            });
            bindCheckBox(holder.selectBox, message, adapter);

            // When online preview is enabled, transfer status is ignored: every row is selectable
            // and a click always opens the server-side preview.
            boolean isOnlinePreview = SharePreHelper.isOnlinePreviewEnabled(itemView.getContext());
            if (!isOnlinePreview) {
                // Disabled by default; only the INIT, ERROR/CANCEL, NOT_EXIST and FINISH cases
                // enable it again, so a transfer in START or PROGRESS cannot be selected.
                holder.selectBox.setEnabled(false);
                switch (message.getTransferStatus()) {
                    case INIT:
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.selectBox.setEnabled(true);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // In INIT, a click starts receiving the file.
                                GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(message.getId());
                            }
                        });
                        break;

                    case START:
                    case PROGRESS:
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // While a transfer is starting or running, a click cancels it.
                                GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                            }
                        });
                        break;

                    case ERROR:
                    case CANCEL:
                        holder.selectBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_pause);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After an error or a cancel, a click resumes the transfer.
                                GzbIMClient.getInstance().chatMessageModule().resumeFileMessage(message.getId());
                            }
                        });
                        break;

                    case NOT_EXIST:
                        holder.selectBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_del);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // For NOT_EXIST, a click only shows a light-themed dialog
                                // reporting that the file was deleted; no transfer is started.
                                new MaterialDialog.Builder(context)
                                        .theme(Theme.LIGHT)
                                        .title(context.getResources().getString(R.string.tip))
                                        .content(context.getResources().getString(R.string.file_deleted))
                                        .positiveText(R.string.ok)
                                        .show();
                            }
                        });
                        break;

                    case FINISH:
                        holder.selectBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_checkbox_selected);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If the finished file is no longer at its stored path, a click
                                // asks for a re-download; otherwise it opens the file with a
                                // handler chosen by its type.
                                FileMessage fileMessage = (FileMessage) v.getTag();
                                File file = new File(fileMessage.getFilePath());
                                if (!file.exists()) {
                                    GzbIMClient.getInstance().chatMessageModule().reDownloadFileMessage(message.getId());
                                } else {
                                    FileManageUtils.openFileByType(context, file);
                                }
                            }
                        });
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.selectBox.setEnabled(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // String.valueOf turns a null id, file id or name into the text "null"
                        // instead of throwing, so the preview request is still made.
                        OnlinePreviewUtils.showFileOnlinePreview(itemView.getContext(), String.valueOf(message.getId()),
                                String.valueOf(message.getFileId()), String.valueOf(message.getFileName()));
                    }
                });
            }
        }

        /**
         * Same layout as bindOutgoing, but failures are resent rather than resumed, and INIT or
         * START rows do nothing on click.
         */
        private void bindIncoming(FileViewHolder holder, FileListItem fileListItem, final FileManagerAdapter adapter) {
            final Context context = this.itemView.getContext();
            final FileMessage message = fileListItem.getMessage();
            holder.fileNameView.setText(message.getFileName());
            holder.iconView.setImageResource(FileSizeUtils.getFileIconResId(context, message.getFileName(), R.drawable.file));

            final int percent = (int) (message.getProgress() * 100.0);
            holder.progressBar.setProgress(percent);
            holder.progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);

            long fileSize = message.getFileSize();

            holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
            holder.participantView.setText(fileListItem.getParticipantName());
            holder.dateView.setText(formatDate(context, new Date(message.getTimestamp())));

            holder.itemView.setTag(message);

            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    adapter.listener.onChooseChanged(b, new ManagerFile(message.getId(), ManagerFile.MessageType.FILE));
                }
            });
            bindCheckBox(holder.selectBox, message, adapter);

            // Here online preview needs two general config flags, "onlinePreview.enable" and
            // "custom.mobile.onlinePreview", and both default to false when they are not set.
            boolean b = SharePreHelper.getGeneralConfig(itemView.getContext(), "onlinePreview.enable", false);
            boolean isSupport = SharePreHelper.getGeneralConfig(itemView.getContext(), "custom.mobile.onlinePreview", false);
            boolean isOnlinePreview = b && isSupport;

            if (!isOnlinePreview) {
                holder.selectBox.setEnabled(false);
                switch (message.getTransferStatus()) {
                    case INIT:
                    case START:
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                        // An empty listener is still set so that a recycled row cannot keep the
                        // click action of the message it showed before.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });
                        break;

                    case PROGRESS:
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.VISIBLE);
                        holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                            }
                        });
                        break;

                    case ERROR:
                    case CANCEL:
                        holder.selectBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_pause);
                        holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileMessage fileMessage = (FileMessage) v.getTag();
                                // A click resends the message read from the row tag, passing null
                                // as the second argument.
                                GzbIMClient.getInstance().chatMessageModule().reSendMessage(fileMessage.getId(), null);
                            }
                        });
                        break;

                    case NOT_EXIST:
                        holder.selectBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_del);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new MaterialDialog.Builder(context)
                                        .theme(Theme.LIGHT)
                                        .title(context.getResources().getString(R.string.tip))
                                        .content(context.getResources().getString(R.string.file_deleted))
                                        .positiveText(R.string.ok)
                                        .show();
                            }
                        });
                        break;

                    case FINISH:
                        holder.selectBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_checkbox_selected);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                FileMessage fileMessage = (FileMessage) v.getTag();
                                File file = new File(fileMessage.getFilePath());
                                if (!file.exists()) {
                                    // When the finished file is missing on disk, synced messages
                                    // are received again and other messages are re-downloaded; an
                                    // existing file opens by type.
                                    if(fileMessage.isSync()) {
                                        //文件已经被删除,重新接收下载
                                        GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(message.getId());
                                    } else {
                                        //文件已经被删除,重新下载
                                        GzbIMClient.getInstance().chatMessageModule().reDownloadFileMessage(message.getId());
                                    }
                                } else {
                                    FileManageUtils.openFileByType(context, file);
                                }
                            }
                        });
                        break;
                }
            } else {
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                holder.selectBox.setEnabled(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the server for a preview URL for this file on behalf of the current
                        // user; the result comes back through the IResult callback below.
                        GzbIMClient.getInstance().simpleServiceModule().showFileMsgOnlinePreview(
                                String.valueOf(message.getId()),
                                String.valueOf(message.getFileId()),
                                String.valueOf(message.getFileName()),
                                GzbIMClient.getInstance().getCurrentUserId(), new IResult() {

                                    @Override
                                    public void onError(Object o) {
                                        // The error object is cast to GzbErrorCode without a type
                                        // check.
                                        showError((GzbErrorCode) o);
                                    }

                                    @Override
                                    public void onSuccess(Object url) {
                                        // A successful result is cast to String and opened in
                                        // AppWebViewActivity; an empty or null URL opens nothing.
                                        openPreview((String) url);
                                    }

                                    private void openPreview(String url) {
                                        if (!TextUtils.isEmpty(url)) {
                                            Bundle bundle = new Bundle();
                                            // The bundle asks the web view to show its toolbar, to
                                            // offer no share action and to run as a web app.
                                            bundle.putString("web_url", url);
                                            bundle.putBoolean("with_share", false);
                                            bundle.putBoolean("is_web_app", true);
                                            bundle.putBoolean("is_hide_toolbar", false);
                                            itemView.getContext().startActivity(IntentUtils.openWebView(itemView.getContext(), AppWebViewActivity.class, bundle));
                                        }

                                    }

                                    private void showError(GzbErrorCode o) {
                                        // The user sees a short toast, and the error code is
                                        // logged under the FileManagerListAdapter tag.
                                        ToastUtils.showToastText(itemView.getContext(), "在线预览失败!", Toast.LENGTH_SHORT);
                                        Logger.e("FileManagerListAdapter", "GzbErrorCode = " + o);
                                    }
                                });
                    }
                });
            }

        }

        @Override
        public String toString() {
            // Debug text built from the views' current contents, including whether the checkbox is
            // checked, rather than from the bound message.
            return "FileMsgViewHolder{" +
                    ", fileCheckBox=" + this.selectBox.isChecked() +
                    ", file_name=" + this.fileNameView.getText() +
                    ", transfer_size=" + this.fileSizeView.getText() +
                    ", transfer_name=" + this.participantView.getText() +
                    ", transfer_date=" + this.dateView.getText() +
                    ", custom_progress=" + this.progressBar +
                    '}';
        }

    }
}
