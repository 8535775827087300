// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static final String EMPTY = "";

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    /** An object is blank when null or when its text is blank. */
    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    /** Whether the text is digits only (an empty text is not). */
    public static boolean isNumeric(CharSequence s) {
        return !isEmpty(s) && s.chars().allMatch(Character::isDigit);
    }

    /** Removes the given characters from both ends. */
    public static String strip(String s, String chars) {
        if (s == null || chars == null) {
            return s;
        }
        int start = 0;
        int end = s.length();
        while (start < end && chars.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    public static boolean startsWith(CharSequence s, CharSequence prefix) {
        return s != null && prefix != null && s.toString().startsWith(prefix.toString());
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equals(b.toString());
    }

    public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
        return a == null ? b == null : b != null && a.toString().equalsIgnoreCase(b.toString());
    }

    /** Whether the text is a valid Java identifier (not empty, letters, digits, _ and $). */
    public static boolean isJavaIdentifier(String s) {
        if (isEmpty(s) || !Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isJavaIdentifierPart(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The last index of the search text, ignoring case; -1 when absent or either is null. */
    public static int lastIndexOfIgnoreCase(CharSequence s, CharSequence search) {
        if (s == null || search == null) {
            return -1;
        }
        return s.toString().toLowerCase().lastIndexOf(search.toString().toLowerCase());
    }

    /** The elements' texts joined by the separator; null for a null array. */
    public static String join(Object[] array, String separator) {
        if (array == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            sb.append(i == 0 ? "" : separator).append(array[i] == null ? "" : array[i]);
        }
        return sb.toString();
    }

    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }
}
