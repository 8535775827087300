// Stand-in for the host platform: a combo field of the design metadata with the items it was designed with.
package kd.bos.metadata.entity.commonfield;

import java.util.List;

public class ComboField extends Field {
    private final List<ComboItem> items;

    public ComboField(List<ComboItem> items) {
        this.items = items;
    }

    public List<ComboItem> getItems() {
        return items;
    }
}
