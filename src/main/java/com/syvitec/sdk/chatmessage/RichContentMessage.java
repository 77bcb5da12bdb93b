package com.syvitec.sdk.chatmessage;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.syvitec.sdk.gzbId.GzbId;

import org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * 富文本消息: a list of styled text runs plus their plain text.
 */
public class RichContentMessage extends BaseMessage {

    private String plainText;
    private List<Style> styles;

    public RichContentMessage() {
        super(MessageType.RICH_CONTENT);
    }

    /**
     * Returns the stored plain text; when none was set it is built once from the style texts and
     * kept.
     */
    public String getPlainText() {
        if (TextUtils.isEmpty(plainText) && styles != null && !styles.isEmpty()) {
            StringBuilder builder = new StringBuilder();
            for (Style style : styles) {
                if (style != null && style.getText() != null) {
                    builder.append(style.getText());
                }
            }
            plainText = builder.toString();
        }
        return plainText;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public List<Style> getStyles() {
        return styles;
    }

    public void setStyles(List<Style> styles) {
        this.styles = styles;
    }

    public void addStyle(Style style) {
        if (styles == null) {
            styles = new ArrayList<>();
        }
        styles.add(style);
    }

    /**
     * The styled text for display: every run with its color, size, weight and decoration as
     * spans. Never null; without styles it is the plain text (or empty).
     */
    public CharSequence getContent() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (styles == null || styles.isEmpty()) {
            if (plainText != null) {
                builder.append(plainText);
            }
            return builder;
        }
        for (Style style : styles) {
            if (style == null || TextUtils.isEmpty(style.getText())) {
                continue;
            }
            int start = builder.length();
            builder.append(style.getText());
            int end = builder.length();
            if (style.getColor() != 0) {
                builder.setSpan(new ForegroundColorSpan(style.getColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            int size = style.getFontSizeValue();
            if (size > 0) {
                builder.setSpan(new AbsoluteSizeSpan(size, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (style.isBold()) {
                builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            String decoration = style.getTextDecoration();
            if (decoration != null) {
                if (decoration.contains("underline")) {
                    builder.setSpan(new UnderlineSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (decoration.contains("line-through")) {
                    builder.setSpan(new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return builder;
    }

    /**
     * Fills the routing fields of a parsed RichContentMessage from its stanza; isSync must
     * already be set. Throws IllegalArgumentException for any other message type.
     */
    static RichContentMessage createForRecv(Message stanza, BaseMessage baseMessage) {
        if (!(baseMessage instanceof RichContentMessage)) {
            throw new IllegalArgumentException("baseMessage not instanceof RichContentMessage");
        }
        String from = stanza.getFrom().asEntityBareJidIfPossible().asEntityBareJidString();
        String to = stanza.getTo().asEntityBareJidIfPossible().asEntityBareJidString();
        RichContentMessage message = (RichContentMessage) baseMessage;
        message.setStanzaId(stanza.getStanzaId());
        message.setFrom(new GzbId(from));
        message.setTo(new GzbId(to));
        message.setChatWithId(!message.isSync() ? new GzbId(from) : new GzbId(to));
        message.setDirection(!message.isSync() ? MessageDirection.RECEIVE : MessageDirection.SEND);
        message.setStatus(MessageStatus.SUCCESS);
        message.setUnread(!message.isSync());
        return message;
    }

    /**
     * One styled text run ("item" of a richContent element). Attribute values are kept as the
     * raw strings sent by the server; the color is already parsed (0 = none). Stored as JSON
     * (fastjson), so it keeps a no-arg constructor and bean accessors.
     */
    public static class Style {
        private String text;
        private int color;
        private String fontSize;
        private String fontWeight;
        private String textDecoration;

        public Style() {
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getColor() {
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }

        public String getFontSize() {
            return fontSize;
        }

        public void setFontSize(String fontSize) {
            this.fontSize = fontSize;
        }

        public String getFontWeight() {
            return fontWeight;
        }

        public void setFontWeight(String fontWeight) {
            this.fontWeight = fontWeight;
        }

        public String getTextDecoration() {
            return textDecoration;
        }

        public void setTextDecoration(String textDecoration) {
            this.textDecoration = textDecoration;
        }

        /**
         * The leading number of the font size ("14px" -> 14), or 0 when there is none.
         */
        int getFontSizeValue() {
            if (fontSize == null) {
                return 0;
            }
            int value = 0;
            for (int i = 0; i < fontSize.length(); i++) {
                char c = fontSize.charAt(i);
                if (c < '0' || c > '9') {
                    break;
                }
                value = value * 10 + (c - '0');
            }
            return value;
        }

        /**
         * "bold"/"bolder" or a numeric weight of at least 600.
         */
        boolean isBold() {
            if (fontWeight == null) {
                return false;
            }
            if (fontWeight.startsWith("bold")) {
                return true;
            }
            try {
                return Integer.parseInt(fontWeight.trim()) >= 600;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }
}
