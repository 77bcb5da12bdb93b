/*
 * Tracks one user's ClientStatus for four client types and combines them into a single StatusType.
 * Each slot starts as UNAVAILABLE and is replaced by setStatus, which routes on the status's
 * client type. getStatusType then applies a fixed priority with the mobile clients first.
 */
package com.syvitec.sdk.contact.data;

public class UserOnLineStatus
{
    private String userId;

    private ClientStatus pc = null;

    private ClientStatus android = null;

    private ClientStatus ios = null;

    private ClientStatus android_ip = null;

    public UserOnLineStatus(String userId)
    {
        this.userId = userId;

        pc = new ClientStatus(ClientStatus.ClientType.Windows);
        android = new ClientStatus(ClientStatus.ClientType.Android);
        ios = new ClientStatus(ClientStatus.ClientType.IOS);
        android_ip = new ClientStatus(ClientStatus.ClientType.Android_IP);
    }

    public String getUserId()
    {
        return userId;
    }

    /**
     * status must not be null. An error-typed or unknown client type matches no case and is
     * dropped, leaving every slot unchanged.
     */
    public void setStatus(ClientStatus status)
    {
        switch (status.getClientType())
        {
            case ClientStatus.ClientType.Android:
            {
                android = status;
                break;
            }
            case ClientStatus.ClientType.IOS:
            {
                ios = status;
                break;
            }
            case ClientStatus.ClientType.Windows:
            {
                pc = status;
                break;
            }
            case ClientStatus.ClientType.Android_IP:
            {
                android_ip = status;
                break;
            }
        }
    }

    /**
     * Any online mobile client wins over the PC: android AVAILABLE with pc AWAY gives
     * STATUS_MOBILE_ONLINE. Only four results are possible here, and STATUS_PC_DISCONNECT and
     * STATUS_MOBILE_DISCONNECT are never returned.
     */
    public StatusType getStatusType()
    {
        if (android.isOnLine() || ios.isOnLine() || android_ip.isOnLine())
        {
            return StatusType.STATUS_MOBILE_ONLINE;
        }
        else
        {

            if (pc.isOnLine())
            {
                return StatusType.STATUS_PC_ONLINE;
            }
            else
            {
                // AWAY is not online by isOnLine, so it is checked on its own and only for the PC.
                // A mobile client that is away counts as disconnected.
                if (pc.getStatus() == ClientStatus.Status.AWAY)
                {
                    return StatusType.STATUS_PC_AWAY;
                }
                else
                {
                    return StatusType.STATUS_DISCONNECT;
                }
            }
        }
    }

    public ClientStatus getPCStatus()
    {
        return pc;
    }

    @Override
    public String toString()
    {
        return "UserOnLineStatus{"
                + "userId='" + userId + '\''
                + ", pc=" + pc
                + ", android=" + android
                + ", ios=" + ios
                + '}';
    }
}
