// Stand-in for the host platform: a multi-select combo field of the design metadata; its default is a comma list.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class MulComboField extends ComboField {
    private final Object defValue;

    public MulComboField(List<ComboItem> items, Object defValue) {
        super(items);
        this.defValue = defValue;
    }

    public Object getDefValue() {
        return defValue;
    }
}
