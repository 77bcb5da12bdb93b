package com.renlelia.gzb.utils.glide;

/**
 * Image size asked of the file server through the "thumbnail" query parameter of a download URL.
 */
public enum ThumbnailType {
    SMALL("small"),
    MIDDLE("middle"),
    LARGE("large");

    private final String name;

    ThumbnailType(String name) {
        this.name = name;
    }

    /**
     * @return The value of the "thumbnail" query parameter.
     */
    public String getName() {
        return name;
    }
}
