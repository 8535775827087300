/*
 * Lets a user pick rows from a shopping cart card entry and hand them back to the form that opened
 * it. Before the returndata operation runs, the acountnew operation is invoked in validate-only
 * mode, and if it fails the return is cancelled. After returndata, each selected cart row becomes
 * a MalToPlaceOrderItem, and the list is returned to the parent before this view closes.
 */
package kd.scm.mal.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;

/**
 * 购物车选择插件
 */
public class MalNewShopCartSelectPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(MalNewShopCartSelectPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 返回数据前先校验，校验不通过则取消
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The event source is cast to AbstractOperate to read its key; only returndata is
        // intercepted.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("returndata".equals(operateKey)) {

            OperateOption option = OperateOption.create();
            option.setVariableValue("onlyvalidate", Boolean.TRUE.toString()); // 只进行验证
            option.setVariableValue("IGNORE_MONITOR", Boolean.TRUE.toString());
            // invokeOperation runs acountnew and returns its result, and any failure cancels
            // returndata so no cart data is returned for rows that fail validation.
            OperationResult operationResult = getView().invokeOperation("acountnew", option);
            args.setCancel(!operationResult.isSuccess());
            return;
        }

    }


    /**
     * 操作后
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("returndata".equals(operateKey)) {
            CardEntry entryGrid = this.getControl("cart_entryentity");
            // Only selected rows are returned, in selection order; with no selection the parent
            // receives an empty list.
            int[] selectRows = entryGrid.getSelectRows();

            List<MalToPlaceOrderItem> malToPlaceOrderItemList = new ArrayList<>(selectRows.length);

            for (int selectRow : selectRows) {
                DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("cart_entryentity", selectRow);
                MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
                // Each item carries the goods id, goods number, source platform and quantity read
                // from the row's cart fields.
                malToPlaceOrderItem.setGoodsId(entryRowEntity.getLong("cart_goods"));
                malToPlaceOrderItem.setGoodsNumber(entryRowEntity.getString("cart_number"));
                malToPlaceOrderItem.setPlatform(entryRowEntity.getString("cart_goodsource"));
                malToPlaceOrderItem.setQty(entryRowEntity.getBigDecimal("cart_qty"));
                malToPlaceOrderItemList.add(malToPlaceOrderItem);
            }
            // The data is handed to the parent before close is called, so it is attached when the
            // window closes.
            this.getView().returnDataToParent(malToPlaceOrderItemList);
            this.getView().close();
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
