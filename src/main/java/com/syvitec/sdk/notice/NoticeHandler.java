/*
 * Filters incoming stanzas for the notice extension and routes its two known extension types to
 * the notice module obtained from GzbIMClient: new urgent notices go to onReceiveUrgentNotice and
 * confirmations to onConfirmUrgentNotice.
 */
package com.syvitec.sdk.notice;

import android.content.Context;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.notice.packet.UrgentNoticeConfirmedEvent;
import com.syvitec.sdk.smack.ext.notice.packet.UrgentNoticeEvent;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;

/**
 * 处理接收到的通告
 *
 */
public class NoticeHandler implements IPacketFilter, IPacketListener {

    private static final String TAG = "NoticeHandler";

    private Context mContext;

    public NoticeHandler(Context context) {
        this.mContext = context;
    }

    @Override
    public boolean accept(Stanza packet) {
        // Matches on element name and namespace only; the concrete extension class is checked
        // later in onReceive.
        return packet.getExtension("jeEvent", "je:x:notice") != null;
    }

    @Override
    public void onReceive(Stanza packet) {
        ExtensionElement ext = packet.getExtension("jeEvent", "je:x:notice");
        // Guards against being called for a stanza that the filter would have rejected.
        if (null == ext) {
            return;
        }

        // Any other extension class under the same name and namespace is ignored.
        if (ext instanceof UrgentNoticeEvent) {
            UrgentNoticeEvent event = (UrgentNoticeEvent) ext;
            GzbIMClient.getInstance().noticeModule().onReceiveUrgentNotice(event.getUrgentNotice());
        } else if (ext instanceof UrgentNoticeConfirmedEvent) {
            UrgentNoticeConfirmedEvent event = (UrgentNoticeConfirmedEvent) ext;
            GzbIMClient.getInstance().noticeModule().onConfirmUrgentNotice(event);
        }
    }
}
