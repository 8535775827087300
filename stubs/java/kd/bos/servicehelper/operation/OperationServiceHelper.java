// Stand-in for the host platform: runs an entity's operations: the built-in types (save, submit, audit, unaudit, delete,
// enable, disable, donothing) and the project's server-side plug-in named in the metadata.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;

public class OperationServiceHelper {
    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        List<DynamicObject> objects = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject obj = Store.get().loadOne(type, id);
            if (obj != null) {
                objects.add(obj);
            }
        }
        return executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
    }

    /** The type of an operation as the metadata lists it; an unlisted key does nothing. */
    public static String operationType(MainEntityType type, String operationKey) {
        Object spec = operations(type).get(operationKey);
        if (spec instanceof JSONObject) {
            return ((JSONObject) spec).getString("type");
        }
        return spec == null ? "donothing" : spec.toString();
    }

    private static JSONObject operations(MainEntityType type) {
        JSONObject ops = type.getMeta().getJSONObject("operations");
        return ops == null ? new JSONObject() : ops;
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        Object spec = operations(type).get(operationKey);
        AbstractOperationServicePlugIn plugin = null;
        if (spec instanceof JSONObject && ((JSONObject) spec).getString("plugin") != null) {
            try {
                plugin = (AbstractOperationServicePlugIn) Class.forName(((JSONObject) spec).getString("plugin"))
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            plugin.init(option == null ? OperateOption.create() : option, result);
        }
        // The platform also runs validators and raises further plug-in events such as
        // onAddValidators and endOperationTransaction, but this stub calls only
        // beforeExecuteOperationTransaction, beginOperationTransaction and
        // afterExecuteOperationTransaction.
        try {
            if (plugin != null) {
                BeforeOperationArgs before = new BeforeOperationArgs(operationKey, objects);
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, objects));
            }
            if (!result.isSuccess()) {
                return result;
            }
            work(operationType(type, operationKey), type, objects);
            for (DynamicObject obj : objects) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            if (plugin != null) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, objects));
            }
        } catch (KDException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
        }
        return result;
    }

    private static void work(String opType, MainEntityType type, DynamicObject[] objects) {
        switch (opType) {
            case "save":
                // the host records who created a record that has a creator field
                for (DynamicObject obj : objects) {
                    if (obj.containsProperty("creator") && obj.get("creator") == null) {
                        obj.set("creator", kd.bos.context.RequestContext.get().getCurrUserId());
                    }
                }
                break;
            case "submit":
                status(objects, "B");
                break;
            case "audit":
                status(objects, "C");
                break;
            case "unaudit":
                status(objects, "A");
                break;
            case "enable":
            case "disable":
                for (DynamicObject obj : objects) {
                    obj.set("enable", "enable".equals(opType) ? "1" : "0");
                }
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject obj : objects) {
                    ids.add(obj.getPkValue());
                }
                Store.get().delete(type, ids);
                return;
            default:
                return;
        }
        Store.get().save(objects);
    }

    private static void status(DynamicObject[] objects, String status) {
        for (DynamicObject obj : objects) {
            obj.set(obj.containsProperty("billstatus") ? "billstatus" : "status", status);
        }
    }
}
