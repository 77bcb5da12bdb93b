package com.syvitec.sdk.chatmessage;

/**
 * 文件/图片/语音/视频的传输状态.
 * The integer values are stored in the transfer_status columns (default 0 = INIT), so they must
 * stay unique and unchanged.
 */
public enum TransferStatus {
    /**
     * 未开始传输
     */
    INIT(0),
    /**
     * 开始传输
     */
    START(1),
    /**
     * 传输中
     */
    PROGRESS(2),
    /**
     * 传输完成
     */
    FINISH(3),
    /**
     * 传输失败
     */
    ERROR(4),
    /**
     * 传输取消
     */
    CANCEL(5),
    /**
     * 文件不存在(服务器或本地已删除)
     */
    NOT_EXIST(6);

    private final int intValue;

    TransferStatus(int intValue) {
        this.intValue = intValue;
    }

    public int getValue() {
        return intValue;
    }

    /**
     * Unknown values (e.g. a corrupt column) map to INIT, so callers always get a usable status.
     */
    public static TransferStatus fromInt(int intValue) {
        for (TransferStatus status : values()) {
            if (status.getValue() == intValue) {
                return status;
            }
        }
        return INIT;
    }
}
