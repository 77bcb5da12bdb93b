package org.fenvifen.jni;

/**
 * 定义事件类型
 */
public enum EventType {
    /** 网络事件 */
    NET_MSG,
    /** 网络已重连 */
    NET_ON_RECONNECTED,
    /** 服务器连接中 */
    NET_ON_CONNECTING,
    /** 服务器繁忙 */
    NET_ON_BUSY,
    /** 服务器连接失败 */
    NET_ON_FAILED,
    /** 服务器连接成功 */
    NET_ON_CONNECTED,
    /** 服务器已经断开 */
    NET_ON_DISCONNECTED,

    /** 登陆事件 */
    LOGIN_MSG,
    /** 客户端登录成功 */
    LGN_ON_LOGIN,
    /** 客户端退出 */
    LGN_ON_LOGOUT,
    /** 设备登录 */
    LGN_ON_DEV_LOGIN,
    /** 设备登出 */
    LGN_ON_DEV_LOGOUT,
    /** 设备上线 */
    LGN_ON_DEV_ONLINE,
    /** 设备下线 */
    LGN_ON_DEV_OFFLINE,


    /** 系统数据 */
    SYS_MSG,
    /** 在线用户数 */
    SYS_ON_ONLINE_USER_CNT,

    /** 共享数据开始 */
    SYS_ON_SVR_ITEM,
    /** 共享数据结束 */
    SYS_ON_SVR_ITEM_END,

    /** 服务状态 */
    SYS_ON_STATUS,
    /** 部门组织信息开始 */
    SYS_ON_GROUP_ITEM,
    /** 部门组织信息结束 */
    SYS_ON_GROUP_ITEM_END,
    /**部门组织信息增加 */
    SYS_ON_GROUP_ADD,
    /**部门组织信息移除 */
    SYS_ON_GROUP_REMOVE,
    /**联系人状态改变 */
    SYS_ON_CONTACT_CHANGE,
    /**联系人开始 */
    SYS_ON_CONTACT_ITEM,
    /**联系人状态结束 */
    SYS_ON_CONTACT_ITEM_END,
    /**添加联系人 */
    SYS_ON_CONTACT_ADMIT,

    /**企业通讯录信息*/
    SYS_ON_ORG_ITEM,
    /**企业通讯录信息 结束*/
    SYS_ON_ORG_ITEM_END,
    /**部门信息*/
    SYS_ON_ORG_DEPART_ITEM,
    /**部门信息 结束*/
    SYS_ON_ORG_DEPART_ITEM_END,
    /**部门用户信息*/
    SYS_ON_ORG_DEPART_USER_ITEM,
    /**部门用户信息 结束*/
    SYS_ON_ORG_DEPART_USER_ITEM_END,

    /**
     * Handlers send msg.what as ordinal(), so the declaration order is the wire value. Inserting,
     * removing or reordering constants shifts every later code. Add new ones only at the end.
     */
    SYS_ON_ORG_LIST_END,
    /**联系人申请 */
    SYS_ON_CONTACT_APPLY,

    /**联系人删除 */
    SYS_ON_CONTACT_REMOVE,

    /**联系人搜索开始 */
    SYS_ON_SEARCH_CONTACT_ITEM,
    /**联系人搜索结束 */
    SYS_ON_SEARCH_CONTACT_END,

    /** 开始呼叫通知 */
    SYS_ON_START_CALL,
    /** 挂断呼叫通知 */
    SYS_ON_HANGUP_CALL,
    /** 处理呼叫通知 */
    SYS_ON_PROCESS_CALL,
    /** 会议房间呼叫通知 */
    SYS_ON_REQ_JOIN_CONF,

    /**会议房间信息开始 */
    SYS_ON_ROOM_ITEM,
    /**会议房间信息结束 */
    SYS_ON_ROOM_ITEM_END,
    /**进入房间 */
    SYS_ON_ROOM_ENTER,
    /** 离开房间 */
    SYS_ON_ROOM_EXIT,
    /** 房间邀请 */
    SYS_ON_ROOM_INVITE,
    /**房间拒绝邀请*/
    SYS_ON_ROOM_REJECT,
    /**房间成员状态*/
    SYS_ON_ROOM_MEM_STATUS,
    /**房间成员分组信息*/
    SYS_ON_ROOM_GROUP_ITEM,
    /**房间成员信息开始*/
    SYS_ON_ROOM_MEMBER_ITEM,
    /**房间成员信息结束*/
    SYS_ON_ROOM_MEMBER_ITEM_END,
    /**房间电子白板信息开始*/
    SYS_ON_ROOM_CARD_ITEM,
    /**房间电子白板信息结束*/
    SYS_ON_ROOM_CARD_ITEM_END,
    /**房间详细状态*/
    SYS_ON_ROOM_BCCARD,
    /**房间成员状态*/
    SYS_ON_ROOM_CCCARD,
    /**房间当前屏信息*/
    SYS_ON_ROOM_SET_CURSCRN_ID,
    /** 房间拖动屏幕**/
    SYS_ON_ROOM_DRAG_WINDOW,
    /**房间屏幕布局*/
    SYS_ON_ROOM_SET_TEMPLET,
    /**房间成员全屏*/
    SYS_ON_ROOM_SET_FULLSCREEN,
    /**房间成员聊天*/
    SYS_ON_ROOM_MSG,
    /**房间成员发言*/
    SYS_ON_ROOM_START_HANDLE,
    SYS_ON_ROOM_STOP_HANDLE,

    /** 3G结点在线*/
    SYS_ON_3G_CH_ONLINE,
    /** 3G结点离线 */
    SYS_ON_3G_CH_OFFLINE,
    /**接收服务器ok告知*/
    SYS_ON_RECV_AV_SET,
    /**接收服务器ok告知*/
    SYS_ON_RECV_MPS_AV_SET,
    /*接收自定义信息*/
    SYS_ON_USER_DATA,

    /*接收系统用户图标*/
    SYS_ON_USER_IMAGE,

    /**收到移动端抢占*/
    SYS_ON_MOBILE_APPLAY,
    /**收到移动端"允许抢占"*/
    SYS_ON_MOBILE_HANDLE_APPLAY,
    /**收到移动端释放控制*/
    SYS_ON_MOBILE_RELEASE_CONTROL,
    /**收到移动端App转至后台*/
    SYS_ON_APP_BACK_STAGE,
    /**
     * Everything after this point keeps its ordinal only if nothing above it is added.
     */
    SYS_ON_APPOINTMEM_INFO,
    /** 监控事件 */
    MON_MSG,

    MON_ON_DEV_DATA,

    MON_ON_P2PAUDIO,
    /**监控音频开始*/
    MON_ON_AUDIO_START,
    /**监控音频停止*/
    MON_ON_AUDIO_STOP,

    MON_ON_AUDIO_CHANGE,

    MON_ON_GRP_INFO,
    /**监控组信息 结束*/
    MON_ON_GRP_INFO_END,
    /**监控通道列表信息*/
    MON_ON_CHL_INFO,
    /**监控通道信息*/
    MON_ON_CHL_INFO_STATUS,
    /**监控通道列表信息 结束*/
    MON_ON_CHL_INFO_END,
    /**监控设备信息*/
    MON_ON_DEV_INFO,
    /**监控设备信息 结束*/
    MON_ON_DEV_INFO_END,
    /**监控设备数量信息*/
    MON_ON_DEV_COUNT,
    /**监控设备数量信息 结束*/
    MON_ON_DEV_COUNT_END,

    MON_ON_UPDATE_TIME,


    /**监控设备搜索信息*/
    MON_ON_SEARCH_DEV,
    /**监控设备搜索信息 结束*/
    MON_ON_SEARCH_DEV_END,
    /**热点信息*/
    MON_ON_HOTSPOT_INFO,
    /**热点信息 结束*/
    MON_ON_HOTSPOT_INFO_END,

    /** 应用事件 */
    APP_MSG,
    /** 视频设置 */
    APP_SET_VIDEO_SET,

    /** 操作登录 */
    APP_DO_LOGIN,

    /** 操作注销 */
    APP_DO_LOGOUT,

    /** 操作系统设备登录 */
    APP_DO_DEV_LOGIN,

    /** 操作系统设备注销 */
    APP_DO_DEV_LOGOUT,

    /** 操作系统设备下线 */
    APP_DO_DEV_OFFLINE,

    /** 操作系统设备上线 */
    APP_DO_DEV_ONLINE,

    /** 操作建立P2P通信*/
    APP_DO_START_P2PCHAT,

    /** 操作关闭P2P通信 */
    APP_DO_STOP_P2PCHAT,

    /** 操作进入房间*/
    APP_DO_ENTER_ROOM,

    /** 操作关闭房间 */
    APP_DO_EXIT_ROOM,

    /**操作更新会场*/
    APP_DO_UPDATE_ROOM,

    /**切换监控视频*/
    APP_DO_UPDATE_MON_CAM,

    /**操作打开本地发送*/
    APP_DO_OPEN_SENDER,

    /**操作关闭本地发送*/
    APP_DO_CLOSE_SENDER,

    /**操作打开本地接收*/
    APP_DO_OPEN_RECV,

    /**操作关闭本地接收*/
    APP_DO_CLOSE_RECV,

    /**操作显示数据*/
    APP_DO_FEEDBACK,

    /**操作停止显示数据*/
    APP_DO_CLOSE_FEEDBACK,

    /**操作停止代码发送*/
    APP_DO_STOP_PRO,

    /** 操作打开主讲屏*/
    APP_DO_SHOW_PSCREEN,

    /** 操作关闭主讲屏*/
    APP_DO_HIDE_PSCREEN,

    /**操作禁止发言*/
    APP_DO_CHECK_HANDSUP,

    /**操作举手*/
    APP_DO_UNCHECK_HANDSUP,

    /** 操作关闭监控窗口*/
    APP_DO_CLOSE_MON,

    /** 操作打开监控窗口*/
    APP_DO_OPEN_MON,

    /** 显示监控窗口的屏幕序列号*/
    APP_DO_SHOW_MON_SCREEN_NO,

    /** 显示监控窗口的屏幕*/
    APP_DO_SHOW_MON_SCREEN,

    /** 发送显示监控窗口的屏幕前清屏*/
    APP_DO_SEND_MON_SCREEN,

    /** 操作打开PTZ窗口*/
    APP_DO_ON_PTZ,

    /** 操作关闭PTZ窗口*/
    APP_DO_CLOSE_PTZ,

    /** 显示显示界面*/
    VIEW_FUNDISPLAY,
    /** 显示导航界面*/
    VIEW_FUNNAV,
    /**显示讨论区*/
    VIEW_DISCUSS,
    /**房间成员设置*/
    VIEW_ROOM_MEMBER_SET,


    /**
     * The native side never sends these VIEW_ and APP_ constants; they are only used inside the
     * app, but they still share the ordinal space.
     */
    APP_PTZ_MON,

    APP_PTZ_MEETING,

    VIEW_MGC,

    VIEW_FORMWORK,

    APP_DO_CLOSE_MGC,
    APP_DO_OPEN_MGC,
    REC_SERVER_STATUS,
    EXT_ROOM_INFO,

    EXT_DEV_VIDEO,
    /**断开会场*/
    EXT_DISCONNECT_DV,

    APP_PTT_CHL_INDEX,

    APP_DO_CONN_DV,
    /**  操作断开DV */
    APP_DO_DISCONN_DV,
    /**  操作切换到本地图像 */
    APP_DO_LOCAL_MODE,
    /**  操作切换到DV图像 */
    APP_DO_DV_MODE,
    /**  操作切换DV地址代码  */
    APP_DO_DV_CHANGE,
    /**  操作发命令给DV */
    APP_DO_DV_DATA,
}
