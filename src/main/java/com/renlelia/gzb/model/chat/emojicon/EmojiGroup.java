/*
 * Groups emojis for display, pairing the list with either a drawable icon or a text name and a
 * type.
 */
package com.renlelia.gzb.model.chat.emojicon;

import java.util.List;

/**
 * emoji表情分组类
 *
 */
public class EmojiGroup {
    private int icon;
    private String name;
    private GzbEmojicon.Type type;
    private List<GzbEmojicon> emojis;

    /**
     * Leaves type null and icon 0 until the setters run, as BigExpressionCatalog does.
     */
    public EmojiGroup() {
    }

    /*普通emoji表情构建分组*/
    public EmojiGroup (int icon, List<GzbEmojicon> emojis) {
        this.icon = icon;
        this.name = null;
        // Stores the caller's list itself, not a copy.
        this.emojis = emojis;
        this.type = GzbEmojicon.Type.NORMAL;
    }

    /*大表情构建分组*/
    public EmojiGroup (int icon, List<GzbEmojicon> emojis, GzbEmojicon.Type type) {
        this.icon = icon;
        this.name = null;
        this.emojis = emojis;
        this.type = type;
    }

    /*自定义的构建分组*/
    public EmojiGroup (String name, List<GzbEmojicon> emojis, GzbEmojicon.Type type) {
        // This is the only way to set name, since it has no setter. Icon-based constructors leave
        // name null instead.
        this.icon = 0;
        this.name = name;
        this.emojis = emojis;
        this.type = type;
    }

    public List<GzbEmojicon> getEmojis() {
        return emojis;
    }

    public void setEmojis(List<GzbEmojicon> emojis) {
        this.emojis = emojis;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public GzbEmojicon.Type getType() {
        return type;
    }

    public void setType(GzbEmojicon.Type type) {
        this.type = type;
    }
}
