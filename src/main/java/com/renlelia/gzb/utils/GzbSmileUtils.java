/*
 * Replaces emoticon codes inside text with inline images. A static table maps a literal-quoted
 * Pattern for each code to either a drawable resource id or an image file path. The static
 * initializer fills it from NormalEmojiCatalog when the class loads, and addPattern can add
 * entries later. getSmiledText wraps text in a Spannable and calls addSmiles, which scans every
 * pattern and attaches ImageSpans with the requested bounds. containsKey and getSmilesSize read
 * the same table.
 */
package com.renlelia.gzb.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ImageSpan;

import com.renlelia.gzb.model.chat.emojicon.BigExpressionCatalog;
import com.renlelia.gzb.model.chat.emojicon.GzbEmojicon;
import com.renlelia.gzb.model.chat.emojicon.NormalEmojiCatalog;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GzbSmileUtils {
    public static final String DELETE_KEY = "em_delete_delete_expression";

    private static final Spannable.Factory spannableFactory = Spannable.Factory
            .getInstance();

    /**
     * Pattern does not override equals or hashCode, so adding the same code twice creates two
     * entries instead of replacing one. Being a HashMap, the order in which patterns are tried is
     * unspecified.
     */
    private static final Map<Pattern, Object> emoticons = new HashMap<Pattern, Object>();

    /**
     * Looks up an emoticon by identity code and can supply extra code-to-resource pairs.
     */
    public interface EaseEmojiconInfoProvider{
        public GzbEmojicon getEmojiconInfo(String emojiconIdentityCode);

        public Map<String, Object> getTextEmojiconMapping();
    }

    static{
        // Each normal emoji's code is mapped to its icon value.
        GzbEmojicon[] emojis = NormalEmojiCatalog.getEmojis();
        for(int i=0;i<emojis.length;i++){
            addPattern(emojis[i].getCode(), emojis[i].getIcon());
        }

        //add big Expression
        //添加大表情
        EaseEmojiconInfoProvider provider = new EaseEmojiconInfoProvider(){

            public GzbEmojicon getEmojiconInfo(String emojiconIdentityCode){

                // Linear search over the big-expression group; returns null when no identity code
                // matches.
                List<GzbEmojicon> emojiconList = BigExpressionCatalog.getGroup().getEmojis();
                for (GzbEmojicon emoji : emojiconList) {
                    if(emoji.getIdentityCode().equals(emojiconIdentityCode)){
                        return emoji;
                    }
                }
                return null;
            }

            public Map<String, Object> getTextEmojiconMapping(){
                return null;
            }

        };

        // Extra mappings are added only when the provider returns a non-null map.
        if(provider != null && provider.getTextEmojiconMapping() != null){
            Set<Map.Entry<String, Object>> textEmojis = provider.getTextEmojiconMapping().entrySet();
            Iterator<Map.Entry<String, Object>> iterator = textEmojis.iterator();
            while(iterator.hasNext()){
                Map.Entry<String, Object> entry = iterator.next();
                addPattern(entry.getKey(), entry.getValue());
            }
        }

    }
    
    public static void addPattern(String emoticon, Object resource) {
        // Pattern.quote makes the code match literally, so "[smile]" matches only that exact text
        // and its brackets are not read as a character class.
        emoticons.put(Pattern.compile(Pattern.quote(emoticon)), resource);
    }

    /**
     * replace existing spannable with smiles
     * @param context
     * @param spannable
     * @return
     */
    public static boolean addSmiles(Context context, Spannable spannable, int w, int t,int r,int b) {
        boolean hasChanges = false;
        for (Map.Entry<Pattern, Object> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                // Existing ImageSpans fully inside the match are removed so they can be replaced.
                // A span reaching past the match blocks it instead: a span over 0–8 stops a new
                // span at 2–5, so the longer emoticon that is already placed wins.
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;
                    Object value = entry.getValue();
                    // A String value that does not start with "http" is read as a local file path;
                    // otherwise the value is used as a drawable resource id.
                    if (value instanceof String && !((String)value).startsWith("http")) {
                        File file = new File((String) value);
                        // A missing file or a directory ends the whole scan at once and returns
                        // false, leaving any later matches as plain text.
                        if (!file.exists() || file.isDirectory()) {
                            return false;
                        }
                        Drawable drawable = new ImageSpan(context, Uri.fromFile(file)).getDrawable();
                        // setBounds takes left, top, right and bottom, so w is the left edge here.
                        drawable.setBounds(w, t, r, b);
                        ImageSpan span = new ImageSpan(drawable);
                        // EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at
                        // either edge.
                        spannable.setSpan(span, matcher.start(), matcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        Drawable drawable = context.getResources().getDrawable((Integer) value);
                        drawable.setBounds(w, t, r, b);
                        spannable.setSpan(new ImageSpan(drawable), matcher.start(),
                                matcher.end(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        
        return hasChanges;
    }
    
    /**
     * Passes 0, 0, w, h as the bounds, so w=40 and h=40 give a 40×40 image anchored at the origin.
     */
    public static CharSequence getSmiledText(Context context, @NonNull CharSequence text, int w, int h) {
        return getSmiledText(context, text, 0, 0, w, h);
    }

    public static CharSequence getSmiledText(Context context, @NonNull CharSequence text,
                                             int w, int t,int r,int b) {
        // Null or empty input returns an empty String with no spans.
        CharSequence span = new String("");
        if (!TextUtils.isEmpty(text)) {
            span = spannableFactory.newSpannable(text);
            // The result is ignored; the spannable is returned even if the scan stopped early.
            GzbSmileUtils.addSmiles(context, (Spannable) span, w, t, r, b);
        }
        return span;
    }

    /**
     * True if any code appears anywhere in key, not only as the whole string; for example
     * "a[smile]b" counts.
     */
    public static boolean containsKey(String key){
        boolean b = false;
        for (Map.Entry<Pattern, Object> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(key);
            if(matcher.find()){
                b = true;
                break;
            }
        }
        
        return b;
    }

    /**
     * get smile icon resource size
     * @return
     */
    public static int getSmilesSize(){
        // Counts pattern entries, including duplicates added through addPattern.
        return emoticons.size();
    }
    
}
