// Stand-in for the host platform: saves objects to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        Store.get().save(objects);
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] objects) {
        Store.get().save(objects);
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, objects, option);
    }

    /** Runs the entity's operation of that key (a save) on the objects. */
    public static OperationResult saveOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, option);
    }
}
