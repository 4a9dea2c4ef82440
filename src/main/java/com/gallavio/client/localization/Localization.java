/*
 * Resolves user-visible texts through the subclass's getText lookup, with fallbacks in layers: a
 * source-specific key, then a _one variant when the number is 1, then the plain key, and finally
 * the key itself when nothing is found. The number variants put the number in place of every ${N}
 * in the chosen text, while getDate formats timestamps without any text lookup.
 */
package com.gallavio.client.localization;

import java.text.DateFormat;
import java.util.Date;

import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

/**
 * Gives the user-visible texts by key. A text may be specialized for a source, under the key
 * followed by "_" and the source's tag (for example "placeholder_empty_view_pictures"), and for
 * the number 1, under the key followed by "_one". Texts with a number hold ${N} where the number
 * goes. Subclasses read the texts from the platform's resources.
 */
public abstract class Localization {

    private static final String TAG_LOG = Localization.class.getSimpleName();

    /** Suffix of the texts used when the number is 1. */
    private static final String ONE_SUFFIX = "_one";

    /**
     * @param key the text's key
     * @return the text, or the key itself when there is no text for it
     */
    public String getLanguage(String key) {
        String text = getText(key);
        // A missing text is logged and the key is shown instead, so callers never get null; every
        // fallback chain below ends here.
        if (text == null) {
            Log.error(TAG_LOG, "No text for the key: " + key);
            return key;
        }
        return text;
    }

    /**
     * @param key the text's key
     * @param sourceTag the tag of the source the text is about
     * @return the source's own text for the key if it has one, else the key's text
     */
    public String getLanguageWithSource(String key, String sourceTag) {
        String text = getText(key + "_" + sourceTag);
        return text != null ? text : getLanguage(key);
    }

    /**
     * @param key the text's key
     * @param number the number that the text tells
     * @return the key's text, its "_one" form when the number is 1, with ${N} replaced by the
     *         number
     */
    public String getLanguageWithNumber(String key, int number) {
        String text = null;
        // Example: key "files" with number 1 tries "files_one" first, then "files"; with 3 it goes
        // straight to "files", so "${N} files" becomes "3 files".
        if (number == 1) {
            text = getText(key + ONE_SUFFIX);
        }
        if (text == null) {
            text = getLanguage(key);
        }
        return StringUtil.replaceAll(text, "${N}", String.valueOf(number));
    }

    /**
     * @param key the text's key
     * @param sourceTag the tag of the source the text is about
     * @param number the number that the text tells
     * @return as getLanguageWithNumber(key, number), preferring the source's own texts
     */
    public String getLanguageWithNumber(String key, String sourceTag, int number) {
        String sourceKey = key + "_" + sourceTag;
        String text = null;
        // With source tag "pictures" and number 1, the lookup order is "files_pictures_one",
        // "files_pictures", then the chain without the source, "files_one" and "files".
        if (number == 1) {
            text = getText(sourceKey + ONE_SUFFIX);
        }
        if (text == null) {
            text = getText(sourceKey);
        }
        if (text == null) {
            return getLanguageWithNumber(key, number);
        }
        return StringUtil.replaceAll(text, "${N}", String.valueOf(number));
    }

    /**
     * @param timestamp a time in milliseconds since the epoch
     * @return the date and time in the user's locale
     */
    public String getDate(long timestamp) {
        // A new DateFormat is built on each call because DateFormat instances are not safe to
        // share between threads; it uses the default locale, a medium date and a short time.
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        return format.format(new Date(timestamp));
    }

    /**
     * @param key the text's key
     * @return the text, or null if there is none for the key
     */
    protected abstract String getText(String key);
}
