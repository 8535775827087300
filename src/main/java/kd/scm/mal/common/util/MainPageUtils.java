/*
 * Static helpers behind the mall home page: they choose the default mall source, flag price drops,
 * resolve how pages open, open the product-detail and order-list forms, and fill the eight
 * quick-category fields. The source string, chosen by getDefaultMal or supplied by the caller,
 * drives two methods. showNewDetailPage uses it to pick the id or SKU parameter, and showMainPage
 * uses it to pick the category standard and the code column. The two ShowType resolvers read an
 * opentype value from the page cache or from the opener's custom parameters, and fall back to a
 * main new tab.
 */
package kd.scm.mal.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;

/**
 * 商城首页工具
 */
public class MainPageUtils {
    /**
     * 首页快捷分类个数（模型字段 category0 至 category7）
     */
    public static final int QUICK_CATEGORY_COUNT = 8;

    private MainPageUtils() {
    }

    /**
     * 默认商城：已开通的自营商城，否则京东
     */
    public static ProductSourceEnum getDefaultMal() {
        // Self-operated wins only when an enabled admission row for the self platform has open
        // status "2"; any other outcome, including no row at all, yields JD.
        QFilter filter = new QFilter("platform", "=", ProductSourceEnum.PRODUCTSOURCE_SELF.getVal())
                .and("enable", "=", Boolean.TRUE).and("openstatus", "=", "2");
        return QueryServiceHelper.exists("pmm_ecadmit", filter.toArray()) ? ProductSourceEnum.PRODUCTSOURCE_SELF
                : ProductSourceEnum.PRODUCTSOURCE_JD;
    }

    /**
     * 商品最近一次调价（pmm_goodspricelog）是降价
     */
    public static boolean isPriceDown(String productId) {
        // Blank or non-digit ids return false here, before Long.valueOf could throw on them.
        if (StringUtils.isBlank(productId) || !productId.matches("\\d+")) {
            return false;
        }
        // Sorted newest first and limited to one row, so only the latest adjustment counts.
        DynamicObjectCollection changes = QueryServiceHelper.query("pmm_goodspricelog", "oldprice,newprice",
                new QFilter("goods", "=", Long.valueOf(productId)).toArray(), "changetime desc", 1);
        // Example: old 10.00 and new 9.50 compare below zero, giving true; an equal price or no
        // log rows gives false.
        return !changes.isEmpty() && changes.get(0).getBigDecimal("newprice").compareTo(changes.get(0).getBigDecimal("oldprice")) < 0;
    }

    /**
     * 打开方式：页面缓存 opentype 的编码，未缓存时为主界面新页签
     */
    public static ShowType getShowType(IPageCache pageCache) {
        String openType = pageCache.get("opentype");
        // The cached text must be an integer code, because Integer.parseInt throws on anything
        // else.
        return StringUtils.isNotBlank(openType) ? ShowType.forValue(Integer.parseInt(openType)) : ShowType.MainNewTabPage;
    }

    /**
     * 打开方式：打开者传入的参数 opentype（打开方式或其编码、名称），未传入时为主界面新页签
     */
    public static ShowType getShowType(FormShowParameter parameter) {
        Object openType = parameter.getCustomParam("opentype");
        // A ShowType passed directly is returned as is; any other value is read through toString.
        if (openType instanceof ShowType) {
            return (ShowType) openType;
        }
        String text = openType == null ? "" : openType.toString();
        if (StringUtils.isBlank(text)) {
            return ShowType.MainNewTabPage;
        }
        // Digits are taken as a numeric code, so "5" goes to ShowType.forValue(5); other text is
        // looked up as a constant name, such as "MainNewTabPage".
        return text.matches("\\d+") ? ShowType.forValue(Integer.parseInt(text)) : ShowType.valueOf(text);
    }

    /**
     * 打开商品详情页：自营商品按商品 id，电商商品按商品编码（sku）
     */
    public static void showNewDetailPage(IFormView view, String goodsIdOrNumber, String source, String caption, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("mal_newproductdetail");
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(showType);
        parameter.setCustomParam("productsource", source);
        // The detail form reads one of two parameters: the self source passes the value as
        // productSelfId and every other source as productJdSku, so callers must pass an id for
        // self goods and a SKU otherwise.
        parameter.setCustomParam(ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source) ? "productSelfId" : "productJdSku", goodsIdOrNumber);
        view.showForm(parameter);
    }

    /**
     * 打开商品详情页（旧版入口，同 {@link #showNewDetailPage}）
     */
    public static void showDetailPage(IFormView view, String goodsIdOrNumber, String source, String caption, ShowType showType) {
        showNewDetailPage(view, goodsIdOrNumber, source, caption, showType);
    }

    /**
     * 打开我的订单（商城订单列表）
     */
    public static void jumpToOrder(IFormView view, ShowType showType) {
        kd.bos.list.ListShowParameter parameter = new kd.bos.list.ListShowParameter();
        parameter.setBillFormId("mal_order");
        parameter.getOpenStyle().setShowType(showType);
        view.showForm(parameter);
    }

    /**
     * 按来源刷新首页快捷分类：该来源分类标准下启用的一级分类（按编码），模型字段 category0..7 为 "名称;编码"，
     * 自营的编码为长编码，电商的为分类编码；不足八个的置空
     */
    public static void showMainPage(String source, IFormView view, IDataModel model, IPageCache pageCache) {
        // EcApiUtil.getStandard must return numeric text, because Long.valueOf throws otherwise;
        // only enabled level-1 classes of that standard are read.
        QFilter filter = new QFilter("standard", "=", Long.valueOf(EcApiUtil.getStandard(source)))
                .and("enable", "=", "1").and("level", "=", 1);
        // Ordered by number and capped at QUICK_CATEGORY_COUNT rows, so there is at most one row
        // per field.
        DynamicObjectCollection categories = QueryServiceHelper.query("mdr_goodsclass", "name,number,longnumber",
                filter.toArray(), "number", QUICK_CATEGORY_COUNT);
        boolean self = ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(source);
        for (int i = 0; i < QUICK_CATEGORY_COUNT; i++) {
            String value = null;
            // Self categories carry the long number and others the plain number, for example
            // "Office;01".
            if (i < categories.size()) {
                value = categories.get(i).getString("name") + ";"
                        + categories.get(i).getString(self ? "longnumber" : "number");
            }
            // Fields past the rows found are set to null, so values shown for an earlier source
            // are cleared.
            model.setValue("category" + i, value);
        }
    }
}
