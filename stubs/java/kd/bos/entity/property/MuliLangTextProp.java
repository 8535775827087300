// Stand-in for the host platform: a text field held per language, stored in the owner's _l table.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class MuliLangTextProp extends DynamicSimpleProperty {
    public MuliLangTextProp(String name) {
        super(name, LocaleString.class);
    }

    /** Whether the text is also kept in the owner's own table; here it never is. */
    public boolean isGL() {
        return false;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object convert(Object v) {
        if (v == null || v instanceof LocaleString) {
            return v;
        }
        return new LocaleString(v.toString());
    }
}
