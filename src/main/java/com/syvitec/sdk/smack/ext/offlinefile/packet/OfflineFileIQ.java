/*
 * Shared base for the offline-file IQs: every instance is a jeExtension IQ in the filesystem
 * namespace, addressed to the jeVFS service under the current client domain. It holds the single
 * message, a message list, a file id and a receiver, which subclasses read when they build their
 * child element. The file id and receiver start as empty strings rather than null.
 */
package com.syvitec.sdk.smack.ext.offlinefile.packet;

import com.syvitec.sdk.chatmessage.BaseMessage;
import com.syvitec.sdk.im.GzbIMClient;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * <p>
 *    应用扩展IQ 根节点
 */

public abstract class OfflineFileIQ extends IQ {

    private BaseMessage mBaseMessage;

    /**
     * Starts as an empty list that adBaseMessage appends to. setBaseMessageList replaces it, and a
     * null list would make adBaseMessage throw.
     */
    private List<BaseMessage> mBaseMessageList = new ArrayList<BaseMessage>();

    private String mFileId = "";

    private String mReceiver = "";

    public BaseMessage getBaseMessage() {
        return mBaseMessage;
    }

    public void setBaseMessage(BaseMessage mBaseMessage) {
        this.mBaseMessage = mBaseMessage;
    }

    public List<BaseMessage> getBaseMessageList() {
        return mBaseMessageList;
    }

    public void setBaseMessageList(List<BaseMessage> mBaseMessageList) {
        this.mBaseMessageList = mBaseMessageList;
    }

    public void adBaseMessage(BaseMessage baseMessage){
        mBaseMessageList.add(baseMessage);
    }


    public String getFileId() {
        return mFileId;
    }

    public void setFileId(String mFileId) {
        this.mFileId = mFileId;
    }

    public String getReceiver() {
        return mReceiver;
    }

    public void setReceiver(String mReceiver) {
        this.mReceiver = mReceiver;
    }

    public OfflineFileIQ() {
        super("jeExtension", "http://ejiahe.com/eim/filesystem");
        try {
            // If the address cannot be turned into a JID, the stack trace is printed and the IQ is
            // left without an addressee.
            setTo(JidCreate.from("jeVFS." + GzbIMClient.getInstance().getDomain()));
        } catch (XmppStringprepException e) {
            e.printStackTrace();
        }
    }
}
