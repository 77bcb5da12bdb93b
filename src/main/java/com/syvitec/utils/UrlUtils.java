/*
 * Works with URL text. It appends query parameters, rewrites regex matches so each has a proper
 * scheme prefix, and replaces a chat redirect marker. replaceMatched runs the pattern and uses
 * AT_SIGN_FILTER to skip matches that directly follow '@'. It then passes each accepted match
 * through resolvePrefix and rebuilds the text with Matcher's append methods.
 */
package com.syvitec.utils;

import android.text.TextUtils;
import android.text.util.Linkify;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * 链接处理
 */
public class UrlUtils {

    public static String appendParams(String url, HashMap<String, String> params) {
        if (TextUtils.isEmpty(url) || params == null) {
            return url;
        }
        // The separator depends on whether a "?" is already present. For example, "a/b?x=1" with
        // {y=2} gives "a/b?x=1&y=2". An empty map leaves a trailing "?" or "&".
        return url + (url.contains("?") ? "&" : "?") + buildQuery(params);
    }

    private static StringBuffer buildQuery(Map<String, String> params) {
        StringBuffer query = new StringBuffer();
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        for (; it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            // Keys and values are written exactly as given. Entries come in HashMap iteration
            // order, and "&" goes only between entries.
            query.append(key).append("=").append(value);
            if (it.hasNext()) {
                query.append("&");
            }
        }
        return query;
    }

    public static final Linkify.MatchFilter AT_SIGN_FILTER = new Linkify.MatchFilter() {
        @Override
        public final boolean acceptMatch(CharSequence s, int start, int end) {
            return (start == 0 || s.charAt(start - 1) != '@');
        }
    };

    public static String replaceMatched(final String text, final Pattern pattern, final String urlSchemes[]) {
        final Linkify.MatchFilter filter = AT_SIGN_FILTER;
        final Matcher m = pattern.matcher(text);
        StringBuffer textResult = new StringBuffer();
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            if (filter == null || filter.acceptMatch(text, start, end)) {
                final String matchedTextOri = m.group(0);
                // quoteReplacement is applied next because appendReplacement would otherwise treat
                // any "$" or "\" in the URL text as group references or escapes.
                final String matchedText = resolvePrefix(matchedTextOri, urlSchemes, m);
                // Each accepted match is replaced in place; the text around it, and a match the
                // filter refuses, stay as they are. With none, the text comes back unchanged.
                m.appendReplacement(textResult, Matcher.quoteReplacement(matchedText));
            }
        }
        // Copies everything after the last accepted match, which includes the text of any refused
        // match.
        m.appendTail(textResult);
        return textResult.toString();
    }

    public static String resolvePrefix(String matchedText, String[] schemes, final Matcher m) {
        boolean schemePrefixResolved = false;
        for (String scheme : schemes) {
            if (matchedText.regionMatches(true, 0, scheme, 0, scheme.length())) {
                schemePrefixResolved = true;
                if (!matchedText.regionMatches(false, 0, scheme, 0, scheme.length())) {
                    matchedText = scheme + matchedText.substring(scheme.length());
                }
                break;
            }
        }
        if (!schemePrefixResolved) {
            matchedText = schemes[0] + matchedText;
        }
        return matchedText;
    }

    public static String replaceChatRedirect(final String text, String userId) {
        String textResult = text;
        if (!TextUtils.isEmpty(textResult)) {
            // Every "#chat_redirect" becomes "&userIdentify=" followed by userId. A null userId is
            // formatted as "null". Null or empty text is returned unchanged.
            String resUserId = String.format("&userIdentify=%s", userId);
            textResult = textResult.replace("#chat_redirect", resUserId);
        }
        return textResult;
    }

}
