/*
 * Event extension holding a conference's state change. The serial number, conference id, start
 * time, chat room id, notify event and main video user are set through setters and read back
 * through getters.
 */
package com.syvitec.sdk.smack.ext.conf.packet;

import com.syvitec.sdk.conf.type.ConfNotifyEvent;

public class ConferenceStateEvent extends ConfEvent {

    /**
     * String fields default to "", so their getters return null only if null is set explicitly.
     * The notify event has no default and is null until setNotifyEvent is called.
     */
    private String mConfSerial = "";
    private String mConfId = "";
    private String confStartTime = "";
    private String chatRoomId = "";
    private ConfNotifyEvent mNotifyEvent;
    /**
     * Starts at 0 here, unlike the -1 starting value used by ConferenceQueryConfExtIQ.
     */
    private int mMainVideoUser = 0;

    public ConferenceStateEvent() {
        super();
    }

    public String getConfSerial() {
        return mConfSerial;
    }

    public void setConfSerial(String mConfSerial) {
        this.mConfSerial = mConfSerial;
    }

    public String getConfId() {
        return mConfId;
    }

    public void setConfId(String mConfId) {
        this.mConfId = mConfId;
    }

    public ConfNotifyEvent getNotifyEvent() {
        return mNotifyEvent;
    }

    public void setNotifyEvent(ConfNotifyEvent notifyEvent) {
        this.mNotifyEvent = notifyEvent;
    }

    public String getConfStartTime() {
        return confStartTime;
    }

    public void setConfStartTime(String confStartTime) {
        this.confStartTime = confStartTime;
    }

    public String getChatRoomId() {
        return chatRoomId;
    }

    public void setChatRoomId(String chatRoomId) {
        this.chatRoomId = chatRoomId;
    }

    public int getMainVideoUser() {
        return mMainVideoUser;
    }

    public void setMainVideoUser(int mainVideoUser) {
        this.mMainVideoUser = mainVideoUser;
    }

    @Override
    public String toString() {
        // Only the serial number, conference id and notify event are printed. The start time, chat
        // room id and main video user are left out.
        return "ConferenceStateEvent{" +
                "mConfSerial='" + mConfSerial + '\'' +
                ", mConfId='" + mConfId + '\'' +
                ", mNotifyEvent=" + mNotifyEvent +
                '}';
    }
}
