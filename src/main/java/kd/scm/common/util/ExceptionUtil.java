/*
 * Renders a throwable's stack trace as a single string.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 */
public class ExceptionUtil {
    private ExceptionUtil() {
    }

    /**
     * Returns the same text printStackTrace prints, including any cause chain; e must not be null.
     */
    public static String getStackTrace(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
