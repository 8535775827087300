// Stand-in for the host platform: who hears the data model's events (the view passes them on to the plug-ins).
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelListener {
    void propertyChanged(PropertyChangedArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);
}
