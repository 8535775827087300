// Stand-in for the host platform: a property that refers to another object (base data).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {
    private DynamicObjectType complexType;

    public DynamicComplexProperty(String name) {
        super(name, DynamicObject.class);
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** The name under which the referred object's key is read and written ("x_id"). */
    public String getRefIdPropName() {
        return getName() + "_id";
    }

    /** Loads the referred object for a key; null when there is none. */
    public DynamicObject loadReference(Object pk) {
        // Every key gives null in this stub, so no referred object is ever loaded; the platform's
        // property reads the referred object for the key.
        return null;
    }
}
