// Stand-in for the host platform: an open bill or base data form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
    public BillView(FormShowParameter parameter, MainEntityType meta) {
        super(parameter, meta);
    }
}
