package com.renlelia.gzb.utils.time;

import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Cache of date formats, one instance per pattern, time zone and locale. Subclasses say how an
 * instance is made; the cache makes each one once and hands the same object out afterwards.
 *
 * @param <F> the format type
 */
public abstract class FormatCache<F extends Format> {

    private final ConcurrentMap<Key, F> instanceCache = new ConcurrentHashMap<Key, F>(7);

    /**
     * The instance for the short date-time pattern of the default locale in the default zone.
     */
    public F getInstance() {
        Locale locale = Locale.getDefault();
        return getInstance(defaultPattern(locale), TimeZone.getDefault(), locale);
    }

    /**
     * The instance for the pattern, zone and locale; null zone or locale mean the defaults.
     */
    public F getInstance(String pattern, TimeZone timeZone, Locale locale) {
        if (pattern == null) {
            throw new NullPointerException("pattern must not be null");
        }
        if (timeZone == null) {
            timeZone = TimeZone.getDefault();
        }
        if (locale == null) {
            locale = Locale.getDefault();
        }
        Key key = new Key(pattern, timeZone.getID(), locale.toString());
        F format = instanceCache.get(key);
        if (format == null) {
            format = createInstance(pattern, timeZone, locale);
            F previous = instanceCache.putIfAbsent(key, format);
            if (previous != null) {
                // Another thread made one first; everybody uses that one.
                format = previous;
            }
        }
        return format;
    }

    /**
     * Makes a new instance for the pattern, zone and locale.
     */
    protected abstract F createInstance(String pattern, TimeZone timeZone, Locale locale);

    private static String defaultPattern(Locale locale) {
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale);
        if (format instanceof SimpleDateFormat) {
            return ((SimpleDateFormat) format).toPattern();
        }
        return "yyyy-MM-dd HH:mm";
    }

    private static final class Key {
        private final String pattern;
        private final String zone;
        private final String locale;

        Key(String pattern, String zone, String locale) {
            this.pattern = pattern;
            this.zone = zone;
            this.locale = locale;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Key)) {
                return false;
            }
            Key other = (Key) o;
            return pattern.equals(other.pattern) && zone.equals(other.zone) && locale.equals(other.locale);
        }

        @Override
        public int hashCode() {
            return (pattern.hashCode() * 31 + zone.hashCode()) * 31 + locale.hashCode();
        }
    }
}
