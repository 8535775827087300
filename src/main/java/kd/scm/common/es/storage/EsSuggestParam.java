/*
 * Holds one suggestion request: the field to suggest on and the text typed so far.
 */
package kd.scm.common.es.storage;

/**
 * 搜索联想请求：在哪个字段上联想什么文本
 */
public class EsSuggestParam {
    private final String field;
    private final String text;

    public EsSuggestParam(String field, String text) {
        this.field = field;
        this.text = text;
    }

    public String getField() {
        return field;
    }

    public String getText() {
        return text;
    }
}
