/*
 * Maps the string codes "0" to "5" for conference kinds to constants and back.
 */
package com.syvitec.sdk.conf.type;

public enum ConfType
{
    IMMEDIATELY("0"), /* 即时会议 */
    DISCUSS("1"), /* 讨论会议 */
    SPEECH("2"), /* 演说会议 */
    CYCLE("3"), /* 循环会议 */
    COMMON("4"), /* 普通会议 */
    APPOINT("5"); /* 预约会议 */

    String value;

    ConfType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return this.value;
    }

    /**
     * Matches by exact string equality, so "00" or a null argument finds nothing and raises
     * EnumConstantNotPresentException.
     */
    public static ConfType fromString(String value)
    {
        for (ConfType type : ConfType.values())
        {
            if (type.value.equals(value))
                return type;
        }

        throw new EnumConstantNotPresentException(ConfType.class, String.valueOf(value));
    }
}
