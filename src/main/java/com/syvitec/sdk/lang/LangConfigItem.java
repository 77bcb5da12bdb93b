package com.syvitec.sdk.lang;

/**
 * One text of a language package: the entity id (e.g. "vcard.personal.name"), the language code
 * (zh-CN, zh-TW, en-US) and the text.
 */
public class LangConfigItem {
    private String id;
    private String lang;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "LangConfigItem{id=" + id + ", lang=" + lang + ", value=" + value + '}';
    }
}
