/*
 * Handles utility event extensions pushed in messages, choosing by the extension's concrete class.
 * It uploads diagnostic black boxes, changes the log level, posts config updates to the default
 * EventBus, or passes anything else to the contact module. The Context is kept for the black-box
 * upload.
 */
package com.syvitec.sdk.contact.data;

import android.content.Context;

import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.im.GzbIMClient;
import com.syvitec.sdk.smack.ext.utils.packet.SetLogLevelEvent;
import com.syvitec.sdk.smack.ext.utils.packet.UpdateConfigItemsEvent;
import com.syvitec.sdk.smack.ext.utils.packet.UploadBlackBoxEvent;
import com.syvitec.sdk.smack.ext.utils.packet.UtilsEvent;
import com.syvitec.sdk.utils.log.DiagnoseUtil;
import com.syvitec.sdk.utils.log.JeLog;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Stanza;

public class UtilsEventListenerImpl implements IPacketListener
{
    private final Context mContext;

    public UtilsEventListenerImpl(Context ctx)
    {
        mContext = ctx;
    }

    @Override
    public void onReceive(Stanza packet)
    {
        // The cast treats any extension under this element and namespace as a UtilsEvent. A stanza
        // without the extension gets null and is ignored.
        UtilsEvent packetExtension = (UtilsEvent) packet.getExtension("jeEvent", "http://ejiahe.com/eim/utils");

        if (packetExtension != null)
        {
            // The instanceof checks run in order and the first match wins. A new UtilsEvent
            // subclass goes to the contact module unless a branch is added before the else.
            if (packetExtension instanceof UploadBlackBoxEvent)
            {
                DiagnoseUtil.uploadBlackBoxes(mContext);
            }
            else if(packetExtension instanceof SetLogLevelEvent)
            {
                JeLog.setLogLevel(((SetLogLevelEvent) packetExtension).getLevel());
            }
            else if(packetExtension instanceof UpdateConfigItemsEvent)
            {
                UpdateConfigItemsEvent updateConfigItemsEvent = (UpdateConfigItemsEvent)packetExtension;
                // Posted to subscribers of the default EventBus instead of being handled here.
                EventBus.getDefault().post(updateConfigItemsEvent);
            }
            else
            {
                GzbIMClient.getInstance().contactModule().onReceiveUtilsEvent(packetExtension);
            }
        }
    }
}
