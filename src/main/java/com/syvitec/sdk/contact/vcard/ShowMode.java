package com.syvitec.sdk.contact.vcard;

/**
 * How a vCard field (mobile, position, extension attribute...) may be shown to other users. The
 * value is the string the server sends in the "showMode" meta attribute and the one stored in the
 * local tables (vcards.mobileShow, contactexts.showmode, metas).
 */
public enum ShowMode {
    SHOW("show"),
    HIDE("hide");

    private final String value;

    ShowMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact match on the wire value. Anything else, null included, throws
     * EnumConstantNotPresentException; callers fall back to SHOW.
     */
    public static ShowMode fromString(String value) {
        for (ShowMode mode : values()) {
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        throw new EnumConstantNotPresentException(ShowMode.class, String.valueOf(value));
    }

    @Override
    public String toString() {
        return value;
    }
}
