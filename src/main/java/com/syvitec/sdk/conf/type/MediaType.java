/*
 * Maps the media string codes "0", "1" and "2" to audio, video and multimedia constants and back.
 */
package com.syvitec.sdk.conf.type;

public enum MediaType
{
    AUDIO("0"), VIDEO("1"), MULTI("2");

    /**
     * 0表示音频，1表示视频，2表示多媒体
     */
    String value = "";

    private MediaType(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * Any other string, or null, raises EnumConstantNotPresentException rather than returning a
     * default.
     */
    public static MediaType fromString(String value)
    {
        for (MediaType type : MediaType.values())
        {
            if (type.value.equals(value))
            {
                return type;
            }
        }
        throw new EnumConstantNotPresentException(MediaType.class, String.valueOf(value));
    }
}
