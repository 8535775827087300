package kd.scm.common.helper.apiconnector.api.util;

/**
 * 取值转换
 */
public class Parser {
    private Parser() {
    }

    /**
     * 转为文本；null 为空文本
     */
    public static String toString(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * 转为布尔：仅 "true"（不分大小写）为真，null 为假
     */
    public static boolean toBoolean(String value) {
        return Boolean.parseBoolean(value);
    }
}
