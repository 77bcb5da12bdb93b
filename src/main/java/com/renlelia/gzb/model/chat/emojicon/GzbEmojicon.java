/*
 * A mutable holder for one emoji: its drawable id, code, grid position, identity code, type, local
 * image paths and SDK metadata. The catalogs create instances through the three-argument
 * constructor and fill in the remaining fields afterwards.
 */
package com.renlelia.gzb.model.chat.emojicon;

import com.syvitec.sdk.emoji.EmojiItemMetaData;

/**
 * 表情信息
 *
 */
public class GzbEmojicon {
    /**
     * Big expressions get "1001" upward from BigExpressionCatalog. NormalEmojiCatalog leaves it
     * null.
     */
    private String identityCode;
    /*资源的id*/
    private int icon;
    /**
     * Set from BigExpressionCatalog's positions array. It stays 0 for emojis built by
     * NormalEmojiCatalog.
     */
    private int position;
    private String code;
    private String name;
    private Type type;
    /**icon本地存储的url*/
    private String iconPath;
    /**大图本地存储的url*/
    private String bigIconPath;

    /**
     * Selects between the ordinary emoji set and the big-expression set. EmojiGroup also uses it
     * to tag a whole group.
     */
    public static enum Type {
        NORMAL, BIG_EXPRESSION;
    }

    private EmojiItemMetaData emojiItemMetaData;


    /**
     * Leaves every field null or 0, including type.
     */
    public GzbEmojicon() {
    }

    /**
     * The other fields (identity code, position, name, paths, metadata) keep their defaults until
     * their setters are called.
     */
    public GzbEmojicon(int icon, String code, Type type) {
        this.icon = icon;
        this.code = code;
        this.type = type;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public String getIconPath(){
        return iconPath;
    }

    public void setIconPath(String iconPath){
        this.iconPath = iconPath;
    }

    public String getBigIconPath(){
        return bigIconPath;
    }

    public void setBigIconPath(String bigIconPath){
        this.bigIconPath = bigIconPath;
    }

    public String getIdentityCode() {
        return identityCode;
    }

    public void setIdentityCode(String identityCode) {
        this.identityCode = identityCode;
    }
    /**
     * 配置表情元数据
     */
    public EmojiItemMetaData getEmojiItemMetaData() {
        return emojiItemMetaData;
    }

    public void setEmojiItemMetaData(EmojiItemMetaData emojiItemMetaData) {
        this.emojiItemMetaData = emojiItemMetaData;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("GzbEmojicon{");
        sb.append("identityCode='").append(identityCode).append('\'');
        sb.append(", icon=").append(icon);
        sb.append("").append(position);
        sb.append("").append(code).append('\'');
        sb.append(", name='").append(name).append('\'');
        sb.append(", type=").append(type);
        sb.append(", iconPath='").append(iconPath).append('\'');
        sb.append(", bigIconPath='").append(bigIconPath).append('\'');
        sb.append(", emojiItemMetaData=").append(emojiItemMetaData);
        sb.append('}');
        return sb.toString();
    }
}
