package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.entity.EcGoodsInfo;
import kd.scm.common.ecapi.entity.EcPriceInfo;
import kd.scm.common.util.ApiConfigUtil;

/**
 * 商城商品：电商平台商品同步到商品档案（pmm_prodmanage）
 */
public class MalGoods {
    /**
     * 商品档案
     */
    public static final String GOODS_ENTITY = "pmm_prodmanage";

    private MalGoods() {
    }

    /**
     * 按 sku 从电商平台取商品详情与价格，新建或更新商品档案（编码为 sku，来源为平台），返回 sku 对应的商品 id
     */
    public static Map<String, Long> ecSync(List<String> skus, String platform) {
        Map<String, Long> sku2GoodsId = new LinkedHashMap<>();
        List<String> wanted = new ArrayList<>(new LinkedHashSet<>(skus));
        wanted.removeIf(StringUtils::isBlank);
        if (wanted.isEmpty()) {
            return sku2GoodsId;
        }
        Map<String, EcGoodsInfo> details = EcApiClient.getGoodsDetail(platform, wanted);
        List<String> missing = new ArrayList<>(wanted);
        missing.removeAll(details.keySet());
        if (!missing.isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("电商平台“%1$s”没有这些商品：%2$s。",
                    "MalGoods_0", "scm-mal-domain"), ApiConfigUtil.getPlatformName(platform), String.join(", ", missing)));
        }
        Map<String, EcPriceInfo> prices = EcApiClient.getPrice(platform, wanted);
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "supplier",
                new QFilter("platform", "=", platform).toArray());
        Map<String, DynamicObject> existing = new HashMap<>(wanted.size());
        QFilter filter = new QFilter("number", "in", wanted).and("source", "=", platform);
        for (DynamicObject goods : BusinessDataServiceHelper.load(GOODS_ENTITY, "id", filter.toArray())) {
            existing.put(goods.getString("number"), goods);
        }
        Map<String, Long> unitIds = getUnitIds();
        List<DynamicObject> toSave = new ArrayList<>(wanted.size());
        for (String sku : wanted) {
            DynamicObject goods = existing.get(sku);
            if (goods == null) {
                goods = BusinessDataServiceHelper.newDynamicObject(GOODS_ENTITY);
                goods.set("number", sku);
                goods.set("source", platform);
                goods.set("status", "C");
                goods.set("enable", "1");
            }
            fill(goods, details.get(sku), prices.get(sku));
            goods.set("supplier", admit == null ? null : admit.get("supplier"));
            goods.set("unit", unitIds.get(details.get(sku).getUnit()));
            toSave.add(goods);
        }
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        for (DynamicObject goods : toSave) {
            sku2GoodsId.put(goods.getString("number"), goods.getLong("id"));
        }
        return sku2GoodsId;
    }

    /**
     * 同 ecSync，在后台执行，不等待其结束；没有商品、平台接口未配置时抛出业务异常
     */
    public static void asyncEcSync(List<String> skus, String platform) {
        if (skus == null || skus.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择需要同步的外部商品。", "MalGoods_1", "scm-mal-domain"));
        }
        ApiConfigUtil.getEcApiUrl(platform);
        ApiConfigUtil.getEcApiAccount(platform);
        List<String> toSync = new ArrayList<>(skus);
        ThreadPools.executeOnce("mal-ec-sync", () -> ecSync(toSync, platform));
    }

    private static void fill(DynamicObject goods, EcGoodsInfo info, EcPriceInfo price) {
        goods.set("name", info.getName());
        goods.set("model", info.getModel());
        goods.set("category", info.getCategory());
        goods.set("taxrate", info.getTaxRate());
        goods.set("minorderqty", info.getMinBuyNum() == null ? BigDecimal.ONE : info.getMinBuyNum());
        goods.set("thumbnail", info.getImage());
        goods.set("mallstatus", Integer.valueOf(1).equals(info.getState()) ? "1" : "0");
        goods.set("taxprice", price == null ? null : price.getPrice());
        goods.set("shopprice", price == null ? null : price.getMarketPrice());
        DynamicObjectCollection pictures = goods.getDynamicObjectCollection("pictureentry");
        pictures.clear();
        if (info.getImages() != null) {
            for (String image : info.getImages()) {
                pictures.addNew().set("picture", image);
            }
        }
        DynamicObjectCollection attrs = goods.getDynamicObjectCollection("saleattrentry");
        attrs.clear();
        if (info.getSaleAttrs() != null) {
            for (Map.Entry<String, String> attr : info.getSaleAttrs().entrySet()) {
                DynamicObject row = attrs.addNew();
                row.set("attrname", attr.getKey());
                row.set("attrvalue", attr.getValue());
            }
        }
    }

    /**
     * 计量单位 id，按名称（平台给出单位名称）
     */
    private static Map<String, Long> getUnitIds() {
        Map<String, Long> unitIds = new HashMap<>(16);
        for (DynamicObject unit : QueryServiceHelper.query("bd_measureunits", "id, name", null)) {
            unitIds.put(unit.getString("name"), unit.getLong("id"));
        }
        return unitIds;
    }
}
