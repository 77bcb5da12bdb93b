/*
 * Models the online state of one client type of a contact, built from XMPP presence stanzas.
 * fromPresence derives a Status from the presence type and mode, then picks a client type from the
 * resource part of the sender address. An unknown resource or any failure gives an error-typed,
 * UNAVAILABLE status. Status converts both ways between presence modes and its own values, and
 * ClientType holds the integer codes and parses them from lowercase names. Fields are set only in
 * the constructors.
 */
package com.syvitec.sdk.contact.data;

import android.text.TextUtils;

import org.jivesoftware.smack.packet.Presence;
import org.jxmpp.util.XmppStringUtils;

public class ClientStatus
{
    private Status mStatus;

    private int mClientType;

    /**
     * Starts as UNAVAILABLE, the state used for a client type with no presence seen yet and for
     * unrecognised resources.
     */
    public ClientStatus(int clientType)
    {
        this(Status.UNAVAILABLE, clientType);
    }

    public ClientStatus(Status status, int clientType)
    {
        mStatus = status;
        mClientType = clientType;
    }

    public Status getStatus()
    {
        return mStatus;
    }

    /**
     * Only the two available states count as online. AWAY and BUSY count as offline here, so
     * UserOnLineStatus checks AWAY on its own.
     */
    public boolean isOnLine()
    {
        return mStatus == Status.AVAILABLE || mStatus == Status.AVAILABLE_FOR_CHAT;
    }

    public int getClientType()
    {
        return mClientType;
    }

    @Override
    public String toString()
    {
        return "ClientStatus{"
                + "mStatus=" + mStatus
                + ", mClientType=" + mClientType
                + '}';
    }

    public static ClientStatus fromPresence(Presence presence)
    {

        Status status = Status.fromPresence(presence);

        ClientStatus clientStatus = null;
        try
        {
            // The resource is parsed from the sender address again in each branch, and matching is
            // exact and case-sensitive: a resource of "uc" gives Windows, while "UC" falls to the
            // error case.
            if("uc".equals(XmppStringUtils.parseResource(presence.getFrom().toString()))) {
                clientStatus = new ClientStatus(status, ClientStatus.ClientType.Windows);
            } else if ("UC_Mobile".equals(XmppStringUtils.parseResource(presence.getFrom().toString()))) {
                clientStatus = new ClientStatus(status, ClientStatus.ClientType.Android);
            } else if ("qx_iOS".equals(XmppStringUtils.parseResource(presence.getFrom().toString()))) {
                clientStatus = new ClientStatus(status, ClientStatus.ClientType.IOS);
            } else if ("qx_and_ft".equals(XmppStringUtils.parseResource(presence.getFrom().toString()))) {
                clientStatus = new ClientStatus(status, ClientStatus.ClientType.Android_IP);
            }else {
                // An unknown resource discards the status derived above and keeps UNAVAILABLE.
                clientStatus = new ClientStatus(ClientStatus.ClientType.error);
            }
        }
        catch (Exception e)
        {
            // Any exception thrown while reading the sender address gives the error client type
            // instead of propagating.
            e.printStackTrace();
            clientStatus = new ClientStatus(ClientStatus.ClientType.error);
        }
        return clientStatus;
    }

    public static enum Status
    {
        //以下枚举值顺序不能改
        BUSY,
        AWAY,
        UNAVAILABLE,
        AVAILABLE,
        AVAILABLE_FOR_CHAT;

        public static Status fromPresence(Presence presence)
        {
            // The unavailable presence type wins over any mode, so an unavailable presence that
            // carries mode away still gives UNAVAILABLE.
            if (presence.getType().equals(Presence.Type.unavailable))
            {
                return UNAVAILABLE;
            }

            Presence.Mode mode = presence.getMode();

            // An available presence with no mode is treated as plain AVAILABLE.
            if (mode == null)
            {
                return AVAILABLE;
            }

            switch (mode)
            {
                case available:
                    return AVAILABLE;
                case away:
                    return AWAY;
                case chat:
                    return AVAILABLE_FOR_CHAT;
                // dnd maps to UNAVAILABLE and xa to BUSY, and toPresenceMode maps them back the
                // same way.
                case dnd:
                    return UNAVAILABLE;
                case xa:
                    return BUSY;
                default:
                    return UNAVAILABLE;
            }
        }

        /**
         * Matches the lowercase presence mode names. value must not be null, and any other string,
         * including an empty one, gives UNAVAILABLE.
         */
        public static Status fromString(String value)
        {
            return value.equals("chat") ? AVAILABLE_FOR_CHAT :
                    value.equals("away") ? AWAY :
                            value.equals("xa") ? BUSY :
                                    value.equals("dnd") ? UNAVAILABLE :
                                            value.equals("available") ? AVAILABLE :
                                                    UNAVAILABLE;
        }

        /**
         * Reverses the mode mapping in fromPresence. Every constant has a case, so no constant
         * returns null, and UNAVAILABLE goes out as dnd rather than as an unavailable presence
         * type.
         */
        public Presence.Mode toPresenceMode()
        {
            Presence.Mode mode = null;
            switch (this)
            {
                case AVAILABLE:
                    mode = Presence.Mode.available;
                    break;
                case AVAILABLE_FOR_CHAT:
                    mode = Presence.Mode.chat;
                    break;
                case AWAY:
                    mode = Presence.Mode.away;
                    break;
                case BUSY:
                    mode = Presence.Mode.xa;
                    break;
                case UNAVAILABLE:
                    mode = Presence.Mode.dnd;
                    break;
            }

            return mode;
        }
    }

    public static final class ClientType
    {
        /**
         * Each code is a distinct power of two, and error is zero for unknown or unparsed clients.
         */
        public static final int error = 0x00;
        public static final int Android = 0x01;
        public static final int IOS = 0x02;
        public static final int Windows = 0x04;
        public static final int Android_IP = 0x08;

        /**
         * Matching is exact and case-sensitive: "android" gives Android, while "Android", null or
         * empty give error.
         */
        public static int getTypeFromStr(String value) {
            if (!TextUtils.isEmpty(value)) {
                if (value.equals("android")) {
                    return Android;
                } else if (value.equals("ios")) {
                    return IOS;
                } else if (value.equals("windows")) {
                    return Windows;
                } else if (value.equals("android_ip")) {
                    return Android_IP;
                } else {
                    return error;
                }
            } else {
                return error;
            }
        }

        public ClientType()
        {

        }
    }
}
