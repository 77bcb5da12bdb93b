/*
 * Common base for chat messages. It holds the addressing, status, direction, unread and display
 * flags shared by every message kind, plus enums that pair each type, status and direction with an
 * integer code and offer fromInt for the reverse lookup. Subclasses supply the content, and
 * toStanza here returns null. Identity rests on the id string alone, which both equals and
 * hashCode use. Calling setId after a message is put in a hash-based collection therefore moves
 * its hash slot.
 */
package com.syvitec.sdk.chatmessage;

import android.os.Parcel;
import android.os.Parcelable;

import com.syvitec.sdk.GzbConversationType;
import com.syvitec.sdk.dba.BaseEntity;
import com.syvitec.sdk.gzbId.GzbId;

import org.jivesoftware.smack.packet.Stanza;

public abstract class BaseMessage extends BaseEntity implements Parcelable {

        /**
      *	消息类型
      */
       public enum MessageType {
                /**
                 * Each constant pairs a lowercase name with a code. Codes run from 0 to 12 without
                 * gaps, with NONE at 0 for a message that has no content kind.
                 */
                NONE("none", 0),
                /**
                 * 文本消息类型
                 */
                TEXT("text", 1),
                /**
                 * 图片消息类型
                 */
                IMAGE("image", 2),
                /**
                 * 语音消息类型
                 */
                VOICE("voice", 3),
                /**
                 * 文件消息类型
                 */
                FILE("file", 4),
                /**
                 * 组合消息类型
                 */
                MULTI_CONTENT("multi_content", 5),
                /**
                 * 功能类型
                 */
                FUNCTION("function", 6),

                NOTIFY("notify", 7),

                CUSTOM("custom", 8),

                EMOTICON("emoticon", 9),

                RED_PACKET("red_packet", 10),

                VIDEO("video", 11),

                RICH_CONTENT("rich_content", 12);

               private final int intValue;
                private final String stringValue;

               MessageType(String stringValue, int intValue) {
                        this.intValue = intValue;
                        this.stringValue = stringValue;
                }

                public int getValue() {
                        return intValue;
                }

                public String getName() { return stringValue; }

                /**
                 * Linear search over all constants. A code with no constant, such as 13 or -1,
                 * returns null, so callers must handle null.
                 */
                public static MessageType fromInt(int intValue) {
                      for (MessageType type : values()) {
                              if (type.getValue() == intValue) {
                                      return type;
                              }
                      }
                      return null;
                }

                @Override
              public String toString() {
                      return "MessageType{" +
                              "value=" + intValue +
                              ", name='" + stringValue + '\'' +
                              '}';
              }
        }

        /**
        *	消息状态
        */
       public enum MessageStatus {
                // 消息发送成功
              SUCCESS(1),
                // 消息发送失败
              FAIL(2),
                // 消息发送中
              SENDING(3);

              private final int intValue;
              MessageStatus(int intValue) {
                        this.intValue = intValue;
              }

              public int getValue() {
                        return intValue;
              }

              /**
               * Same lookup as MessageType.fromInt: 1, 2 and 3 give SUCCESS, FAIL and SENDING, and
               * any other code gives null.
               */
              public static MessageStatus fromInt(int intValue) {
                      for (MessageStatus status : values()) {
                              if (status.getValue() == intValue) {
                                      return status;
                              }
                      }
                      return null;
              }
        }

        /**
        *	消息传送方向
        */
       public enum MessageDirection {
                // 发送
              SEND(1),
                // 接收
              RECEIVE(2);

              private final int intValue;
              MessageDirection(int intValue) {
                        this.intValue = intValue;
              }

              public int getValue() {
                        return intValue;
              }

              /**
               * 1 gives SEND, 2 gives RECEIVE, and anything else gives null.
               */
              public static MessageDirection fromInt(int intValue) {
                      for (MessageDirection type : values()) {
                              if (type.getValue() == intValue) {
                                      return type;
                              }
                      }
                      return null;
              }
        }

        /**
         * Unlike the other enums this one has no fromInt, and its codes are separate from the
         * boolean isUnread field.
         */
        public enum MessageUnRead {

                UNREAD(1),

                READ(2);

                MessageUnRead(int intValue) {
                        this.intValue = intValue;
                }
                private final int intValue;

                public int getValue() {
                        return intValue;
                }
        }

      /**
       * Starts as an empty string rather than null so equals and hashCode work before setId. It
       * must not be set to null, since both call methods on it.
       */
      String id = "";
      MessageType type;
      long timestamp;
      boolean isUnread;
      GzbConversationType conversationType;

      GzbId to;
      GzbId from;
      GzbId uploaderId;
      GzbId senderId;

      GzbId chatWithId;
      /**
       * A new message counts as SENDING until a status is set.
       */
      MessageStatus status = MessageStatus.SENDING;
      MessageDirection direction;
      boolean isSync;
      boolean isRemindMe;
      /**
       * Kept apart from the message id, and also empty by default.
       */
      String stanzaId = "";

      /**
       * isShowInRecent and isRequestState both default to true; callers must clear them
       * explicitly.
       */
      boolean isShowInRecent = true;
      boolean isRequestState = true;

      /**
       * 标识会话包含的未读消息数量
       */
      int unReadNum = 0;

      boolean isDeleted;
      boolean isCanceled;

      //构造一个临时的空消息对象
      public static BaseMessage obtainTmpMessage() {
            // The empty anonymous subclass is needed because BaseMessage is abstract. The result
            // has type NONE, an empty id and status SENDING.
            return new BaseMessage(MessageType.NONE) {
            };
      }

      /**
       * Sets only the type; every other field keeps its declared default.
       */
      public BaseMessage(MessageType type) {
              super();
                this.type = type;
        }

        public BaseMessage(Parcel in) {

        }

        public String getId() {
                return id;
        }

        public void setId(String id) {
                this.id = id;
        }

        public String getStanzaId() {
              return stanzaId;
        }

        public void setStanzaId(String stanzaId) {
              this.stanzaId = stanzaId;
        }

        public GzbId getFrom() {
                return from;
        }

        public void setFrom(GzbId from) {
                this.from = from;
        }

        public GzbId getTo() {
                return to;
        }

        public void setTo(GzbId to) {
                this.to = to;
        }

        public GzbId getChatWithId() {
                return chatWithId;
        }

        public void setChatWithId(GzbId chatWithId) {
                this.chatWithId = chatWithId;
        }

        public MessageDirection getDirection() {
                return direction;
        }

        public void setDirection(MessageDirection direction) {
                this.direction = direction;
        }

        public MessageStatus getStatus() {
                return status;
        }

        public void setStatus(MessageStatus status) {
                this.status = status;
        }

        public boolean isUnread() {
                return isUnread;
        }

        public void setUnread(boolean unread) {
                isUnread = unread;
        }

        public long getTimestamp() {
                return timestamp;
        }

        public void setTimestamp(long timestamp) {
                this.timestamp = timestamp;
        }

        public MessageType getType() {
                return type;
        }

        public void setType(MessageType type) {
                this.type = type;
        }

        public GzbConversationType getConversationType() {
              return conversationType;
        }

        public void setConversationType(GzbConversationType conversationType) {
              this.conversationType = conversationType;
        }

        public boolean isShowInRecent() {
              return isShowInRecent;
        }

        public void setIsShowInRecent(boolean showInRecent) {
              isShowInRecent = showInRecent;
        }

        public int getUnReadNum() {
              return unReadNum;
        }

        public void setUnReadNum(int unReadNum) {
              this.unReadNum = unReadNum;
        }

        public boolean isRequestState() {
              return isRequestState;
        }

        public void setRequestState(boolean requestState) {
              isRequestState = requestState;
        }

        public boolean isDeleted() {
              return isDeleted;
        }

        public void setIsDeleted(boolean deleted) {
              isDeleted = deleted;
        }

        public boolean isCanceled() {
              return isCanceled;
        }

        public void setCanceled(boolean canceled) {
              isCanceled = canceled;
        }

      public boolean isSync() {
            return isSync;
      }

      public void setIsSync(boolean sync) {
            isSync = sync;
      }

      public boolean isRemindMe() {
            return isRemindMe;
      }

      public void setRemindMe(boolean remindMe) {
            isRemindMe = remindMe;
      }

      public GzbId getSenderId() {
            return senderId;
      }

      public void setSenderId(GzbId senderId) {
            this.senderId = senderId;
      }

      public GzbId getUploaderId() {
            return uploaderId;
      }

      public void setUploaderId(GzbId uploaderId) {
            this.uploaderId = uploaderId;
      }

      /**
       * The stanza for this message; none here, the message handlers build the stanzas.
       */
      public Stanza toStanza() {
            return null;
      }

      @Override
        public int describeContents() {
                // No file descriptors go into the parcel, so the content flags are 0.
                return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

        }

        /**
         * Leaves out stanzaId, sender, uploader, conversation type and flags such as isSync.
         */
        @Override
        public String toString() {
                return "BaseMessage{" +
                        "type=" + type +
                        ", timestamp=" + timestamp +
                        ", isUnread=" + isUnread +
                        ", unReadNum=" + unReadNum +
                        ", status=" + status +
                        ", direction=" + direction +
                        ", chatWith='" + chatWithId + '\'' +
                        ", to='" + to + '\'' +
                        ", from='" + from + '\'' +
                        ", id='" + id + '\'' +
                        '}';
        }

        @Override
        public boolean equals(Object o) {
                if (this == o) return true;
                // instanceof lets any two subclasses compare equal, for example a text message and
                // an image message with the same id.
                if (!(o instanceof BaseMessage)) return false;

                BaseMessage message = (BaseMessage) o;

                // Only the id matters: two messages with the same id are equal whatever their
                // other fields, which keeps equals consistent with hashCode.
                return id.equals(message.id);
        }

        @Override
        public int hashCode() {
                return id.hashCode();
        }
}
