// Stand-in for com.umeng.socialize.media.UMWeb (Umeng share SDK, not served by Maven Central):
// a web link to share.
package com.umeng.socialize.media;

import android.content.Intent;

public class UMWeb {
    private final String url;
    private String title;
    private String description;
    private UMImage thumb;

    public UMWeb(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }

    /** Puts the link into a share intent: the title as subject, the description (if any) and URL as text. */
    public void putInto(Intent send) {
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.putExtra(Intent.EXTRA_TEXT, description == null ? url : description + "\n" + url);
    }

    @Override
    public String toString() {
        return "UMWeb{url=" + url + ", title=" + title + ", description=" + description
                + (thumb != null ? ", thumb" : "") + "}";
    }
}
