/*
 * Classifies a keyword string and reports the class through one ResultCallback: empty input, or
 * the first of the CharUtils checks isChinese, isLetters and isDigits that passes, with everything
 * else reported as other. isCategorized runs a throwaway recognizer and turns any category
 * callback into a boolean.
 */
package com.renlelia.gzb.search2.core;

import android.text.TextUtils;

import com.syvitec.utils.CharUtils;

/**
 * 关键词识别
 */
public class KeywordRecognizer {
    private ResultCallback callback;

    public interface ResultCallback {
        public void isEmpty();

        public void onAllCharIsChinese();

        public void onAllCharIsEnglish();

        public void onAllCharIsDigit();

        public void onAllCharIsOther();
    }

    public void setResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Callbacks run synchronously inside this call and at most one fires; with no callback set
     * nothing happens. The checks run in order, so input passing several of them takes the first
     * matching branch.
     */
    public void recognize(CharSequence keywords) {
        if (TextUtils.isEmpty(keywords)) {
            if (callback != null) {
                callback.isEmpty();
            }
            return;
        }

        if (CharUtils.isChinese(keywords)) {
            // Empty input has already returned above, so this length test always holds and the
            // Chinese branch needs one character, while the other three branches need at least
            // two; a one-character input falling into them raises no callback.
            if (keywords.length() >= 1)
                if (callback != null) {
                    callback.onAllCharIsChinese();
                }
        } else if (CharUtils.isLetters(keywords)) {
            if (keywords.length() >= 2) {
                if (callback != null) {
                    callback.onAllCharIsEnglish();
                }
            }
        } else if (CharUtils.isDigits(keywords)) {
            if (keywords.length() >= 2) {
                if (callback != null) {
                    callback.onAllCharIsDigit();
                }
            }
        } else {
            if (keywords.length() >= 2) {
                if (callback != null) {
                    callback.onAllCharIsOther();
                }
            }
        }
    }

    public static boolean isCategorized(CharSequence keywords) {

        class CategoryMatcher extends KeywordRecognizer {
            private boolean matched;

            public boolean matches(CharSequence keywords) {
                KeywordRecognizer kr = new KeywordRecognizer();
                kr.setResultCallback(new ResultCallback() {
                    @Override
                    public void isEmpty() {
                    }

                    @Override
                    public void onAllCharIsChinese() {
                        matched = true;
                    }

                    @Override
                    public void onAllCharIsEnglish() {
                        matched = true;
                    }

                    @Override
                    public void onAllCharIsDigit() {
                        matched = true;
                    }

                    @Override
                    public void onAllCharIsOther() {
                        matched = true;
                    }
                });
                // matched starts false and only the four category callbacks set it, so the result
                // is true exactly when recognize reported a category, never for empty or too-short
                // input.
                kr.recognize(keywords);
                return matched;
            }
        }
        return (new CategoryMatcher()).matches(keywords);
    }
}
