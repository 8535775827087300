// Stand-in for the host platform: the data model of a bill or base data form.
package kd.bos.mvc.bill;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModelListener;

public class BillModel extends AbstractFormDataModel {
    public BillModel(MainEntityType type, IDataModelListener listener) {
        super(type, listener);
    }
}
