package com.syvitec.sdk.http;

/**
 * State of one HTTP file transfer, shared by the uploader, the downloader and their progress
 * listeners.
 * <p>
 * id is the local key (usually the message id) that also tags the HTTP call; fileId is the id
 * the server gives the file after an upload. transferSize counts the bytes already moved and is
 * the resume offset; fileSize is the expected total, and contentLength the length of the body in
 * the current HTTP call. progress runs from 0.0 to 1.0.
 */
public class HttpCacheFile {

    /**
     * What kind of content the transfer carries.
     */
    public enum CacheType {
        FILE, IMAGE, VOICE, VIDEO
    }

    private String id;
    private String fileId;
    private String name;
    private String path;
    private String url;
    private String cookie;
    private CacheType cacheType = CacheType.FILE;
    private long fileSize;
    private long transferSize;
    private long contentLength = -1L;
    private double progress;
    private boolean done;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Local file the bytes are read from or written to.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Cookie header sent with a download, when the server needs one.
     */
    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public CacheType getCacheType() {
        return cacheType;
    }

    public void setCacheType(CacheType cacheType) {
        this.cacheType = cacheType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getTransferSize() {
        return transferSize;
    }

    public void setTransferSize(long transferSize) {
        this.transferSize = transferSize;
    }

    /**
     * Body length of the current call; -1 while unknown.
     */
    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    /**
     * True when the server already holds this file, so the transfer can be skipped.
     */
    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    @Override
    public String toString() {
        return "HttpCacheFile{id='" + id + "', fileId='" + fileId + "', name='" + name
                + "', path='" + path + "', cacheType=" + cacheType
                + ", fileSize=" + fileSize + ", transferSize=" + transferSize
                + ", contentLength=" + contentLength + ", progress=" + progress
                + ", done=" + done + '}';
    }
}
