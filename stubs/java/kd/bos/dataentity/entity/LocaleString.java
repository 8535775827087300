// Stand-in for the host platform: a text held per language; the stand-in speaks zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String LOCALE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public String getLocaleValue() {
        // The language is always zh_CN in this stub; the platform reads the text for the current
        // user's language.
        return get(LOCALE);
    }

    public void setLocaleValue(String value) {
        put(LOCALE, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
