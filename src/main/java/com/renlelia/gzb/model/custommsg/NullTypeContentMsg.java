/*
 * A custom message with no payload. It encodes to an empty array, ignores incoming data, describes
 * itself with a localized string for an unsupported message, and yields null for a send copy.
 */
package com.renlelia.gzb.model.custommsg;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.GzbSdk;
import com.syvitec.sdk.chatmessage.CustomContentMessage;
import com.syvitec.sdk.chatmessage.CustomMessage;
import com.syvitec.uisdk.R;

/**
 * 空的消息类型
 */
public class NullTypeContentMsg extends CustomContentMessage {

    public NullTypeContentMsg(){
        super(null);
    }
    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public void decode(byte[] data) {

    }

    @Override
    public CharSequence getContentDescription() {
        // Reads the context from the GzbSdk singleton, so the SDK must be initialised before this
        // is called.
        return GzbSdk.getInstance().getContext().getString(R.string.not_support_this_message);
    }

    @Override
    public <M extends CustomMessage> M createForSend(CustomMessage message, String messageId, GzbConversationType conversationType) {
        return null;
    }

}
