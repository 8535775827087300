/*
 * JAXB root element xmldata whose items are held by the list itself and written one per
 * longtextdata element.
 */
package kd.scm.mal.formplugin.sqlscipt;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name="xmldata") 
final class MalPreInsLongTextDataCollection extends ArrayList<MalPreInsLongTextData>{
	private static final long serialVersionUID = 19905607475232273L;
	
	/**
	 * The getter returns the list itself; the setter appends rather than replaces.
	 */
	@XmlElement(name="longtextdata")
	public List<MalPreInsLongTextData> getLongTextDataCollection(){
		return this;
	}
	
	public void setLongTextDataCollection(List<MalPreInsLongTextData> ltDatas){
		this.addAll(ltDatas);
	}
}
