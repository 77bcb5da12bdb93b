package com.syvitec.sdk.chatmessage;

/**
 * 归档消息条目: one archive entry of a delete/cancel (recall) request or event.
 * type is "message" for a chat message (id = stanza id) or a file kind such as "offlineFile" /
 * "chatRoomSharedFile" (id = file id); delLocalFile is sent only for file kinds.
 */
public class ArchiveMessage {

    private String id;
    private String type;
    private String with;
    private boolean delLocalFile;

    public ArchiveMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public boolean isDelLocalFile() {
        return delLocalFile;
    }

    public void setDelLocalFile(boolean delLocalFile) {
        this.delLocalFile = delLocalFile;
    }

    @Override
    public String toString() {
        return "ArchiveMessage{" +
                "id='" + id + '\'' +
                ", type='" + type + '\'' +
                ", with='" + with + '\'' +
                ", delLocalFile=" + delLocalFile +
                '}';
    }
}
