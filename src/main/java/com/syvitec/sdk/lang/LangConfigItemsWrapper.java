/*
 * Holds one entity's text in several languages, keyed by language code, and picks the text to show
 * for the device language. Values are set through setLangItem and read back by code, with ""
 * returned for any language that has not been set.
 */
package com.syvitec.sdk.lang;

import android.content.Context;

import com.syvitec.sdk.utils.LanguageUtils;

import java.util.HashMap;
import java.util.Map;

public class LangConfigItemsWrapper {
    public static final String EN   = "en-US"; /* 英文 */
    public static final String CN   = "zh-CN"; /* 简体中文 */
    public static final String TW   = "zh-TW"; /* 繁体中文 */

    /**
     * Holds one item per language code; setting the same code again replaces the earlier item.
     */
    private Map<String, LangConfigItem> languages = new HashMap<>();

    /**
     * 获取对应语言的文本<br>
     * EN[英文], CN[简体中文], TW[繁体中文]
     */
    public String getLanguage(String language) {
        LangConfigItem item = languages.get(language);
        return item != null ? item.getValue() : "";
    }

    public void setLangItem(String id, String lang, String value){
        LangConfigItem langConfigItem = new LangConfigItem();
        langConfigItem.setId(id);
        langConfigItem.setLang(lang);
        langConfigItem.setValue(value);
        languages.put(lang, langConfigItem);
    }

    /**
     * 获取简体中文文本
     */
    public String getChinese() {
        return getLanguage(CN);
    }

    /**
     * 获取繁体中文文本
     */
    public String getChineseTW() {
        return getLanguage(TW);
    }

    /**
     * 获取英文文本
     */
    public String getEnglish() {
        return getLanguage(EN);
    }

    /**
     * 获取对应系统语言的文本
     */
    public String getMatchedLangValue(Context context) {
        // Passes the simplified Chinese, English and traditional Chinese texts, in that order, to
        // LanguageUtils, which chooses among them by the system language.
        return LanguageUtils.getMatchedLanguageText(context, getChinese(), getEnglish(), getChineseTW());
    }

}
