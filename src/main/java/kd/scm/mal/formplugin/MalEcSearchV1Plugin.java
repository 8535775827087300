/*
 * Drives a search page for goods from an external purchasing source, shown as a card entry where
 * each row has a SKU and, once synchronized, a master-data id. Two icon vectors act as a
 * select-all toggle. The add-to-cart and compare buttons first synchronize the focused row's goods
 * when its id is empty, which needs a sync permission. After operations it either runs an
 * asynchronous sync of all selected SKUs, or synchronizes the unsynced selected rows and opens a
 * declaration bill with their ids. fillGoodsId writes ids only into selected rows, so every sync
 * path makes sure the rows are selected before it is called.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.mal.domain.model.goods.MalGoods;

/**
 * 外采搜索插件
 */
public class MalEcSearchV1Plugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(MalEcSearchV1Plugin.class.getName());

    // region key
    /**
     * 控件key：选中图标，点击变未选中
     */
    private static final String VECTOR_SELECT = "vector_select";
    /**
     * 控件key：未选中图标，点击变选中
     */
    private static final String VECTOR_UNSELECT = "vector_unselect";
    /**
     * Card entry holding the search result rows. It is read both as a CardEntry, for the focus row
     * and for selecting rows, and as an EntryGrid, for the selected rows.
     */
    private static final String SEARCH_ENTRYENTITY = "search_entryentity";
    /**
     * sku
     */
    private static final String SEARCHGOODS_SKU = "searchgoods_sku";
    /**
     * 主数据id
     */
    private static final String SEARCHGOODS_PK = "searchgoods_pk";
    // endregion

    // region 操作项
    /**
     * 操作编码：异步同步
     */
    private static final String OP_ASYNC_EC_SYNC = "async_ec_sync";
    /**
     * 操作编码：直接上报
     */
    private static final String OP_EC_UPLOAD = "ec_upload";
    /**
     * 操作编码：加入购物车
     */
    private static final String OP_ADDCART = "addcart";
    /**
     * 操作编码：加入对比
     */
    private static final String OP_ADD_COMPARE = "add_compare";
    /**
     * Operation key handled in afterDoOperation, which synchronizes the focused row's goods
     * without the permission check that beforeClick makes.
     */
    private static final String OP_EC_SYNC = "ec_sync";
    // endregion
    // region
    private static final String FILTER_NON_SYNC = "filter_non_sync";
    // endregion

    /**
     * 外部商品同步 权限项
     */
    public static final String PERM_SYNC_EC_GOODS = "3Y+43SO6OSKB";

    /**
     * A new page starts with nothing selected, so only the unselected icon is shown.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(true, VECTOR_UNSELECT);
        this.getView().setVisible(false, VECTOR_SELECT);
    }

    /**
     * Runs after every data binding, so the select-all toggle returns to its unselected state even
     * if it showed selected before.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 切换按钮状态
        this.getView().setVisible(true, VECTOR_UNSELECT);
        this.getView().setVisible(false, VECTOR_SELECT);
        // 切换列表
        this.getView().invokeOperation("switch_list");
    }

    /**
     * Both icons and both list buttons have to be registered here, or click and beforeClick never
     * receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Vector vectorSelect = this.getControl(VECTOR_SELECT);
        vectorSelect.addClickListener(this);
        Vector vectorUnSelect = this.getControl(VECTOR_UNSELECT);
        vectorUnSelect.addClickListener(this);

        // 加购按钮
        Button btnAddCartList = this.getControl("add_cart_btn_list");
        btnAddCartList.addClickListener(this);
        // 对比按钮
        Button btnAddCompareList = this.getControl("add_compare_list");
        btnAddCompareList.addClickListener(this);
    }

    /**
     * 加购、对比前，未同步的外采商品先同步
     *
     * @param evt
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only buttons are checked, and it is the button's operation key, not its control key,
        // that decides whether a sync is needed.
        if (evt.getSource() instanceof Button) {
            Button btn = (Button) evt.getSource();
            if (OP_ADDCART.equals(btn.getOperationKey())
                    || OP_ADD_COMPARE.equals(btn.getOperationKey())) {
                // 加入采购车：外采商品必须同步，才能加入真实采购车
                // 加入对比时，也包括 外采商品同步
                String sku = getFocusNonSyncSku();
                // A blank result means the focused row already has an id, so nothing is
                // synchronized and the click goes ahead.
                if (StringUtils.isNotBlank(sku)) {
                    // 检查同步权限
                    String appId = AppMetadataCache.getAppInfo("mal").getId();
                    // The permission is checked for the current user, in the mal app, on this
                    // form's entity.
                    boolean hasPerm =
                            PermissionServiceHelper.checkPermission(
                                    UserServiceHelper.getCurrentUserId(),
                                    appId,
                                    this.getView().getEntityId(),
                                    PERM_SYNC_EC_GOODS);
                    // 有权限，可以直接同步，并填充goods_id
                    if (hasPerm) {
                        // ecSync takes a list of SKUs and returns a SKU-to-id map. fillGoodsId
                        // writes those ids into the selected rows, and these include the focused
                        // row because getFocusNonSyncSku selected it.
                        Map<String, Long> sku2GoodsIdMap =
                                MalGoods.ecSync(Collections.singletonList(sku), getPlatform());
                        fillGoodsId(sku2GoodsIdMap);
                    } else {
                        // 无权限，弹出提示
                        if (OP_ADDCART.equals(btn.getOperationKey())) {
                            // Without the permission the method ends in a business exception whose
                            // message says why the goods cannot be added.
                            throw new KDBizException(
                                    ResManager.loadKDString(
                                            "外部商品需同步后再加入购物车，您没有同步权限，无法直接加购。",
                                            "MalEcSearchV1Plugin_0",
                                            "scm-mal-formplugin",
                                            new Object[] {}));
                        }
                        if (OP_ADD_COMPARE.equals(btn.getOperationKey())) {
                            throw new KDBizException(
                                    ResManager.loadKDString(
                                            "外部商品需同步后再对比，您没有同步权限，无法对比。",
                                            "MalEcSearchV1Plugin_1",
                                            "scm-mal-formplugin",
                                            new Object[] {}));
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取焦点选中行关联未同步的外采商品Sku
     *
     * @return
     */
    private String getFocusNonSyncSku() {
        // Starts as an empty string, which callers test with isNotBlank, and stays empty when the
        // focused row already has an id.
        String res = "";
        // 过滤出未同步的
        CardEntry cardEntry = this.getControl(SEARCH_ENTRYENTITY);
        // The focused row is also selected because fillGoodsId only writes ids into selected rows;
        // without that step a freshly synced id would not reach this row.
        int focusRow = cardEntry.getEntryState().getFocusRow();
        // 勾选行
        cardEntry.selectRows(focusRow);

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(SEARCH_ENTRYENTITY, focusRow);
        Object goodsId = entryRowEntity.get(SEARCHGOODS_PK);
        // A row with an empty id counts as unsynced and its SKU is returned. For example, a row
        // with SKU A and no id yields A, while a row with id 101 yields an empty string.
        if (ObjectUtils.isEmpty(goodsId)) {
            res = entryRowEntity.getString(SEARCHGOODS_SKU);
        }
        return res;
    }
    /**
     * 图标点击事件监听
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only the two icon vectors are handled here; button clicks were already dealt with in
        // beforeClick.
        if (evt.getSource() instanceof Vector) {
            Vector vector = (Vector) evt.getSource();
            // 获取控件分录
            CardEntry entryentity = this.getControl(SEARCH_ENTRYENTITY);
            // 选中图标要变未选中
            if (VECTOR_SELECT.equals(vector.getKey())) {
                this.getView().setVisible(false, VECTOR_SELECT);
                this.getView().setVisible(true, VECTOR_UNSELECT);
                // 取消选中全部
                entryentity.selectRows(new int[] {}, 0);
            }
            // 未选中图标要变选中
            if (VECTOR_UNSELECT.equals(vector.getKey())) {
                this.getView().setVisible(false, VECTOR_UNSELECT);
                this.getView().setVisible(true, VECTOR_SELECT);
                // 选中全部
                int count = this.getModel().getEntryRowCount(SEARCH_ENTRYENTITY);
                // Builds the full index list and selects it all. For example, three rows give 0,
                // 1, 2; with zero rows the array is empty and nothing is selected.
                int[] selectRows = new int[count];
                for (int i = 0; i < count; i++) {
                    selectRows[i] = i;
                }
                entryentity.selectRows(selectRows, 0);
            }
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
        // 异步同步处理
        if (OP_ASYNC_EC_SYNC.equals(afterDoOperationEventArgs.getOperateKey())) {
            try {
                // Sends every selected non-blank SKU, synced or not, for asynchronous sync. A
                // business error replaces the default operation message with a tip showing the
                // exception text.
                MalGoods.asyncEcSync(
                        getSelectedGoodsThreeTuple().item1,
                        getPlatform());
            } catch (KDBizException e) {
                // 取消系统提示
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                // 提示业务异常
                this.getView().showTipNotification(e.getMessage());
            }
        }
        // 直接上报处理
        if (OP_EC_UPLOAD.equals(afterDoOperationEventArgs.getOperateKey())) {
            try {
                // ecUpload throws when no row with a SKU is selected, and that error is shown as a
                // tip instead of the standard result message.
                ecUpload();
            } catch (KDBizException e) {
                // 取消系统提示
                afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                // 提示业务异常
                this.getView().showTipNotification(e.getMessage());
            }
        }
        // 外采商品同步处理
        if (OP_EC_SYNC.equals(afterDoOperationEventArgs.getOperateKey())) {
            // Same focused-row sync as in beforeClick but with no permission check; a row that
            // already has an id is left alone.
            String sku = getFocusNonSyncSku();
            if (StringUtils.isNotBlank(sku)) {
                Map<String, Long> sku2GoodsIdMap = MalGoods.ecSync(Collections.singletonList(sku), getPlatform());
                fillGoodsId(sku2GoodsIdMap);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the non-synced filter field triggers a new search; other property changes are
        // ignored here.
        if (FILTER_NON_SYNC.equals(e.getProperty().getName())) {
            // Takes the new value of the first change-set entry and casts it to Boolean.
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            EsFilterField esFilterField = new EsFilterField("filterNonSync", "=",
                    new Object[] {newValue});
            // The filter is serialized to JSON in the page cache before research is invoked, so
            // the value is already stored when that operation runs.
            getPageCache().put("custom_es_filter_field", JSON.toJSONString(esFilterField));
            this.getView().invokeOperation("research");
        }
    }

    /**
     * 获取搜索来源平台
     *
     * @return
     */
    private String getPlatform() {
        // String.valueOf turns a null source into the text null rather than failing, so callers
        // always get a non-null string.
        return String.valueOf(this.getModel().getValue("ec_search_source"));
    }

    /**
     * 获取三元组，三元组说明：
     * <br/>
     * <ul>
     * <li>item1 selectedSkus
     * </li>
     * <li>item2 selectedGoodsIds
     * </li>
     * <li>item3 unSyncSkus
     * </li>
     * </ul>
     * <p/>
     *
     *
     * @return
     */
    private ThreeTuple<List<String>, List<Long>, List<String>>
                                              getSelectedGoodsThreeTuple() {
        // All three lists come from one pass over the selected rows, in selection order.
        EntryGrid searchEntry =
                this.getControl(SEARCH_ENTRYENTITY);
        // 勾选行
        int[] selectRows = searchEntry.getSelectRows();
        List<String> selectedSkus = new ArrayList<>(selectRows.length);
        List<Long> selectedGoodsIds = new ArrayList<>(selectRows.length);
        List<String> unSyncSkus = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            // 勾选的列
            String sku =
                    this.getModel()
                            .getEntryRowEntity(SEARCH_ENTRYENTITY, rowIndex)
                            .getString(SEARCHGOODS_SKU);
            // Blank SKUs are left out of selectedSkus, so item1 can be shorter than the selection.
            if (StringUtils.isNotBlank(sku)) {
                selectedSkus.add(sku);
            }
            // 获取goodsPK，为空的要携带sku入参
            String goodsId =
                    this.getModel()
                            .getEntryRowEntity(SEARCH_ENTRYENTITY, rowIndex)
                            .getString(SEARCHGOODS_PK);
            // A row with an empty id goes to unSyncSkus; otherwise its id is parsed as a Long. For
            // example, rows (A, empty) and (B, "101") give item2 [101] and item3 [A].
            if (ObjectUtils.isEmpty(goodsId)) {
                unSyncSkus.add(sku);
            } else {
                selectedGoodsIds.add(Long.valueOf(goodsId));
            }
        }
        return new ThreeTuple<>(selectedSkus, selectedGoodsIds, unSyncSkus);
    }

    /**
     * 外采上报处理
     */
    private void ecUpload() {
        // The tuple is read once here to check the selection and find the unsynced SKUs.
        ThreeTuple<List<String>, List<Long>, List<String>> selectedGoods =
                getSelectedGoodsThreeTuple();
        List<String> goodsNumbers = selectedGoods.item1;
        // Emptiness is judged on item1, the non-blank SKUs, so a selection of rows with blank SKUs
        // counts as no selection.
        if (goodsNumbers.isEmpty()) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "请选择至少一行数据进行操作。",
                            "MalEcSearchV1Plugin_2",
                            "scm-mal-formplugin",
                            new Object[] {}));
        }

        // 同步未同步的
        if (!selectedGoods.item3.isEmpty()) {
            // 收集未同步的
            Map<String, Long> goodsNumber2IdMap = MalGoods.ecSync(selectedGoods.item3, getPlatform());
            // 回写 sku对应 id
            fillGoodsId(goodsNumber2IdMap);
        }

        Map<String, Object> paramMap = new HashMap<>(16);
        // 申报标识
        paramMap.put("biztype", "1");
        // The tuple is read again after fillGoodsId so that item2 includes the ids just written
        // for formerly unsynced rows; reusing the first tuple would drop them.
        paramMap.put("goodsids", getSelectedGoodsThreeTuple().item2);
        // 跳转到申报页面
        OpenFormUtil.openBillPage(this.getView(), "pmm_ecprodaudit", null, BillOperationStatus.ADDNEW,
                ShowType.NewWindow, paramMap, null);
    }

    /**
     * 回写 sku 对应同步后的 goodsId
     *
     * @param goodsNumber2IdMap
     */
    private void fillGoodsId(Map<String, Long> goodsNumber2IdMap) {
        EntryGrid searchEntry =
                this.getControl(SEARCH_ENTRYENTITY);
        // 勾选行
        int[] selectRows = searchEntry.getSelectRows();
        for (int rowIndex : selectRows) {
            // 勾选的列
            String sku =
                    this.getModel()
                            .getEntryRowEntity(SEARCH_ENTRYENTITY, rowIndex)
                            .getString(SEARCHGOODS_SKU);
            // Only selected rows whose SKU is a key of the map get an id. For example, map {A:
            // 101} with selected rows A and B sets 101 on A and leaves B unchanged.
            if (StringUtils.isNotBlank(sku) && goodsNumber2IdMap.containsKey(sku)) {
                // Writes the id into that row's pk field, so later tuple reads treat the row as
                // synced.
                this.getModel()
                        .setValue(SEARCHGOODS_PK, goodsNumber2IdMap.get(sku), rowIndex);
            }
        }
    }
}
