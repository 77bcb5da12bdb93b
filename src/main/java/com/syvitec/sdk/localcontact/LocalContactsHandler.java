package com.syvitec.sdk.localcontact;

import android.content.Context;
import android.content.Intent;

import com.syvitec.sdk.IPacketFilter;
import com.syvitec.sdk.IPacketListener;
import com.syvitec.sdk.constant.SDKConstant;
import com.syvitec.sdk.smack.ext.localcontacts.packet.ApplySyncEvent;
import com.syvitec.sdk.utils.log.Logger;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

public class LocalContactsHandler implements IPacketFilter, IPacketListener {
    private static final String TAG = "LocalContactsHandler";

    private Context mContext;

    public LocalContactsHandler(Context context) {
        this.mContext = context;
    }
    @Override
    public final boolean accept(Stanza packet) {

        boolean isApplySyncEvent =
                packet instanceof Message
                        && ((Message)packet).getType() == Message.Type.normal
                        && packet.getExtension("jeEvent", "je:x:localContacts") != null;

        return isApplySyncEvent;
    }

    @Override
    public final void onReceive(Stanza packet) {

        ExtensionElement packetExt;
        packetExt = packet.getExtension("jeEvent", "je:x:localContacts");
        // The element is handled only if it was parsed as an ApplySyncEvent; other element types
        // are ignored.
        if(packetExt != null && packetExt instanceof ApplySyncEvent) {
            processApplySyncEvent((ApplySyncEvent)packetExt);
        }
    }

    private void processApplySyncEvent(ApplySyncEvent applySyncEvent) {
        try {
            Intent intent = new Intent(SDKConstant.ACTION_APPLY_SYNC_CONTACTS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // A new task flag is needed because the activity is started from a non-activity
            // context; a start failure is only logged.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("operator_from", applySyncEvent.getOperatorFrom());
            intent.putExtra("operator_jid", applySyncEvent.getOperatorJid());
            mContext.startActivity(intent);
        } catch (Exception e) {
            Logger.e(TAG, "CAN NOT start sync contacts activity." + e);
        }
    }

}
