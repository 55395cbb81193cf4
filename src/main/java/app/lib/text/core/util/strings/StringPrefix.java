package app.lib.text.core.util.strings;

/**
 * String.startsWith with ignoreCase; the last argument is the Kotlin default-argument mask (2: ignoreCase left out).
 */
public final class StringPrefix {

    public static boolean startsWith(String text, String prefix, boolean ignoreCase, int defaults) {
        boolean ignore = (defaults & 2) == 0 && ignoreCase;
        return text.regionMatches(ignore, 0, prefix, 0, prefix.length());
    }
}
