package com.renlelia.gzb.search2.core;

/**
 * 类型 枚举
 */
public enum SearchCategory {
    /**
     * Order here carries no priority; callers pass an explicit priority list.
     */
    NAME,// 姓名
    ENGLISH_NAME,// 英文名
    SHORT_PY,// 简写 拼音
    FULL_PY,// 拼音
    PHONE,// 手机号码
    EXTPHONE,// 分机
    CONTENT,// 聊天内容相关
    TITLE//标题
}
