package com.renlelia.gzb.model;

/**
 * A video on the device, as the media picker lists it: its file, when it was taken and how long
 * it runs.
 */
public class LocalVideo {

    private String path;
    private String name;
    /**
     * When the video was taken, in milliseconds since the epoch.
     */
    private long time;
    /**
     * Length in milliseconds.
     */
    private long duration;
    private long size;

    public LocalVideo() {
    }

    public LocalVideo(String path, String name, long time, long duration) {
        this.path = path;
        this.name = name;
        this.time = time;
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Videos are the same when their paths are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalVideo)) {
            return false;
        }
        LocalVideo other = (LocalVideo) o;
        return path != null && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
