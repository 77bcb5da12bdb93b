/*
 * Builds a set-type strategy IQ that registers push settings, and holds the string-coded enums
 * related to it. The caller fills the fields through setters, and getIQChildElementBuilder writes
 * them out as a nested setPacketStrategy/push element. With strategyType "normal", pushType "apns"
 * and the default flags, the output is setPacketStrategy type="normal" containing push type="apns"
 * isActive="true" refreshToken="true", which wraps deviceToken, deviceId and isShowMsgDigest
 * children. The builder does not write pushToken; StrategyIQProvider fills it when it parses a
 * reply.
 */
package com.syvitec.sdk.smack.ext.strategy.packet;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.IQ;

public class SetPacketStrategy extends BaseIQ {

    /**
     * deviceToken is written twice: as the deviceToken text and as the deviceId text.
     */
    private String deviceToken;
    private String pushToken;
    private String pushType;
    private String strategyType;
    /**
     * badgeBase is optional: the builder emits its element only when the value is non-null and
     * non-empty.
     */
    private String badgeBase;


    /**
     * These three flags default to true, so a new instance sends isActive="true",
     * refreshToken="true" and isShowMsgDigest true unless the caller changes them.
     */
    private boolean isActive = true;
    private boolean isShowMsgDigest = true;
    private boolean updatePushToken = true;

    public String getBadgeBase() {
        return badgeBase;
    }

    public void setBadgeBase(String badgeBase) {
        this.badgeBase = badgeBase;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        this.isActive = active;
    }

    public String getPushType() {
        return pushType;
    }

    public void setPushType(String pushType) {
        this.pushType = pushType;
    }

    public String getStrategyType() {
        return strategyType;
    }

    public void setStrategyType(String strategyType) {
        this.strategyType = strategyType;
    }

    public boolean isShowMsgDigest() {
        return isShowMsgDigest;
    }

    public void setShowMsgDigest(boolean showMsgDigest) {
        this.isShowMsgDigest = showMsgDigest;
    }

    public boolean getUpdatePushToken() {
        return this.updatePushToken;
    }

    public void setUpdatePushToken(boolean updatePushToken) {
        this.updatePushToken = updatePushToken;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the opening jeExtension tag that IQ has started, so the child elements below go
        // inside it.
        xml.rightAngleBracket();
        xml.halfOpenElement("setPacketStrategy");
        xml.attribute("type", this.getStrategyType());
        xml.rightAngleBracket();
        {
            // The push element carries its settings as attributes, and the booleans are turned
            // into the strings "true" or "false".
            xml.halfOpenElement("push");
            xml.attribute("type", this.getPushType());
            xml.attribute("isActive", String.valueOf(this.isActive()));
            xml.attribute("refreshToken", String.valueOf(this.getUpdatePushToken()));
            xml.rightAngleBracket();
            {
                String token = this.getDeviceToken();
                // The device token and the message digest flag are written as text of child
                // elements, not as attributes.
                xml.openElement("deviceToken");
                xml.append(token);
                xml.closeElement("deviceToken");

                xml.openElement("deviceId");
                xml.append(this.getDeviceToken());
                xml.closeElement("deviceId");

                xml.openElement("isShowMsgDigest");
                xml.append(String.valueOf(this.isShowMsgDigest()));
                xml.closeElement("isShowMsgDigest");

                // TextUtils.isEmpty treats null and "" alike, so either value leaves out the whole
                // badgeBase element.
                if (!TextUtils.isEmpty(badgeBase)) {
                    xml.openElement("badgeBase");
                    xml.append(this.getBadgeBase());
                    xml.closeElement("badgeBase");
                }
            }
            xml.closeElement("push");

        }
        // The push element has to be closed before setPacketStrategy so the nesting stays
        // balanced.
        xml.closeElement("setPacketStrategy");

        return xml;
    }

    /**
     * Each constant pairs a string form with an integer code. getName returns the string form,
     * which differs from Enum.name(): CALL_EVENT.getName() is "callEvent", while name() gives
     * "CALL_EVENT".
     */
    public static enum MessageType {
        //   <msg name="default"/>
        //    <msg name="callEvent"/>
        //    <msg name="sipCall"/>
        //    <msg name="offline"/>
        //    <msg name="ack"/>
        //    <msg name="ping"/>
        //    <msg name="pong"/>
        //    <msg name="clear"/>
        //    <msg name="urgentNotice"/>
        DEFAULT("default", 0),
        CALL_EVENT("callEvent", 1),
        SIP_CALL("sipCall", 2),
        OFFLINE("offline", 3),
        ACK("ack", 4),
        PING("ping", 5),
        PONG("pong", 6),
        CLEAR("clear", 7),
        URGENT_NOTICE("urgentNotice", 8);

        private final String name;
        private final int value;

        private MessageType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Scans the values in declaration order for a matching code and returns DEFAULT when none
         * matches, so fromInt(9) or fromInt(-1) gives DEFAULT.
         */
        public static MessageType fromInt(int i) {
            for (MessageType t : values()) {
                if (t.getValue() == i) {
                    return t;
                }
            }
            return DEFAULT;
        }
    }

    public static enum PushType {
        APNS_DEV("apnsDev", 0),
        APNS("apns", 1);

        private final String name;
        private final int value;

        private PushType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Falls back to APNS_DEV when no code matches, so fromInt(5) returns the constant whose
         * code is 0.
         */
        public static PushType fromInt(int i) {
            for (PushType t : values()) {
                if (t.getValue() == i) {
                    return t;
                }
            }
            return APNS_DEV;
        }
    }

    public static enum Sound {
        //none(无), default(默认), other(其他)
        DEFAULT("default", 0),
        NONE("none", 1),
        OTHER("other", 2);

        private final String name;
        private final int value;

        private Sound(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Unmatched codes map to DEFAULT, whose code is 0, so fromInt(3) returns DEFAULT.
         */
        public static Sound fromInt(int i) {
            for (Sound t : values()) {
                if (t.getValue() == i) {
                    return t;
                }
            }
            return DEFAULT;
        }
    }

    public static enum StrategyType {
        NORMAL("normal", 0),
        GZB_PUSH("gzbPush", 1);

        private final String name;
        private final int value;

        private StrategyType(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Unlike the other enums, the fallback here is GZB_PUSH (code 1), not the code-0 constant.
         * For example, fromInt(2) returns GZB_PUSH, not NORMAL.
         */
        public static StrategyType fromInt(int i) {
            for (StrategyType t : values()) {
                if (t.getValue() == i) {
                    return t;
                }
            }
            return GZB_PUSH;
        }
    }
}
