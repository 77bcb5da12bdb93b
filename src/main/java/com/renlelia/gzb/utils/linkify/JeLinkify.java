package com.renlelia.gzb.utils.linkify;

import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns web addresses, e-mail addresses and phone numbers in a TextView into clickable links. A
 * tap on a link goes to the one listener set with {@link #setListener} (the chat list), with the
 * link's address and its text. A long press on a link is not a tap: it is left to the TextView's
 * own long click (the message menu), and the pending tap is dropped.
 */
public final class JeLinkify {

    public static final int WEB_URLS = 0x01;
    public static final int EMAIL_ADDRESSES = 0x02;
    public static final int PHONE_NUMBERS = 0x04;
    public static final int ALL = WEB_URLS | EMAIL_ADDRESSES | PHONE_NUMBERS;

    /**
     * The pattern for web addresses; the chat may replace it with one from the server settings.
     */
    public static Pattern WEB_URL_PATTERN = JePatterns.WEB_URL_ONLY_ENGLISH;

    private static final String[] WEB_SCHEMES = {"http://", "https://", "rtsp://"};

    /**
     * Told when a link is tapped.
     */
    public interface OnLinkClickListener {
        /**
         * @param url  the address of the link, with its scheme ("http://...", "tel:...", "mailto:...")
         * @param text the link's text as shown
         */
        void onUrlClick(String url, String text);
    }

    private static OnLinkClickListener sListener;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static Runnable sLongPressCallback;
    private static boolean sLongPressed;

    private JeLinkify() {
    }

    public static void setListener(OnLinkClickListener listener) {
        sListener = listener;
    }

    /**
     * Drops a pending long-press check (call when the list goes away).
     */
    public static void removeLongClickCallback() {
        if (sLongPressCallback != null) {
            sHandler.removeCallbacks(sLongPressCallback);
            sLongPressCallback = null;
        }
    }

    /**
     * Finds the kinds of links named by the mask in the view's text and makes them clickable.
     *
     * @return whether any link was found
     */
    public static boolean addLinks(TextView textView, int mask) {
        CharSequence text = textView.getText();
        if (text == null || text.length() == 0 || mask == 0) {
            return false;
        }
        Spannable spannable = text instanceof Spannable ? (Spannable) text : SpannableString.valueOf(text);
        for (LinkSpan old : spannable.getSpans(0, spannable.length(), LinkSpan.class)) {
            spannable.removeSpan(old);
        }

        List<LinkSpec> links = new ArrayList<>();
        if ((mask & WEB_URLS) != 0) {
            gather(links, spannable, WEB_URL_PATTERN, WEB_SCHEMES);
        }
        if ((mask & EMAIL_ADDRESSES) != 0) {
            gather(links, spannable, JePatterns.EMAIL_ADDRESS, new String[]{"mailto:"});
        }
        if ((mask & PHONE_NUMBERS) != 0) {
            gatherPhones(links, spannable);
        }
        if (links.isEmpty()) {
            return false;
        }
        for (LinkSpec link : links) {
            spannable.setSpan(new LinkSpan(link.url), link.start, link.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (!(text instanceof Spannable)) {
            textView.setText(spannable);
        }
        if (!(textView.getMovementMethod() instanceof LongPressAwareMovementMethod)) {
            textView.setMovementMethod(LongPressAwareMovementMethod.instance());
        }
        return true;
    }

    private static void gather(List<LinkSpec> links, CharSequence text, Pattern pattern, String[] schemes) {
        Matcher m = pattern.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            // An address right after '@' belongs to an e-mail address, not a web link.
            if (schemes == WEB_SCHEMES && start > 0 && text.charAt(start - 1) == '@') {
                continue;
            }
            if (overlaps(links, start, end)) {
                continue;
            }
            links.add(new LinkSpec(withScheme(m.group(0), schemes), start, end));
        }
    }

    private static void gatherPhones(List<LinkSpec> links, CharSequence text) {
        Matcher m = JePatterns.PHONE.matcher(text);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String digits = m.group(0).replaceAll("[^0-9+]", "");
            // Short digit runs (times, counts) are not phone numbers.
            if (digits.length() < 5 || overlaps(links, start, end)) {
                continue;
            }
            links.add(new LinkSpec("tel:" + digits, start, end));
        }
    }

    private static boolean overlaps(List<LinkSpec> links, int start, int end) {
        for (LinkSpec link : links) {
            if (start < link.end && end > link.start) {
                return true;
            }
        }
        return false;
    }

    private static String withScheme(String url, String[] schemes) {
        String lower = url.toLowerCase(Locale.ENGLISH);
        for (String scheme : schemes) {
            if (lower.startsWith(scheme)) {
                // Keep the link, with the scheme written the usual way.
                return scheme + url.substring(scheme.length());
            }
        }
        return schemes[0] + url;
    }

    private static final class LinkSpec {
        final String url;
        final int start;
        final int end;

        LinkSpec(String url, int start, int end) {
            this.url = url;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * One link: a tap reports its address and text to the listener.
     */
    static final class LinkSpan extends ClickableSpan {
        private final String url;

        LinkSpan(String url) {
            this.url = url;
        }

        public String getURL() {
            return url;
        }

        @Override
        public void onClick(View widget) {
            if (sListener == null) {
                return;
            }
            String text = url;
            if (widget instanceof TextView) {
                CharSequence all = ((TextView) widget).getText();
                if (all instanceof Spanned) {
                    Spanned spanned = (Spanned) all;
                    int start = spanned.getSpanStart(this);
                    int end = spanned.getSpanEnd(this);
                    if (start >= 0 && end > start) {
                        text = all.subSequence(start, end).toString();
                    }
                }
            }
            sListener.onUrlClick(url, text);
        }
    }

    /**
     * Movement method that taps links on release, unless the finger stayed down long enough for a
     * long press; then the touch is left to the view's long click.
     */
    static final class LongPressAwareMovementMethod extends LinkMovementMethod {
        private static LongPressAwareMovementMethod sInstance;

        static LongPressAwareMovementMethod instance() {
            if (sInstance == null) {
                sInstance = new LongPressAwareMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(final TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getActionMasked();
            if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP
                    && action != MotionEvent.ACTION_CANCEL) {
                return super.onTouchEvent(widget, buffer, event);
            }
            LinkSpan link = linkAt(widget, buffer, event);
            if (action == MotionEvent.ACTION_DOWN) {
                removeLongClickCallback();
                sLongPressed = false;
                if (link == null) {
                    Selection.removeSelection(buffer);
                    return false;
                }
                Selection.setSelection(buffer, buffer.getSpanStart(link), buffer.getSpanEnd(link));
                sLongPressCallback = new Runnable() {
                    @Override
                    public void run() {
                        sLongPressed = true;
                        sLongPressCallback = null;
                    }
                };
                sHandler.postDelayed(sLongPressCallback, ViewConfiguration.getLongPressTimeout());
                // Not consumed, so that the view still sees the press and can long-click.
                return false;
            }
            boolean wasLong = sLongPressed;
            removeLongClickCallback();
            sLongPressed = false;
            Selection.removeSelection(buffer);
            if (action == MotionEvent.ACTION_UP && link != null && !wasLong) {
                link.onClick(widget);
                return true;
            }
            return false;
        }

        private static LinkSpan linkAt(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            if (layout == null) {
                return null;
            }
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = layout.getLineForVertical(y);
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
                return null;
            }
            int offset = layout.getOffsetForHorizontal(line, x);
            LinkSpan[] links = buffer.getSpans(offset, offset, LinkSpan.class);
            return links.length > 0 ? links[0] : null;
        }
    }
}
