/*
 * Shared logic behind the shopping-cart forms: selection in the entry grid, selected totals,
 * quantity edits with repricing and saving, delete confirmation, the current user's procurement
 * schemes, and converting rows to maps for placing an order. Most methods read the
 * cart_entryentity grid of the given view. The page cache links steps that span a user round trip:
 * deleteSelectedEntry stores the selected ids before the confirmation, and confirmScheme deletes
 * the grid rows after the answer. Cart records (mal_shopcartbill) are written only in the cart
 * space; in scheme spaces the rows belong to mal_purscheme and are changed through
 * realDeleteSchemeData.
 */
package kd.scm.mal.formplugin.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;

/**
 * 购物车界面（mal_newshopcart 及其选择界面）的共用处理：选中行与合计、数量修改、删除选中商品（购物车记录
 * mal_shopcartbill 或采购方案 mal_purscheme 的商品）、当前用户的采购方案与我的常买。
 * 页面缓存：cache_isscheme 为当前空间（"1" 我的常买，"2" 采购方案，其余为购物车），slectPks、cache_goodsid
 * 为待删除行的购物车记录 id、商品 id（逗号分隔），cart_select_amount 为选中金额
 */
public class MalShopCartUtil {
    private static final String CART_ENTRYENTITY = "cart_entryentity";
    private static final String CART_QTY = "cart_qty";
    private static final String SHOP_CART = "mal_shopcartbill";
    private static final String PUR_SCHEME = "mal_purscheme";
    private static final String PROJECT = "scm-mal-formplugin";

    private MalShopCartUtil() {
    }

    /**
     * 分录选中行的行号
     */
    public static int[] getSelectIndex(Control entryentity) {
        // The cast requires the control to be an EntryGrid; the indices are positions in the
        // grid's current entry collection.
        return ((EntryGrid) entryentity).getSelectRows();
    }

    /**
     * 分录中这些行号的行（仍是分录的行对象）
     */
    public static DynamicObjectCollection getSelectedDyObject(int[] selectedIndexs, Control entryentity) {
        DynamicObjectCollection rows = entryentity.getModel().getEntryEntity(((EntryGrid) entryentity).getEntryKey());
        // The new collection has the same row type and no parent; the rows added below are the
        // model's own row objects, not copies.
        DynamicObjectCollection selected = new DynamicObjectCollection(rows.getDynamicObjectType(), null);
        for (int index : selectedIndexs) {
            // Indices outside the current row count are skipped instead of throwing, so a stale
            // selection gives a shorter result.
            if (index >= 0 && index < rows.size()) {
                selected.add(rows.get(index));
            }
        }
        return selected;
    }

    /**
     * 合计清零：未选中商品
     */
    public static void setDefualAcountValue(IFormView view) {
        // An empty index array makes updateAcountValue write zero to both totals and "0" to the
        // cache.
        updateAcountValue(view, new int[0]);
    }

    /**
     * 选中行的数量合计（cart_select_qty）与金额合计（cart_select_amount，也存入页面缓存）
     */
    public static void updateAcountValue(IFormView view, int[] selectedIndexs) {
        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : getSelectedDyObject(selectedIndexs, view.getControl(CART_ENTRYENTITY))) {
            // Null quantities and amounts count as zero; for example, rows with qty 2 and 3 and
            // amounts 10.00 and 4.50 give 5 and 14.50.
            qty = qty.add(row.getBigDecimal(CART_QTY) == null ? BigDecimal.ZERO : row.getBigDecimal(CART_QTY));
            amount = amount.add(row.getBigDecimal("cart_amount") == null ? BigDecimal.ZERO : row.getBigDecimal("cart_amount"));
        }
        view.getModel().setValue("cart_select_qty", qty);
        view.getModel().setValue("cart_select_amount", amount);
        // Cached as a plain string without trailing zeros, so 14.50 becomes "14.5" and 100 stays
        // "100" instead of "1E+2".
        view.getPageCache().put("cart_select_amount", amount.stripTrailingZeros().toPlainString());
    }

    /**
     * 数量改变：行按新数量重新取价，金额随之重算，购物车空间的购物车记录保存新数量，合计随之更新；数量不大于 0 时恢复原值。
     * 其它字段的改变不处理
     */
    public static void updateQty(PropertyChangedArgs e, IDataModel model, String fieldName, IFormView view) {
        // Only cart_qty changes are handled; every other field returns at once.
        if (!CART_QTY.equals(fieldName)) {
            return;
        }
        // Only the first change in the set is used, so a change that spans several rows reprices
        // only the first.
        ChangeData change = e.getChangeSet()[0];
        int row = change.getRowIndex();
        BigDecimal qty = (BigDecimal) change.getNewValue();
        if (qty == null || qty.signum() <= 0) {
            // Restoring the old value between beginInit and endInit suppresses change events, so
            // this method is not re-entered by its own reset.
            model.beginInit();
            model.setValue(CART_QTY, change.getOldValue(), row);
            model.endInit();
            view.showTipNotification(ResManager.loadKDString("商品数量必须大于0。", "MalShopCartUtil_0", PROJECT));
            return;
        }
        // 按新数量取价（阶梯价），如加载购物车时：收货区划与抬头组织（未选时为当前组织）
        DynamicObject entryRow = model.getEntryRowEntity(CART_ENTRYENTITY, row);
        DynamicObject org = (DynamicObject) model.getValue("header_org");
        MalGoods goods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParam(entryRow.getLong("cart_goods"), entryRow.getString("cart_goodsource"),
                qty, view.getPageCache().get("address"), org == null ? RequestContext.get().getOrgId() : org.getLong("id")), false, false);
        // When no goods comes back, the old cart_price stays and the amount below uses it.
        if (goods != null) {
            model.setValue("cart_price", goods.getTaxPrice(), row);
        }
        BigDecimal price = (BigDecimal) model.getValue("cart_price", row);
        // For example, price 12.5 and qty 4 give an amount of 50.0; a missing price gives zero.
        model.setValue("cart_amount", price == null ? BigDecimal.ZERO : price.multiply(qty), row);
        List<DynamicObject> changed = new ArrayList<>();
        changed.add(entryRow);
        // Only the edited row is passed on; saveCartQty does nothing in scheme spaces.
        saveCartQty(view, changed);
        // Totals are recomputed from the grid's current selection, so editing a selected row
        // updates the sums.
        updateAcountValue(view, getSelectIndex(view.getControl(CART_ENTRYENTITY)));
    }

    /**
     * 保存购物车空间中数量与购物车记录不同的行
     */
    public static void saveAllChangedQty(IFormView view) {
        // Every grid row is passed on; saveCartQty writes only the records whose stored qty
        // differs.
        saveCartQty(view, view.getModel().getEntryEntity(CART_ENTRYENTITY));
    }

    private static void saveCartQty(IFormView view, List<DynamicObject> rows) {
        // In the frequent-buy ("1") and scheme ("2") spaces the rows are not cart records, so
        // nothing is written.
        if (isSchemeSpace(view) || rows.isEmpty()) {
            return;
        }
        Map<Long, BigDecimal> qtys = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // Keyed by cart_pk; if two rows share one cart record, the later row's quantity wins.
            qtys.put(row.getLong("cart_pk"), row.getBigDecimal(CART_QTY));
        }
        List<DynamicObject> changed = new ArrayList<>();
        // Loads only the listed cart records with the three fields needed; ids that have no record
        // are ignored.
        for (DynamicObject cart : BusinessDataServiceHelper.load(SHOP_CART, "qty,taxprice,taxamount",
                new QFilter("id", "in", new ArrayList<>(qtys.keySet())).toArray())) {
            BigDecimal qty = qtys.get(cart.getLong("id"));
            // compareTo ignores scale, so 2 and 2.00 count as equal and the record is not
            // rewritten.
            if (qty != null && qty.compareTo(cart.getBigDecimal("qty")) != 0) {
                cart.set("qty", qty);
                // The tax amount follows the new quantity at the stored tax price, e.g. 8.00 × 3 =
                // 24.00; a missing price leaves the tax amount null.
                cart.set("taxamount", cart.getBigDecimal("taxprice") == null ? null : cart.getBigDecimal("taxprice").multiply(qty));
                changed.add(cart);
            }
        }
        // Saves only the changed records; an empty array is passed when nothing changed.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    private static boolean isSchemeSpace(IFormView view) {
        String space = view.getPageCache().get("cache_isscheme");
        // Any other value, including a missing cache entry, means the cart space.
        return "1".equals(space) || "2".equals(space);
    }

    /**
     * 删除选中的商品：记下其购物车记录 id 与商品 id，再请用户确认（确认后由 confirmScheme 删除分录行）
     */
    public static void deleteSelectedEntry(IFormView view, ConfirmCallBackListener confirmListener) {
        Control entryentity = view.getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = getSelectIndex(entryentity);
        // With no selection a message is shown and nothing is stored, so no confirmation appears.
        if (selectedIndexs.length == 0) {
            view.showMessage(ResManager.loadKDString("请选择一条商品记录。", "MalShopCartUtil_1", PROJECT));
            return;
        }
        DynamicObjectCollection rows = getSelectedDyObject(selectedIndexs, entryentity);
        // Ids are joined with commas in row order; for example, rows with cart_pk 101 and 102
        // store "101,102", whose split parts suit realDeleteData.
        view.getPageCache().put("slectPks", rows.stream().map(r -> r.getString("cart_pk")).collect(Collectors.joining(",")));
        view.getPageCache().put("cache_goodsid", rows.stream().map(r -> r.getString("cart_goods")).collect(Collectors.joining(",")));
        // The listener receives the answer; confirmScheme acts only on callback id
        // "key_deleteselect".
        view.showConfirm(ResManager.loadKDString("确定删除选中的商品吗？", "MalShopCartUtil_2", PROJECT),
                MessageBoxOptions.YesNo, confirmListener);
    }

    /**
     * 确认框的回答：删除选中商品的确认答“是”时删除选中的分录行（其删除行事件删除存储的数据）。
     * 这些确认不打开界面，关闭回调不用
     */
    public static void confirmScheme(MessageBoxClosedEvent evt, IFormView view, CloseCallBack closeCallBack) {
        // The rows to delete come from the grid's selection at the moment of the answer, not from
        // the cached ids.
        if ("key_deleteselect".equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            view.getModel().deleteEntryRows(CART_ENTRYENTITY, getSelectIndex(view.getControl(CART_ENTRYENTITY)));
        }
    }

    /**
     * 删除购物车记录
     */
    public static void realDeleteData(String[] pks) {
        // Empty parts, such as those from rows without a cart record, are dropped; every other
        // part must parse as a long.
        List<Long> ids = Arrays.stream(pks).filter(pk -> !pk.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
        DeleteServiceHelper.delete(SHOP_CART, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 从采购方案（或我的常买）删除这些商品；方案因此没有商品时为 true
     */
    public static boolean realDeleteSchemeData(IFormView view, String schemeId, String[] goodsIds) {
        // A null scheme id or a scheme no longer stored shows a notification and returns false,
        // the same value as a scheme that still has goods.
        DynamicObject scheme = schemeId == null ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(schemeId), PUR_SCHEME);
        if (scheme == null) {
            view.showTipNotification(ResManager.loadKDString("采购方案已不存在。", "MalShopCartUtil_3", PROJECT));
            return false;
        }
        Set<String> deleted = Arrays.stream(goodsIds).collect(Collectors.toSet());
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("goodsentry");
        // Goods ids are compared as decimal strings of the entry's goods id, so the given values
        // must have no leading zeros or spaces.
        entries.removeIf(entry -> deleted.contains(String.valueOf(entry.getLong("goods"))));
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        // True means the scheme is now empty; the scheme record itself is saved, not deleted.
        return entries.isEmpty();
    }

    /**
     * 当前用户的采购方案（含我的常买），最近修改的在前
     */
    public static DynamicObjectCollection getPurSchemes() {
        // Filtered by creator only, so every scheme of the current user is listed, including the
        // frequent-buy one.
        return QueryServiceHelper.query(PUR_SCHEME, "id,name", new QFilter("creator", "=", RequestContext.get().getCurrUserId()).toArray(),
                "modifytime desc");
    }

    /**
     * 当前用户的我的常买（名为“我的常买”的采购方案）；没有时为 null
     */
    public static DynamicObject getOftenBuy() {
        // The name must exactly match the text loaded from the resource string; only the current
        // user's schemes are searched.
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId())
                .and("name", "=", ResManager.loadKDString("我的常买", "MalShopCartUtil_4", PROJECT));
        // Returns the id of one matching scheme, or null.
        return QueryServiceHelper.queryOne(PUR_SCHEME, "id", filter.toArray());
    }

    /**
     * 保存为采购方案的商品：选中的行；未选中时提示并为 null
     */
    public static DynamicObjectCollection saveScheme(IFormView view) {
        Control entryentity = view.getControl(CART_ENTRYENTITY);
        int[] selectedIndexs = getSelectIndex(entryentity);
        if (selectedIndexs.length == 0) {
            view.showMessage(ResManager.loadKDString("请选择至少一条商品记录。", "MalShopCartUtil_5", PROJECT));
            return null;
        }
        // The returned rows are the grid's own row objects.
        return getSelectedDyObject(selectedIndexs, entryentity);
    }

    /**
     * 采购方案的标签（键为方案 id）：界面要此键的控件时给出这个标签
     */
    public static void saveSchemeId(OnGetControlArgs e, IFormView view, Label label) {
        // Loads the user's schemes on every call; when the requested key equals a scheme id, the
        // given label is bound to that key and view and handed out, and any other key is left to
        // other handlers.
        for (DynamicObject scheme : getPurSchemes()) {
            if (scheme.getString("id").equals(e.getKey())) {
                label.setKey(e.getKey());
                label.setView(view);
                e.setControl(label);
                return;
            }
        }
    }

    /**
     * 行转为字段名到文本值的映射（基础资料为其 id），传给下单界面
     */
    public static List<Map<String, Object>> dyoColToMap(DynamicObjectCollection rows) {
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            Map<String, Object> map = new LinkedHashMap<>();
            // One map per row, with properties in the order of the row type; nested entry
            // collections are skipped.
            for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
                if (p instanceof DynamicCollectionProperty) {
                    continue;
                }
                Object value = row.get(p);
                if (value instanceof DynamicObject) {
                    // A reference to base data becomes its primary key, so the map holds the id as
                    // text.
                    value = ((DynamicObject) value).getPkValue();
                }
                // Decimals become plain strings without trailing zeros (3.500 becomes "3.5"), null
                // stays null, and everything else uses toString.
                map.put(p.getName(), value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                        : value == null ? null : value.toString());
            }
            list.add(map);
        }
        return list;
    }
}
