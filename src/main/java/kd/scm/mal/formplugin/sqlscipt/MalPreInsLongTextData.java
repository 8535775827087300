/*
 * Holds one long-text value taken out of a generated script, which JAXB writes as a longtextdata
 * element. With XmlAccessType.NONE only annotated members are written: dbkey, tablename, colname,
 * textencode and texttype as attributes, the key columns under pkcols/pkcol, and the content under
 * data; colType is never serialised.
 */
package kd.scm.mal.formplugin.sqlscipt;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 长文本字段值，序列化到XML中
 */
@XmlAccessorType(XmlAccessType.NONE)
final class MalPreInsLongTextData {
    @XmlAttribute(name = "dbkey")
    private String dbKey;   //数据库路由dbkey

    @XmlAttribute(name = "tablename")
    private String table;

    @XmlAttribute(name = "colname")
    private String colname;
    
    /**
     * Serialised through the annotated getter rather than the field.
     */
    private String texttype;    // nclob, xml, blob
    
    @XmlAttribute(name = "textencode")
    private String textencode;
    
    /**
     * Derived only in setTexttype, which is why it has no setter.
     */
    private int colType;
    
    @XmlElementWrapper(name="pkcols")
    @XmlElement(name="pkcol")
    private List<MalPKCol> pkCols;
    
    @XmlElement(name="data")
    private String data;

    private static final String BOS_BUSINESS_DAO = "bos-business-dao";

    public String getDbKey() {
        return dbKey;
    }

    public void setDbKey(String dbKey) {
        this.dbKey = dbKey;
    }

    public String getTable() {
        return table;
    }

    public void setTable(String table) {
		// Table names that are not Java identifiers are rejected with a KDException before the
		// field is set.
		if (!StringUtils.isJavaIdentifier(table)) {
			throw new KDException(BosErrorCode.variableNotValid, table, ResManager.loadKDString("非法标识符。", 
					"MalPreInsLongTextData_0", "scm-mal-formplugin"));
		}
        this.table = table;
    }

    public String getColname() {
        return colname;
    }

    public void setColname(String colname) {
        this.colname = colname;
    }

    @XmlAttribute(name = "texttype")
    public String getTexttype() {
        return texttype;
    }

    public void setTexttype(String texttype) {
		// Accepts nclob, xml or blob in any case and sets the matching KSQL code; anything else
		// throws and leaves both fields unchanged.
		if ("nclob".equalsIgnoreCase(texttype)) {
			this.colType = MalKSQLDataType.NCLOB;
        } else if ("xml".equalsIgnoreCase(texttype)) {
			this.colType = MalKSQLDataType.XML;
		} else if ("blob".equalsIgnoreCase(texttype)) {
			this.colType = MalKSQLDataType.BLOB;
		} else {
			throw new KDException(BosErrorCode.variableNotValid, ResManager.loadKDString("类型无效，仅支持nclob和xml类型。", 
					"MalPreInsLongTextData_1", "scm-mal-formplugin"));
		}
        this.texttype = texttype;
    }

    public List<MalPKCol> getPkCols() {
        return pkCols;
    }

    public void setPkCol(List<MalPKCol> pkCols) {
        this.pkCols = pkCols;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

	public int getColType() {
		return colType;
	}

	public String getTextencode() {
		return textencode;
	}

	public void setTextencode(String textencode) {
		this.textencode = textencode;
	}
    
}
