/*
 * Keeps a list of file messages and shows it in a RecyclerView, newest first, with a date header
 * row before each new calendar day. Every add, update, replace or remove changes the messages
 * list, then rebuilds the flat items list from it and refreshes the whole view. The items list
 * mixes Date headers and FileMessage rows, and getItemViewType maps each kind to its own holder. A
 * file row picks a received or sent layout, then sets its status icon, progress bar, checkbox and
 * click action from the message's transfer status. Checkbox changes and saved selection go through
 * the listener given at construction, while clicks start, cancel, resume, resend or open transfers
 * through the IM client.
 */
package com.renlelia.gzb.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.utils.DateTimeUtils;
import com.syvitec.utils.FileSizeUtils;
import com.syvitec.utils.ViewUtils;
import com.renlelia.gzb.R;
import com.renlelia.gzb.listener.IFileManagerListener;
import com.renlelia.gzb.utils.FileManageUtils;
import com.renlelia.gzb.view.NumberProgressBar;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * RecyclerView.Adapter is used raw, so each callback casts its holder to BaseViewHolder.
 */
public class FileMessageAdapter extends RecyclerView.Adapter {
    /**
     * Holds the selection state: bindCheckBox reads it and reports each checkbox change to it.
     */
    private final IFileManagerListener listener;
    /**
     * Flat display list that buildDisplayItems derives from messages, with Date headers between
     * FileMessage rows. RecyclerView positions index this list, not messages, so it has to be
     * rebuilt after every change to messages.
     */
    private List<Object> items;
    /**
     * buildDisplayItems sorts this list in place, so after any change its order is newest first.
     */
    private List<FileMessage> messages;

    public FileMessageAdapter(IFileManagerListener listener) {
        this.listener = listener;
        this.items = new LinkedList<>();
        this.messages = new LinkedList<>();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((BaseViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Sends recycling to releaseViewHolder so each holder type can reset its own views.
        releaseViewHolder((BaseViewHolder) holder);
    }

    public void addMessage(FileMessage message) {
        if (message != null) {
            // The append position does not affect what is shown, because buildDisplayItems
            // re-sorts by timestamp. A full notifyDataSetChanged is used because a new message can
            // add a date header and shift every later position.
            int insertIndex = messages.size();
            messages.add(insertIndex, message);
            items = buildDisplayItems(messages);
            notifyDataSetChanged();
        }
    }

    /**
     * Null or empty input is ignored, so nothing is rebuilt or refreshed.
     */
    public void addMessages(List<FileMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            int insertIndex = this.messages.size();
            this.messages.addAll(insertIndex, messages);
            this.items = buildDisplayItems(this.messages);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns the position in messages, not in items. It is found with List.indexOf, so it depends
     * on FileMessage's equals, and it is -1 when the message is absent.
     */
    public int indexOfMessage(FileMessage message) {
        return messages != null ? messages.indexOf(message) : -1;
    }

    /**
     * Only replaces a message that is already present; an unknown message is dropped, not added.
     */
    public void updateMessage(FileMessage message) {
        if (message != null) {
            int index = indexOfMessage(message);
            if (index != -1) {
                messages.set(index, message);
                items = buildDisplayItems(messages);
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts a copy of the given list in place of the adapter's list, then empties the adapter's
     * previous internal list. If the adapter's own list is passed in, nothing is replaced or
     * cleared; null replaces the contents with an empty list.
     */
    public void clearMessages(List<FileMessage> messages) {
        List<FileMessage> old = replaceMessages(messages);
        if (old != null) {
            old.clear();
        }
    }

    /**
     * Copies the caller's list, so later edits to it do not reach the adapter. Returns the
     * previous list, or null when the same list was passed and no refresh happened.
     */
    private List<FileMessage> replaceMessages(List<FileMessage> messages) {
        if (messages == null) {
            messages = new LinkedList<>();
        }
        List<FileMessage> old = (messages == this.messages) ? null : this.messages;
        if (messages != this.messages) {
            this.messages = new LinkedList<>(messages);
            this.items = buildDisplayItems(this.messages);
            notifyDataSetChanged();
        }
        return old;
    }

    /**
     * Builds a probe FileMessage that carries only the id and looks it up through indexOfMessage,
     * so the match depends on FileMessage's equals. A null or empty id is ignored.
     */
    public void removeMessageById(String id) {
        if (!TextUtils.isEmpty(id)) {
            FileMessage message = new FileMessage();
            message.setId(id);
            int index = indexOfMessage(message);
            if (index != -1) {
                messages.remove(index);
                items = buildDisplayItems(messages);
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Starts from the base type, 0, as the fallback for items that are neither FileMessage nor
        // Date; only 11 and 22 are handled in createItemViewHolder.
        int viewType = super.getItemViewType(position);
        Object item = items.get(position);

        if (item instanceof FileMessage) {
            viewType = FileViewHolder.ITEM_VIEW_TYPE;
        } else if (item instanceof Date) {
            viewType = DateViewHolder.ITEM_VIEW_TYPE;
        }

        return viewType;
    }

    /**
     * Maps the two view types from getItemViewType to their holder factories.
     */
    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            case FileViewHolder.ITEM_VIEW_TYPE:
                holder = FileViewHolder.create(parent);
                break;
            case DateViewHolder.ITEM_VIEW_TYPE:
                holder = DateViewHolder.create(parent);
                break;
        }

        return holder;
    }

    /**
     * Calls the base hook before the holder's own reset: FileViewHolder resets nothing, and
     * DateViewHolder clears its text.
     */
    public void releaseViewHolder(BaseViewHolder holder) {
        super.onViewRecycled(holder);
        holder.recycle(this);
    }

    /**
     * Passes the adapter along so holders can reach the listener.
     */
    public void bindItemViewHolder(BaseViewHolder holder, int position) {
        holder.bind(items.get(position), position, this);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns the live internal list, not a copy, in its sorted order. Direct edits to it neither
     * rebuild items nor refresh the view.
     */
    public List<FileMessage> getMessages() {
        return messages;
    }

    /**
     * Sorts messages in place newest first, then walks them and adds a Date header whenever a
     * message falls on a different local calendar day from the last header. Example: messages at
     * day B 10:00, day A 18:00 and day A 09:00 give [header B 10:00, msg, header A 18:00, msg,
     * msg]. Each header holds the timestamp of the newest message of its day, not midnight. Null
     * or empty input gives an empty list.
     */
    private static final List<Object> buildDisplayItems(List<FileMessage> messages) {
        List<Object> items;
        if (messages != null && !messages.isEmpty()) {
            Collections.sort(messages, new TimestampComparator());
            items = new LinkedList<>();
            // Seeding with the epoch gives the first message a header, unless it falls on that
            // same local day.
            Date lastDate = new Date(0);
            for (FileMessage message : messages) {
                Date date = getMessageDate(message);
                // The list is sorted, so messages of one day are adjacent and comparing with the
                // last header's day is enough.
                if (!isSameDay(lastDate, date)) {
                    items.add(date);
                    lastDate = date;
                }
                items.add(message);
            }
        } else {
            items = new LinkedList<>();
        }
        return items;
    }

    /**
     * Reads getTimestamp as milliseconds since the epoch, which is what Date expects.
     */
    private static final Date getMessageDate(FileMessage message) {
        return new Date(message.getTimestamp());
    }

    /**
     * Compares year, month and day of month in the default time zone. So 23:59 and 00:01 of the
     * next day differ, while any two times on one day match.
     */
    private static boolean isSameDay(Date date0, Date date1) {
        Calendar cal0 = Calendar.getInstance();
        cal0.setTime(date0);
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        return cal0.get(Calendar.YEAR) == cal1.get(Calendar.YEAR)
                && cal0.get(Calendar.MONTH) == cal1.get(Calendar.MONTH)
                && cal0.get(Calendar.DAY_OF_MONTH) == cal1.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Shared base that lets the adapter bind and recycle both kinds of row through one type; T is
     * the class of the item taken from items.
     */
    static abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {
        public BaseViewHolder(View view) {
            super(view);
        }

        public abstract void recycle(FileMessageAdapter adapter);

        public abstract void bind(T item, int position, FileMessageAdapter adapter);
    }

    private static class FileViewHolder<T extends FileMessage> extends BaseViewHolder<T> {
        /**
         * Must differ from DateViewHolder's 22 and from the fallback 0 that getItemViewType starts
         * with.
         */
        public static final int ITEM_VIEW_TYPE = 11;
        public RelativeLayout balloon;
        public ImageView iconView;
        public ImageView statusIcon;
        public TextView fileNameText;
        public TextView sizeText;
        public TextView participantText;
        public TextView dateText;
        public NumberProgressBar progressBar;
        public CheckBox checkBox;
        /**
         * Shows the row position for debugging; bind always hides it.
         */
        public TextView debugInfoText;

        private FileViewHolder(View view) {
            super(view);
            progressBar = (NumberProgressBar) view.findViewById(R.id.progress_number);
            fileNameText = (TextView) view.findViewById(R.id.txt_filename);
            iconView = (ImageView) view.findViewById(R.id.img_file_icon);
            statusIcon = (ImageView) view.findViewById(R.id.file_status_icon);
            sizeText = (TextView) view.findViewById(R.id.txt_filesize);
            participantText = (TextView) view.findViewById(R.id.txt_participant_name);
            dateText = (TextView) view.findViewById(R.id.txt_date);
            checkBox = (CheckBox) view.findViewById(R.id.check_file_select);
            balloon = (RelativeLayout) view.findViewById(R.id.rv_balloon);
            debugInfoText = (TextView) view.findViewById(R.id.txt_debug_info);
        }

        public static FileViewHolder create(ViewGroup parent) {
            View root = ViewUtils.inflate(parent.getContext(),
                    R.layout.gzb_list_item_filemanager,
                    parent,
                    false);
            return new FileViewHolder(root);
        }

        @Override
        public void recycle(FileMessageAdapter adapter) {

        }

        @Override
        public void bind(final T msg, int position, final FileMessageAdapter adapter) {
            debugInfoText.setText(String.valueOf(position));
            debugInfoText.setVisibility(View.GONE);

            // Received messages and any message flagged isSync use the received layout; all others
            // use the sent layout.
            if (msg.getDirection().equals(BaseMessage.MessageDirection.RECEIVE) || msg.isSync()) {
                bindReceivedFile(this, msg, adapter);
            } else {
                bindSentFile(this, msg, adapter);
            }
        }

        /**
         * Clears the listener before setChecked, so restoring the saved selection on a recycled
         * row does not report a change through onChooseChanged. The new listener is attached only
         * afterward.
         */
        private void bindCheckBox(final CheckBox checkBox, final FileMessage message, final FileMessageAdapter adapter) {
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(adapter.listener.isFileSelected(message.getId()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    adapter.listener.onChooseChanged(isChecked, message.getId());
                }
            });

        }

        private void bindReceivedFile(final FileViewHolder holder,
                                      final FileMessage message,
                                      final FileMessageAdapter adapter) {
            Context context = itemView.getContext();

            // file info
            holder.fileNameText.setText(message.getFileName());
            holder.iconView.setImageResource(FileSizeUtils.getFileIconResource(context,
                    message.getFileName(), R.drawable.file));
            // Scales the progress value by 100 and truncates, so 0.456 becomes 45.
            int progressVal = (int) (message.getProgress() * 100.0);
            long size = message.getFileSize();
            holder.sizeText.setText(FileSizeUtils.formatFileSize(size));
            // A null uploader becomes an empty id before the name lookup.
            String uploaderId;
            if (message.getUploaderId() != null) {
                uploaderId = message.getUploaderId().getId();
            } else {
                uploaderId = "";
            }
            // Picks the name source by conversation type: public account, chat room, or otherwise
            // contact. Sync-flagged messages use to_who with the chat partner and the rest use
            // from_who with the uploader, except chat rooms, which name the room either way.
            String participantName = "";
            if (message.getConversationType() == GzbConversationType.PUBLIC) {
                if (message.isSync()) {
                    participantName = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().publicAccountModule()
                                    .getPublicAccountName(message.getChatWithId().getId()));
                } else {
                    participantName = String.format(context.getResources().getString(R.string.from_who),
                            GzbIMClient.getInstance().publicAccountModule()
                                    .getPublicAccountName(uploaderId));
                }
            } else if (message.getConversationType() == GzbConversationType.CHATROOM) {
                if (message.isSync()) {
                    participantName = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().chatRoomModule()
                                    .getChatRoomNameById(message.getChatWithId()));
                } else {
                    participantName = String.format(context.getResources().getString(R.string.from_who),
                            GzbIMClient.getInstance().chatRoomModule()
                                    .getChatRoomNameById(message.getChatWithId()));
                }
            } else {
                if (message.isSync()) {
                    participantName = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().contactModule()
                                    .getUserName(message.getChatWithId().getId()));
                } else {
                    participantName = String.format(context.getResources().getString(R.string.from_who),
                            GzbIMClient.getInstance().contactModule().getUserName(uploaderId));
                }
            }
            holder.participantText.setText(participantName);
            String dateText = formatDate(context, new Date(message.getTimestamp()));
            holder.dateText.setText(dateText);

            // The percentage text is hidden, so only the bar shows progress.
            holder.progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);
            holder.progressBar.setProgress(progressVal);

            holder.iconView.setVisibility(View.VISIBLE);
            // The tag holds the bound message; the FINISH click handler reads it back from the
            // view.
            holder.itemView.setTag(message);

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    adapter.listener.onChooseChanged(isChecked, message.getId());
                }
            });
            bindCheckBox(holder.checkBox, message, adapter);
            // Disabled by default. Every status below except START and PROGRESS enables it again,
            // so a row mid-download cannot be selected.
            holder.checkBox.setEnabled(false);

            // Every case sets its own visibility and click listener, because recycled holders keep
            // the previous row's state. START means the download has begun, so it shows as PROGRESS.
            switch (message.getTransferStatus())
            {
                // Not downloaded yet: clicking starts the download.
                case INIT:
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.checkBox.setEnabled(true);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(message.getId());
                        }
                    });
                    break;
                case START:
                case PROGRESS:
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.sizeText.setText(FileSizeUtils.formatFileSize(size));

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                        }
                    });
                    break;
                // Interrupted download: shows the pause icon, and clicking resumes the transfer.
                case ERROR:
                case CANCEL:
                    holder.checkBox.setEnabled(true);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(R.drawable.gzb_icon_pause);
                    holder.progressBar.setVisibility(View.GONE);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().resumeFileMessage(message.getId());
                        }
                    });
                    break;
                // Local file gone: clicking only shows a dialog and starts no transfer.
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
                // Finished: clicking opens the local file, or downloads it again when the path no
                // longer exists on disk.
                case FINISH:
                    holder.checkBox.setEnabled(true);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(R.drawable.gzb_icon_checkbox_selected);
                    holder.progressBar.setVisibility(View.GONE);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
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
        }

        private void bindSentFile(final FileViewHolder holder,
                                  final FileMessage message,
                                  final FileMessageAdapter adapter) {
            Context context = itemView.getContext();
            // file info
            holder.fileNameText.setText(message.getFileName());

            holder.iconView.setImageResource(FileSizeUtils.getFileIconResource(context,
                    message.getFileName(), R.drawable.file));

            // Same truncating scale as the received path, so 0.5 becomes 50.
            int progress = (int) (message.getProgress() * 100.0);
            holder.progressBar.setProgress(progress);
            holder.progressBar.setProgressTextVisibility(NumberProgressBar.ProgressTextVisibility.Invisible);

            long size = message.getFileSize();
            holder.sizeText.setText(FileSizeUtils.formatFileSize(size));

            // Sent rows always use to_who and name the public account, the chat room or the
            // contact, depending on conversation type.
            String participantName = "";
            if (message.getConversationType() == GzbConversationType.PUBLIC) {
                    participantName = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().publicAccountModule()
                                    .getPublicAccountName(message.getChatWithId().getId()));
            } else if (message.getConversationType() == GzbConversationType.CHATROOM) {
                    participantName = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().chatRoomModule()
                                    .getChatRoomNameById(message.getChatWithId()));
            } else {
                    participantName = String.format(context.getResources().getString(R.string.to_who),
                            GzbIMClient.getInstance().contactModule()
                                    .getUserName(message.getChatWithId().getId()));
            }
            holder.participantText.setText(participantName);
            String dateText = formatDate(context, new Date(message.getTimestamp()));
            holder.dateText.setText(dateText);

            holder.itemView.setTag(message);

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    adapter.listener.onChooseChanged(isChecked, message.getId());
                }
            });
            bindCheckBox(holder.checkBox, message, adapter);
            // As in the received path, disabled unless the status below enables it again; INIT,
            // START and PROGRESS leave it off.
            holder.checkBox.setEnabled(false);

            switch (message.getTransferStatus())
            {
                // Not uploading yet: the bar is hidden, and the empty listener still replaces any
                // click action a recycled row was carrying.
                case START:
                case INIT:
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sizeText.setText(FileSizeUtils.formatFileSize(size));

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    break;
                // Uploading: clicking cancels the transfer.
                case PROGRESS:
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.sizeText.setText(FileSizeUtils.formatFileSize(size));

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GzbIMClient.getInstance().chatMessageModule().cancelFileMessageAsync(message.getId());
                        }
                    });
                    break;
                // Failed or cancelled send: clicking resends the message, taking its id from the
                // view tag and passing null as the second argument.
                case ERROR:
                case CANCEL:
                    holder.checkBox.setEnabled(true);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(R.drawable.gzb_icon_pause);
                    holder.sizeText.setText(FileSizeUtils.formatFileSize(size));
                    holder.progressBar.setVisibility(View.GONE);

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FileMessage fileMessage = (FileMessage) v.getTag();
                            GzbIMClient.getInstance().chatMessageModule().reSendMessage(fileMessage.getId(), null);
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
                // Finished: opens the file if it exists. When it is missing, sync-flagged messages
                // go through receiveFileMessage and all others through reDownloadFileMessage.
                case FINISH:
                    holder.checkBox.setEnabled(true);
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(R.drawable.gzb_icon_checkbox_selected);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.sizeText.setText(FileSizeUtils.formatFileSize(size));

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            FileMessage fileMessage = (FileMessage) v.getTag();
                            File file = new File(fileMessage.getFilePath());
                            if (!file.exists()) {
                                if (fileMessage.isSync()) {
                                    GzbIMClient.getInstance().chatMessageModule().receiveFileMessage(message.getId());
                                } else {
                                    GzbIMClient.getInstance().chatMessageModule().reDownloadFileMessage(message.getId());
                                }
                            } else {
                                FileManageUtils.openFileByType(context, file);
                            }
                        }
                    });
                    break;
            }
        }

        /**
         * Replaces the literal word yesterday in the formatted date with the localized string;
         * other output passes through unchanged.
         */
        private String formatDate(Context context, Date date) {
            return DateTimeUtils.formatSmart(date).replace("yesterday", context.getResources().getString(R.string.yesterday_text));
        }

        /**
         * Debug text built from what the views currently show, not from the message.
         */
        @Override
        public String toString() {
            return "FileMsgViewHolder{" +
                    ", fileCheckBox=" + checkBox.isChecked() +
                    ", file_name=" + fileNameText.getText() +
                    ", transfer_size=" + sizeText.getText() +
                    ", transfer_name=" + participantText.getText() +
                    ", transfer_date=" + dateText.getText() +
                    ", custom_progress=" + progressBar +
                    '}';
        }
    }

    /**
     * Binds the Date headers that buildDisplayItems puts into items.
     */
    private static class DateViewHolder<T extends Date> extends BaseViewHolder<T> {
        public static final int ITEM_VIEW_TYPE = 22;
        public TextView dateText;
        public TextView debugInfoText;

        private DateViewHolder(View view) {
            super(view);
            dateText = (TextView) ViewUtils.findView(view, android.R.id.text1);
            debugInfoText = (TextView) ViewUtils.findView(view, R.id.txt_debug_info);
        }

        public static DateViewHolder create(ViewGroup parent) {
            View root = ViewUtils.inflate(parent.getContext(),
                    R.layout.gzb_list_item_date_separator,
                    parent,
                    false);
            return new DateViewHolder(root);
        }

        @Override
        public void recycle(FileMessageAdapter adapter) {
            // Cleared on recycle; bind sets it again before the view is reused.
            dateText.setText(null);
        }

        @Override
        public void bind(T item, int position, FileMessageAdapter adapter) {
            // Formats the header Date with the formatter that DateTimeUtils.dateFormat.get()
            // returns; the position text stays hidden.
            dateText.setText(String.valueOf(DateTimeUtils.dateFormat.get().format(item)));
            debugInfoText.setText(String.valueOf(position));
            debugInfoText.setVisibility(View.GONE);
        }
    }

    /**
     * Raw Comparator that casts both arguments to FileMessage; in this adapter buildDisplayItems
     * uses it.
     */
    public static final class TimestampComparator implements Comparator {
        @Override
        public int compare(Object object0, Object object1) {
            FileMessage message0 = (FileMessage) object0;
            FileMessage message1 = (FileMessage) object1;

            return compareTimestamps(message0, message1);
        }

        /**
         * Orders by descending timestamp by comparing the second argument against the first.
         * Timestamps 100 and 200 give a positive result, so 200 sorts first. Equal timestamps
         * return 0, and Collections.sort is stable, so such messages keep their earlier order.
         */
        public int compareTimestamps(FileMessage fileMessage0, FileMessage fileMessage1) {
            return Long.valueOf(fileMessage1.getTimestamp())
                    .compareTo(Long.valueOf(fileMessage0.getTimestamp()));
        }
    }

}
