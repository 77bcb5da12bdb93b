/*
 * Maps the string codes for how participants are notified (not at all, by instant message, by
 * email) to constants and back.
 */
package com.syvitec.sdk.conf.type;

public enum NotifyMethod
{
    NOT_NOTIFY("0"), /* 不提示 */
    BY_MESSAGE("1"), /* 即时消息方式 */
    BY_EMAIL("2"); /* Email方式 */

    String value = "";

    NotifyMethod(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }

    /**
     * Only an exact string match succeeds. Any other value, including null, raises
     * EnumConstantNotPresentException.
     */
    public static NotifyMethod fromString(String value)
    {
        for (NotifyMethod type : NotifyMethod.values())
        {
            if (type.value.equals(value))
                return type;
        }

        throw new EnumConstantNotPresentException(NotifyMethod.class, String.valueOf(value));
    }
}
