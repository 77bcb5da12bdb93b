package com.ralnebex.redpacketsdk.bean;

/**
 * One failed red packet request, as written to the error log file: the log type, the request
 * URL, the time (ms, as text), the message and the request id.
 */
public class ErrorLogBean {
    public String type;
    public String url;
    public String time;
    public String message;
    public String requestId;

    public ErrorLogBean() {
    }

    public ErrorLogBean(String type, String url, String time, String message, String requestId) {
        this.type = type;
        this.url = url;
        this.time = time;
        this.message = message;
        this.requestId = requestId;
    }

    @Override
    public String toString() {
        return "ErrorLogBean{type=" + type + ", url=" + url + ", time=" + time + ", message=" + message
                + ", requestId=" + requestId + '}';
    }
}
