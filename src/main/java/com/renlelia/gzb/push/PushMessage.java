package com.renlelia.gzb.push;

import java.util.List;

/**
 * One frame of the push WebSocket, as JSON: a notification to show and/or a control message. Both parts are optional.
 */
public class PushMessage {
    private Notification notification;
    private Message message;

    public Notification getNotification() {
        return notification;
    }

    public void setNotification(Notification notification) {
        this.notification = notification;
    }

    public Message getMessage() {
        return message;
    }

    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * A notification to show: title and text, badge count, sound, who it is from, and extras.
     */
    public static class Notification {
        private String msgId;
        private String title;
        private String alert;
        private String badge;
        private String sound;
        private String fromId;
        private String fromType;
        private Extras extras;

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getAlert() {
            return alert;
        }

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public String getBadge() {
            return badge;
        }

        public void setBadge(String badge) {
            this.badge = badge;
        }

        public String getSound() {
            return sound;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        public String getFromId() {
            return fromId;
        }

        public void setFromId(String fromId) {
            this.fromId = fromId;
        }

        public String getFromType() {
            return fromType;
        }

        public void setFromType(String fromType) {
            this.fromType = fromType;
        }

        public Extras getExtras() {
            return extras;
        }

        public void setExtras(Extras extras) {
            this.extras = extras;
        }

        /**
         * Extra data of a notification: the id of the sender it is about.
         */
        public static class Extras {
            private String pid;

            public String getPid() {
                return pid;
            }

            public void setPid(String pid) {
                this.pid = pid;
            }

        }
    }

    /**
     * A control message: its type (ping, pong, ack and the push kinds), id, sound, time and extras.
     */
    public static class Message {
        private String type;
        private String msgId;
        private String sound;
        private long timestamp;
        private Extras extras;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getMsgId() {
            return msgId;
        }

        public void setMsgId(String msgId) {
            this.msgId = msgId;
        }

        public String getSound() {
            return sound;
        }

        public void setSound(String sound) {
            this.sound = sound;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public Extras getExtras() {
            return extras;
        }

        public void setExtras(Extras extras) {
            this.extras = extras;
        }

        /**
         * Extra data of a control message: the request to acknowledge, the call it is about, a text to show, the entries it concerns.
         */
        public static class Extras {
            private String reqId;
            private String callId;
            private String title;
            private String alert;
            private String pid;
            private List<ExtraItem> items;

            public String getReqId() {
                return reqId;
            }

            public void setReqId(String reqId) {
                this.reqId = reqId;
            }

            public String getCallId() {
                return callId;
            }

            public void setCallId(String callId) {
                this.callId = callId;
            }

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getAlert() {
                return alert;
            }

            public void setAlert(String alert) {
                this.alert = alert;
            }

            public String getPid() {
                return pid;
            }

            public void setPid(String pid) {
                this.pid = pid;
            }

            public List<ExtraItem> getItems() {
                return items;
            }

            public void setItems(List<ExtraItem> items) {
                this.items = items;
            }

        }

        /**
         * One entry of a message's extras: the sender whose notification it is about.
         */
        public static class ExtraItem {
            private String fromId;

            public String getFromId() {
                return fromId;
            }

            public void setFromId(String fromId) {
                this.fromId = fromId;
            }

        }
    }
}
