/*
 * Shows sent and received file messages in a RecyclerView, grouped under date headers, with a
 * numbered checkbox on each file row. setFiles or prependFiles sorts the files by message
 * timestamp, and buildItems turns them into displayItems, a mixed list of FileListItem rows and
 * Date headers. getItemViewType maps each entry to 11 or 22, createItemViewHolder picks
 * FileViewHolder or DateViewHolder, and bind draws that entry. Selection is kept twice: in this
 * adapter's selectedFiles and in the static MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs,
 * whose order supplies the number drawn on each checked box. setFiles must run before
 * prependFiles, because allFiles stays null until then.
 */
package com.renlelia.gzb.adapter.myfile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.preference.SharePreHelper;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.DensityUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.ui.activity.MySwipeRefreshFileActivity;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.utils.OnlinePreviewUtils;
import com.renlelia.gzb.view.NumberProgressBar;
import com.renlelia.gzb.view.TextDrawable;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 文件管理器的列表适配器
 */
public class MySendRecvFileListAdapter extends RecyclerView.Adapter {

    /**
     * Receives every checkbox change made in setupCheckBox, after selectedFiles has been updated.
     */
    private MySendRecvFileListAdapter.IOnFileListChanged listener;

    /**
     * 所有文件
     */
    private List<FileListItem> allFiles;

    /**
     * 选中文件列表
     */
    private List<FileListItem> selectedFiles;

    /**
     * Holds FileListItem rows and Date headers in display order; positions passed by RecyclerView
     * index into this list, not into allFiles.
     */
    private List<Object> displayItems;

    /**
     * 文件选中标记状态改变的监听，可以在其中处理UI变化
     */
    public interface IOnFileListChanged{
        /**
         * Both callbacks receive the adapter's live selectedFiles list, already updated to include
         * or exclude the item.
         */
        void onFileSelected(FileListItem fileListItem, List<FileListItem> selectedItems);

        void onFileUnSelected(FileListItem fileListItem, List<FileListItem> selectedItems);
    }

    /**
     * The cast holds because createItemViewHolder only produces FileViewHolder or DateViewHolder,
     * both subclasses of BaseViewHolder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MySendRecvFileListAdapter.BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleViewHolder((MySendRecvFileListAdapter.BaseViewHolder) holder);
    }

    /**
     * allFiles is left null here; getFileCount copes with that, but prependFiles and
     * pruneSelection need setFiles to have run first.
     */
    public MySendRecvFileListAdapter(IOnFileListChanged listener) {
        this.listener = listener;
        this.selectedFiles = new LinkedList<FileListItem>();
        displayItems = new LinkedList<>();
    }

    /**
     * contains relies on FileListItem.equals, so a different wrapper around an equal message
     * counts as selected.
     */
    private boolean isSelected(FileListItem fileListItem) {
        return selectedFiles.contains(fileListItem);
    }

    /**
     * Only FileListItem and Date entries are ever put into displayItems by buildItems, so in
     * practice only 11 and 22 are returned.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = super.getItemViewType(position);
        final Object item = displayItems.get(position);
        if (item instanceof FileListItem) {
            viewType = 11;
        } else if (item instanceof Date) {
            viewType = 22;
        }
        return viewType;
    }

    /**
     * The view type chosen by getItemViewType decides the holder, so a file row always gets a
     * FileViewHolder and a header always gets a DateViewHolder.
     */
    public MySendRecvFileListAdapter.BaseViewHolder<?> createItemViewHolder(ViewGroup parent, int viewType) {
        MySendRecvFileListAdapter.BaseViewHolder<?> vh = null;
        switch (viewType) {
            case 11:
                vh = MySendRecvFileListAdapter.FileViewHolder.create(parent);
                break;
            case 22:
                vh = MySendRecvFileListAdapter.DateViewHolder.create(parent);
                break;
        }

        return vh;
    }

    /**
     * The entry is passed untyped; the holder's generic type matches it only because view types
     * pair FileListItem with FileViewHolder and Date with DateViewHolder.
     */
    public void bindItem(MySendRecvFileListAdapter.BaseViewHolder holder, int position) {
        holder.bind(displayItems.get(position), position, this);
    }

    /**
     * Unbinding drops the row's checkbox listener, so the setChecked call in the next bind cannot
     * fire the previous item's listener and change its selection.
     */
    public void recycleViewHolder(MySendRecvFileListAdapter.BaseViewHolder holder) {
        super.onViewRecycled(holder);
        holder.unbind(this);
    }

    @Override
    public int getItemCount() {
        return displayItems != null ? displayItems.size() : 0;
    }

    /**
     * Counts files only, while getItemCount also counts headers: three files spread over two days
     * give 3 here and 5 there.
     */
    public int getFileCount() {
        return allFiles != null ? allFiles.size() : 0;
    }

    /**
     * Returns the live list, so changes a caller makes here change the adapter's selection
     * directly.
     */
    public List<FileListItem> getSelectedFiles() {
        return selectedFiles;
    }

    /**
     * When a different list object is passed, the previous allFiles list is cleared after the
     * swap, which empties any list the caller still holds from an earlier call.
     */
    public void setFiles(List<FileListItem> list) {
        List<FileListItem> old = swapFiles(list);

        if (old != null) {
            old.clear();
        }

        displayItems = buildItems(list);
        pruneSelection();
    }

    /**
     * Passing the list already held returns null so setFiles does not clear the data it is about
     * to show; a null input becomes an empty list. The new list is sorted in place, so the
     * caller's list is reordered.
     */
    private List<FileListItem> swapFiles(List<FileListItem> list) {
        if (list == null) {
            list = new LinkedList<FileListItem>();
        }

        List<FileListItem> orig = allFiles;
        if (list == orig) {
            notifyDataSetChanged();
            return null;
        }
        allFiles = list;
        Collections.sort(list, new MySendRecvFileListAdapter.FileTimeComparator());
        notifyDataSetChanged();

        return orig;
    }

    /**
     * New files are added at the front and then the whole list is re-sorted by timestamp, so where
     * they end up depends on their timestamps, not on the order they were prepended in.
     */
    public void prependFiles(List<FileListItem> prependList) {
        if (prependList == null || prependList.isEmpty()) {
            return;
        }
        allFiles.addAll(0, prependList);
        Collections.sort(allFiles, new MySendRecvFileListAdapter.FileTimeComparator());
        notifyDataSetChanged();

        displayItems = buildItems(allFiles);
        pruneSelection();
    }

    /**
     * 从全局选中列表和本适配器的选中列表中移除指定文件
     */
    public void removeFiles(List<FileListItem> removeList) {
        if (removeList == null || removeList.isEmpty()) {
            return;
        }

        // The global selection list is only trimmed when the activity has created it.
        if (MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs != null) {
            Iterator<FileListItem> checkedIt = MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs.iterator();
            while (checkedIt.hasNext()) {
                FileListItem removeItem = checkedIt.next();
                if (removeList.contains(removeItem)) {
                    checkedIt.remove();
                }
            }
        }

        Iterator<FileListItem> checkedIt = selectedFiles.iterator();
        while (checkedIt.hasNext()) {
            FileListItem removeItem = checkedIt.next();
            if (removeList.contains(removeItem)) {
                checkedIt.remove();
            }
        }

        // Only the two selection lists change here; allFiles and displayItems keep the removed
        // items, and the rows are rebound against the trimmed selection.
        notifyDataSetChanged();
    }

    /**
     * Keeps only selected items that still appear in allFiles, comparing through
     * FileListItem.equals; an empty file list clears the whole selection.
     */
    private void pruneSelection() {
        if (allFiles.isEmpty()) {
            selectedFiles.clear();
        } else {
            Iterator<FileListItem> selectedIt = selectedFiles.iterator();
            while (selectedIt.hasNext()) {
                FileListItem item = selectedIt.next();
                if (!allFiles.contains(item)) {
                    selectedIt.remove();
                }
            }
        }
    }

    /**
     * Sorts the input in place by timestamp and walks it once, inserting a Date before each item
     * whose calendar day differs from the previous header's. Items at 10:00 and 15:00 on one day
     * and 09:00 the next give [Date 10:00, item, item, Date 09:00, item]. Each header carries the
     * first item's timestamp for that day, not midnight.
     */
    private static final List<Object> buildItems(List<FileListItem> input) {
        final List<Object> items;
        if (input != null && !input.isEmpty()) {
            Collections.sort(input, new MySendRecvFileListAdapter.FileTimeComparator());

            items = new LinkedList<>();

            // The epoch serves as the starting point, so the first item gets a header unless it
            // falls on the same local calendar day as the epoch.
            Date last = new Date(0);
            for (FileListItem item : input) {
                final Date date = getItemDate(item);
                if (!isSameDay(last, date)) {
                    items.add(date);
                    last = date;
                }
                items.add(item);
            }
        } else {
            items = new LinkedList<>();
        }

        return items;
    }

    /**
     * Orders files by message timestamp, oldest first; it is a raw Comparator, so every element it
     * sees must be a FileListItem with a non-null message.
     */
    private static class FileTimeComparator<T extends FileListItem> implements Comparator{

        public int compareTimestamps(T a, T b) {
            // Long.compareTo is used instead of subtracting the timestamps, which could overflow
            // an int result.
            return Long.valueOf(a.getMessage().getTimestamp()).compareTo(Long.valueOf(b.getMessage().getTimestamp()));
        }

        @Override
        public int compare(Object o, Object t1) {
            return compareTimestamps((T)o, (T)(t1));
        }
    }

    /**
     * Draws one file row; bind routes received or synced messages to bindReceived and all others
     * to bindSent, and both set the row's text, icon, progress, checkbox and click action.
     */
    private static class FileViewHolder<T extends FileListItem> extends MySendRecvFileListAdapter.BaseViewHolder<T> {
        public TextView debugInfoView;
        public NumberProgressBar progressBar;
        public TextView fileNameView;
        public ImageView iconView;
        public ImageView statusIcon;
        public TextView fileSizeView;
        public TextView participantView;
        public TextView dateView;
        public CheckBox checkBox;
        public RelativeLayout balloon;

        private FileViewHolder(View itemView) {
            super(itemView);
            progressBar = (NumberProgressBar) itemView.findViewById(R.id.progress_number);
            fileNameView = (TextView) itemView.findViewById(R.id.txt_filename);
            iconView = (ImageView) itemView.findViewById(R.id.img_file_icon);
            statusIcon = (ImageView) itemView.findViewById(R.id.file_status_icon);
            fileSizeView = (TextView) itemView.findViewById(R.id.txt_filesize);
            participantView = (TextView) itemView.findViewById(R.id.txt_participant_name);
            dateView = (TextView) itemView.findViewById(R.id.txt_date);
            checkBox = (CheckBox) itemView.findViewById(R.id.check_file_select);
            balloon = (RelativeLayout) itemView.findViewById(R.id.rv_balloon);
            debugInfoView = (TextView) itemView.findViewById(R.id.txt_debug_info);
        }

        public static MySendRecvFileListAdapter.FileViewHolder create(ViewGroup parent) {
            View itemView = ViewUtils.inflate(parent.getContext(), R.layout.gzb_list_item_filemanager, parent, false);
            return new MySendRecvFileListAdapter.FileViewHolder<>(itemView);
        }

        /**
         * Called from recycleViewHolder; clearing the listener is what keeps setupCheckBox's
         * setChecked from reaching the previous item's listener.
         */
        @Override
        public void unbind(MySendRecvFileListAdapter adapter) {
            if (checkBox != null) {
                checkBox.setOnCheckedChangeListener(null);
            }
        }

        @Override
        public void bind(T currentItem, int position, MySendRecvFileListAdapter adapter) {
            // The adapter position is written into a hidden view, so it only becomes visible if
            // that visibility is changed.
            debugInfoView.setText(String.valueOf(position));
            debugInfoView.setVisibility(View.GONE);
            // 如果是接收消息或同步消息，就按照接收消息设置UI, 否则按照发送消息设置UI
            if (currentItem.getMessage().getDirection().equals(BaseMessage.MessageDirection.RECEIVE) || currentItem.getMessage().isSync()) {
                bindReceived(this, currentItem, adapter);
            } else {
                bindSent(this, currentItem, adapter);
            }
        }

        /**
         * 设置checkbox的listener和checkbox的drawable
         */
        private void setupCheckBox(final CheckBox checkBox, final FileListItem currentItem, final MySendRecvFileListAdapter adapter) {
            checkBox.setButtonDrawable(getCheckDrawable(checkBox, currentItem));
            // The checked state is set before the new listener is attached, so restoring it on
            // bind does not count as a user selection.
            checkBox.setChecked(adapter.isSelected(currentItem));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        adapter.selectedFiles.add(currentItem);
                        adapter.listener.onFileSelected(currentItem, adapter.selectedFiles);
                        // The global list takes at most 8 entries: once it holds 8, a newly
                        // checked item is still added to selectedFiles but gets no global index,
                        // so getCheckDrawable shows it without a number.
                        if (MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs != null && MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs.size() < 8) {
                            MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs.add(currentItem);
                        }
                    } else {
                        adapter.selectedFiles.remove(currentItem);
                        adapter.listener.onFileUnSelected(currentItem, adapter.selectedFiles);
                        if (MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs != null) {
                            MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs.remove(currentItem);
                        }
                    }
                    // The drawable is rebuilt after each change, because the number it shows comes
                    // from the item's position in the global list.
                    checkBox.setButtonDrawable(getCheckDrawable(checkBox, currentItem));
                }
            });
        }

        /**
         * Items in the global list get a state drawable whose checked face is a green circle
         * showing their 1-based position, e.g. index 2 shows 3; other items get the plain checkbox
         * background.
         */
        private Drawable getCheckDrawable(CheckBox checkBox, FileListItem item){
            Drawable drawable = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.gzb_file_checkbox_bg);
            int index = -1;
            if (MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs != null) {
                index = MySwipeRefreshFileActivity.sGlobalSelectedFileMsgs.indexOf(item);
            }
            if (index != -1) {
                Drawable srcDrawable = ContextCompat.getDrawable(checkBox.getContext(), R.drawable.gzb_icon_checkbox_unselected);
                // The badge is 22dp square with bold text at two thirds of that size; at a density
                // of 2 that is 44 px with a 29 px font, because integer division truncates.
                int width = DensityUtils.dpToPx(checkBox.getContext(), 22f);
                TextDrawable.IShapeBuilder shapeBuilder = TextDrawable.builder().beginConfig()
                        .textColor(Color.WHITE).width(width).height(width).fontSize(width*2/3).bold().endConfig();
                drawable = createStateDrawable(srcDrawable, shapeBuilder.buildRound(String.valueOf(index + 1), ContextCompat.getColor(checkBox.getContext(), R.color.green_00bb00)));
            }

            return drawable;
        }

        /**
         * Builds a checkbox background that shows checkedDrawable while pressed or checked and
         * normalDrawable otherwise, both only when enabled.
         */
        public static StateListDrawable createStateDrawable(Drawable normalDrawable,  Drawable checkedDrawable){
            StateListDrawable stateListDrawable = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so the pressed and checked
            // entries must come before the plain enabled one.
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_enabled}, checkedDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, checkedDrawable);
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, normalDrawable);
            // The empty state set matches anything, so a disabled box shows normalDrawable even
            // when it is checked.
            stateListDrawable.addState(new int[]{}, normalDrawable);

            return stateListDrawable;
        }

        /**
         * 完善 接收文件消息UI
         */
        private void bindReceived(final MySendRecvFileListAdapter.FileViewHolder holder, final FileListItem currentItem, final MySendRecvFileListAdapter adapter) {
            final Context context = itemView.getContext();

            holder.fileNameView.setText(currentItem.getMessage().getFileName());
            holder.iconView.setImageResource(FileSizeUtils.getFileIconRes(context, currentItem.getMessage().getFileName(), R.drawable.file));

            // The message progress is scaled by 100 and truncated, so 0.456 becomes 45.
            final int progress = (int) (currentItem.getMessage().getProgress() * 100.0);
            long fileSize = currentItem.getMessage().getFileSize();
            holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
            holder.participantView.setText(currentItem.getParticipantName());
            holder.dateView.setText(formatDate(context, new Date(currentItem.getMessage().getTimestamp())));
            holder.progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
            holder.progressBar.setProgress(progress);
            holder.iconView.setVisibility(View.VISIBLE);
            // The click handlers read the item back from this tag rather than from the bound
            // parameter.
            holder.itemView.setTag(currentItem);

            setupCheckBox(holder.checkBox, currentItem, adapter);

            // When online preview is off, the checkbox is disabled by default and turned back on
            // only for the statuses listed below. START and PROGRESS leave it disabled.
            if (!SharePreHelper.isOnlinePreviewEnabled(itemView.getContext())) {
                holder.checkBox.setEnabled(false);
                // START means the download has begun, so it shows as PROGRESS.
                switch (currentItem.getMessage().getTransferStatus()) {
                    case INIT:
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.checkBox.setEnabled(true);
                        // Every status case installs its own click listener, replacing the one a
                        // recycled row carried for a different item; for INIT a tap starts
                        // receiving the file.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(currentItem.getMessage().getId());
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
                                // While the file is downloading, a tap cancels the transfer.
                                GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(currentItem.getMessage().getId());
                            }
                        });
                        break;
                    case ERROR:
                    case CANCEL:
                        holder.checkBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_pause);
                        holder.progressBar.setVisibility(View.GONE);
                        // After an error or cancel, the pause icon is shown and a tap resumes the
                        // transfer.
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                GzbIMClient.getInstance().chatMessageModule().resumeFileMessage(currentItem.getMessage().getId());
                            }
                        });
                        break;
                    case NOT_EXIST:
                        holder.checkBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_del);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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
                        holder.checkBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_checkbox_selected);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the local file when it still exists at the message's file
                                // path; if it has been removed from disk, a tap asks the client to
                                // download it again.
                                if (v.getTag() instanceof FileListItem) {
                                    final FileMessage fileMessage = ((FileListItem) v.getTag()).getMessage();
                                    File file = new File(fileMessage.getFilePath());
                                    if (!file.exists()) {
                                        GzbIMClient.getInstance().chatMessageModule().reDownloadFileMessage(currentItem.getMessage().getId());
                                    } else {
                                        FileManageUtils.openFileByType(context, file);
                                    }
                                }
                            }
                        });

                        holder.statusIcon.setVisibility(View.VISIBLE);
                        break;
                }
            } else {
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.checkBox.setEnabled(true);
                // With online preview on, the transfer status is ignored: the checkbox is always
                // enabled and a tap opens the preview using the message id, file id and file name
                // as strings.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnlinePreviewUtils.showFileOnlinePreview(holder.itemView.getContext(), String.valueOf(currentItem.getMessage().getId()), String.valueOf(currentItem.getMessage().getFileId()), String.valueOf(currentItem.getMessage().getFileName()));
                    }
                });
            }
        }

        /**
         * Mirrors bindReceived for outgoing files, with different click actions: INIT and START do
         * nothing on tap, PROGRESS cancels, ERROR and CANCEL resend, and FINISH opens or fetches
         * the file.
         */
        private void bindSent(final MySendRecvFileListAdapter.FileViewHolder holder, final FileListItem currentItem, final MySendRecvFileListAdapter adapter) {
            final Context context = itemView.getContext();

            holder.fileNameView.setText(currentItem.getMessage().getFileName());
            holder.iconView.setImageResource(FileSizeUtils.getFileIconRes(context, currentItem.getMessage().getFileName(), R.drawable.file));

            final int progress = (int) (currentItem.getMessage().getProgress() * 100.0);

            holder.progressBar.setProgress(progress);
            holder.progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
            long fileSize = currentItem.getMessage().getFileSize();
            holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
            holder.participantView.setText(currentItem.getParticipantName());
            holder.dateView.setText(formatDate(context, new Date(currentItem.getMessage().getTimestamp())));

            holder.itemView.setTag(currentItem);

            setupCheckBox(holder.checkBox, currentItem, adapter);

            if (!SharePreHelper.isOnlinePreviewEnabled(itemView.getContext())) {
                holder.checkBox.setEnabled(false);
                switch (currentItem.getMessage().getTransferStatus()) {
                    case INIT:
                    case START:
                        holder.statusIcon.setVisibility(View.GONE);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                        // An empty listener is installed so a tap on a recycled row does nothing
                        // instead of running the previous item's action.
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
                                GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(currentItem.getMessage().getId());
                            }
                        });
                        break;
                    case ERROR:
                    case CANCEL:
                        holder.checkBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_pause);
                        holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getTag() instanceof FileListItem) {
                                    FileMessage fileMessage = ((FileListItem) v.getTag()).getMessage();
                                    // Resends the message by id, passing null as the second
                                    // argument.
                                    GzbIMClient.getInstance().chatMessageModule().reSendMessage(fileMessage.getId(), null);
                                }
                            }
                        });
                        break;
                    case NOT_EXIST:
                        holder.checkBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_del);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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
                        holder.checkBox.setEnabled(true);
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setImageResource(R.drawable.gzb_icon_checkbox_selected);
                        holder.progressBar.setVisibility(View.GONE);
                        holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                        holder.itemView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getTag() instanceof FileListItem) {
                                    final FileMessage fileMessage = ((FileListItem) v.getTag()).getMessage();
                                    File file = new File(fileMessage.getFilePath());
                                    if (!file.exists()) {
                                        if (fileMessage.isSync()) {
                                            GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(currentItem.getMessage().getId());
                                        } else {
                                            GzbIMClient.getInstance().chatMessageModule().reDownloadFileMessage(currentItem.getMessage().getId());
                                        }
                                    } else {
                                        FileManageUtils.openFileByType(context, file);
                                    }
                                }
                            }
                        });
                        break;
                }
            } else {
                holder.statusIcon.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.GONE);
                holder.fileSizeView.setText(FileSizeUtils.formatFileSize(fileSize));
                holder.checkBox.setEnabled(true);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OnlinePreviewUtils.showFileOnlinePreview(holder.itemView.getContext(), String.valueOf(currentItem.getMessage().getId()), String.valueOf(currentItem.getMessage().getFileId()), String.valueOf(currentItem.getMessage().getFileName()));
                    }
                });
            }
        }

        /**
         * Formats the date with DateTimeUtils.formatSmart and replaces the word yesterday in its
         * output with the localized string resource.
         */
        private String formatDate(Context context, Date date) {
            return DateTimeUtils.formatSmart(date).replace("yesterday", context.getResources().getString(R.string.yesterday_text));
        }

        /**
         * Produces a one-line summary of the row's current view contents, including the checkbox
         * state and progress bar, for logging.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("FileMsgViewHolder{");
            builder.append(", fileCheckBox=").append(checkBox.isChecked());
            builder.append(", file_name=").append(fileNameView.getText());
            builder.append(", transfer_size=").append(fileSizeView.getText());
            builder.append(", transfer_name=").append(participantView.getText());
            builder.append(", transfer_date=").append(dateView.getText());
            builder.append(", custom_progress=").append(progressBar);
            builder.append("}");

            return builder.toString();
        }
    }

    /**
     * Draws one date header using the Date entry that buildItems placed before each day's files.
     */
    private static class DateViewHolder<T extends Date> extends MySendRecvFileListAdapter.BaseViewHolder<T> {
        public TextView dateText;
        public TextView indexText;

        private DateViewHolder(View itemView) {
            super(itemView);
            dateText = (TextView) ViewUtils.findView(itemView, android.R.id.text1);
            indexText = (TextView) ViewUtils.findView(itemView, R.id.txt_debug_info);

        }

        public static MySendRecvFileListAdapter.DateViewHolder create(ViewGroup parent) {
            View itemView = ViewUtils.inflate(parent.getContext(), R.layout.gzb_list_item_date_separator, parent, false);
            return new MySendRecvFileListAdapter.DateViewHolder<>(itemView);
        }

        @Override
        public void unbind(MySendRecvFileListAdapter adapter) {
            // Clears the header text so a recycled header row shows no stale date before it is
            // bound again.
            dateText.setText(null);
        }

        @Override
        public void bind(T currentItem, int position, MySendRecvFileListAdapter adapter) {
            // The Date is formatted with the shared DateTimeUtils.dateFormat, so every header
            // follows one format whatever the time of day stored in it.
            dateText.setText(String.valueOf(DateTimeUtils.dateFormat.get().format(currentItem)));
            indexText.setText(String.valueOf(position));
            indexText.setVisibility(View.GONE);
        }
    }

    /**
     * Message timestamps are used as milliseconds since the epoch, as the Date constructor
     * expects.
     */
    private static final Date getItemDate(final FileListItem item) {
        return new Date(item.getMessage().getTimestamp());
    }

    /**
     * Compares year, month and day of month in the default time zone: 23:59 and 00:01 the next day
     * differ, so buildItems starts a new header between them.
     */
    private static boolean isSameDay(Date date1, Date date2) {
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        boolean sameYear = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR);
        boolean sameMonth = cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
        boolean sameDay = cal1.get(Calendar.DATE) == cal2.get(Calendar.DATE);
        return sameYear && sameMonth && sameDay;
    }

    /**
     * Common base that lets the adapter bind and unbind every row through one type; T is the entry
     * type the subclass expects from displayItems.
     */
    public abstract static class BaseViewHolder<T> extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void unbind(MySendRecvFileListAdapter adapter);

        public abstract void bind(T item, int position, MySendRecvFileListAdapter adapter);
    }
}
