/*
 * JAXB-bound primary key column whose name, type and value are written as attributes.
 */
package kd.scm.mal.formplugin.sqlscipt;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * 长文本数据行的主键列，序列化为 pkcol 元素
 */
@XmlAccessorType(XmlAccessType.NONE)
final class MalPKCol {
    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "type")
    private int type;    // KSQL数据类型

    @XmlAttribute(name = "value")
    private String value;

    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
