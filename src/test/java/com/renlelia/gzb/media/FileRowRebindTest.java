package com.renlelia.gzb.media;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renlelia.gzb.R;
import com.renlelia.gzb.adapter.FileManagerAdapter;
import com.renlelia.gzb.adapter.myfile.FileListItem;
import com.renlelia.gzb.listener.IFileManagerListener;
import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.chatmessage.FileMessage;
import com.syvitec.sdk.chatmessage.TransferStatus;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A row of the chat's file list (FileManagerAdapter) bound again for a file in another state. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileRowRebindTest {

    private static FileListItem receivedFile(TransferStatus status) {
        FileMessage message = new FileMessage();
        message.setId("file-1");
        message.setDirection(BaseMessage.MessageDirection.RECEIVE);
        message.setTimestamp(1000L);
        message.setFileName("minutes.txt");
        message.setTransferStatus(status);
        FileListItem item = new FileListItem();
        item.setMessage(message);
        item.setParticipantName("Bob Li");
        return item;
    }

    /** A received file whose download has begun shows its progress, not the icons of the row's last file. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void startedDownloadShowsItsProgress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IFileManagerListener listener = (IFileManagerListener) Proxy.newProxyInstance(
                IFileManagerListener.class.getClassLoader(), new Class<?>[]{IFileManagerListener.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null);
        FileManagerAdapter adapter = new FileManagerAdapter(listener);
        adapter.addItem(receivedFile(TransferStatus.FINISH));
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        RecyclerView.Adapter rows = adapter;
        int position = rows.getItemViewType(0) == 11 ? 0 : 1;
        RecyclerView.ViewHolder holder = rows.createViewHolder(list, rows.getItemViewType(position));
        rows.bindViewHolder(holder, position);

        adapter.updateItem(receivedFile(TransferStatus.START));
        rows.bindViewHolder(holder, position);

        assertEquals(View.GONE, holder.itemView.findViewById(R.id.file_status_icon).getVisibility());
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.progress_number).getVisibility());
    }
}
