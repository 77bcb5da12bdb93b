/*
 * Pairs one file message with a participant name for a row of the file list. Equality and hash
 * follow the wrapped message, so list lookups such as contains, remove and indexOf match two
 * wrappers that hold equal messages.
 */
package com.renlelia.gzb.adapter.myfile;

import com.syvitec.sdk.chatmessage.FileMessage;

/**
 * 文件列表项，包含具体一条文件消息对象{@link FileMessage}和此消息的参与者姓名
 */
public class FileListItem {
    private FileMessage message;
    private String participantName;

    public FileListItem() {
    }

    public FileMessage getMessage() {
        return message;
    }

    public void setMessage(FileMessage message) {
        this.message = message;
    }

    public String getParticipantName() {
        return participantName;
    }

    public void setParticipantName(String participantName) {
        this.participantName = participantName;
    }

    /**
     * When either side has no message, equality falls back to object identity, and hashCode does
     * the same for a null message, so the two stay consistent; with both messages present the
     * result is whatever FileMessage.equals decides.
     */
    @Override
    public boolean equals(Object o){
        if(!(o instanceof FileListItem)){
            return false;
        }

        if(message == null || ((FileListItem) o).getMessage() == null){
            return super.equals(o);
        }

        return message.equals(((FileListItem) o).getMessage());
    }

    @Override
    public int hashCode(){
        if(message == null){
            return super.hashCode();
        }

        return message.hashCode();
    }
}
