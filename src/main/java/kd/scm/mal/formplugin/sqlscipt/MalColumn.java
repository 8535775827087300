/*
 * Describes one column read from XML. With access type NONE only the annotated name and type
 * fields are bound. The index is set only in code, and setName rejects names that are not Java
 * identifiers by throwing a KDException.
 */
package kd.scm.mal.formplugin.sqlscipt;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

@XmlAccessorType(XmlAccessType.NONE)
final class MalColumn {


    @XmlAttribute(name = "name")
    private String name;

    @XmlAttribute(name = "type")
    private int type;


    /**
     * Not annotated, so unmarshalling leaves it at zero until setIndex is called.
     */
    private int index;



    private static final String BOS_BUSINESS_DAO = "bos-business-dao";

    public MalColumn() {
    }

    public String getName() {
        return name;
    }

    /**
     * JAXB writes the annotated field directly, so names read from XML skip this check; it applies
     * only to calls of setName.
     */
    public void setName(String name) {
        if(!StringUtils.isJavaIdentifier(name)) {
            throw new KDException(BosErrorCode.variableNotValid, name, ResManager
                    .loadKDString("非法标识符。", "MalPreInsLongTextData_0", "scm-mal-formplugin"));
        }
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
