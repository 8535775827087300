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
}
