// Stand-in for the host platform: the editor of a combo field; the items it offers are kept on the view.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    public void setComboItems(List<ComboItem> items) {
        show("items", new ArrayList<>(items));
    }
}
