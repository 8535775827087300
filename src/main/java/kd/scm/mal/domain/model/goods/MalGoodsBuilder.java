/*
 * Builds one MalGoodsInfo for a goods item and treats a blank platform as self-operated. The
 * archive record, if any, is loaded first into the shared field goods. Self-operated items then
 * take their sale scope from the pool, a ladder price and stock from the archive. Platform items
 * overwrite name, price, pictures and status with the platform's reply, and fall back to
 * admission, unit and category lookups when no archive exists. Detail mode adds similar goods by
 * sale attribute and same-kind goods by barcode. Each builder carries mutable state and serves
 * exactly one build.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.entity.EcGoodsInfo;
import kd.scm.common.ecapi.entity.EcPriceInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.ecapi.jd.entity.JdStockInfo;
import kd.scm.common.helper.apiconnector.api.util.EcApiUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * 构建商城商品的数据。自营商品取自商品档案（pmm_prodmanage）、商品池（pmm_prodpool）与阶梯价（pbd_ladderprice）；
 * 电商商品的名称、价格、属性与库存取自其平台（EcApiClient），同步过的再取商品档案的 id、供应商、物料等
 */
final class MalGoodsBuilder {
    /**
     * Platform value meaning self-operated; a blank platform in the parameter is treated as this
     * value.
     */
    private static final String SELF = EcPlatformEnum.ECPLATFORM_SELF.getVal();
    /**
     * Cap on the non-thumbnail pictures kept by setPictures.
     */
    private static final int MAX_PICTURES = 4;

    private final MalMatGoodsInitParam param;
    /**
     * Filled step by step by the fill methods, then either returned or dropped when build returns
     * null.
     */
    private final MalGoodsInfo info = new MalGoodsInfo();
    /**
     * Set by build before any fill method runs, and read by them without reloading. It is null
     * only for a platform item that has no archive record, so the self-operated steps can rely on
     * it.
     */
    private DynamicObject goods;

    /**
     * Private so that every instance comes from the static build and is used once, since info and
     * goods keep state across the call.
     */
    private MalGoodsBuilder(MalMatGoodsInitParam param) {
        this.param = param;
    }

    /**
     * 商品的数据；找不到商品时为 null。withStock：查库存；withDetail：取详情、相似商品与同款商品
     */
    static MalGoodsInfo build(MalMatGoodsInitParam param, boolean withStock, boolean withDetail) {
        // Null means a self-operated item with no archive record, or a platform item the platform
        // does not return.
        return new MalGoodsBuilder(param).build(withStock, withDetail);
    }

    private MalGoodsInfo build(boolean withStock, boolean withDetail) {
        String source = StringUtils.isBlank(param.getPlatform()) ? SELF : param.getPlatform();
        boolean self = SELF.equals(source);
        // Must run first, because fillFromArchive, fillSaleScope, fillLadderPrice,
        // selfSimilarGoods and sameKindGoods all read the field it sets.
        goods = loadArchive(source);
        if (goods == null && self) {
            return null;
        }
        info.setProductSource(source);
        // A missing quantity becomes zero, so the ladder check in fillLadderPrice always has a
        // value to test.
        info.setQty(param.getQty() == null ? BigDecimal.ZERO : param.getQty());
        info.setAddressId(param.getAddressId());
        if (goods != null) {
            // Platform items with an archive record also pass here: id, supplier, material and
            // category come from the archive, while fillFromPlatform later overwrites name, model,
            // tax rate, prices, pictures and status.
            fillFromArchive();
        } else {
            // "0" marks a platform item without an archive record; the sku becomes the number used
            // for every platform call.
            info.setProductId("0");
            info.setProductNumber(param.getSku());
        }
        if (self) {
            // Order matters: fillSaleScope replaces the archive's mall status with the pool's, and
            // fillLadderPrice may replace the archive tax price, so both must follow
            // fillFromArchive.
            fillSaleScope();
            fillLadderPrice();
            info.setStockQty(goods.getBigDecimal("stock"));
            if (withStock) {
                // Stock is always read from the archive; withStock only adds its text form, e.g.
                // 12.500 becomes "12.5".
                info.setStockDesc(info.getStockQty().stripTrailingZeros().toPlainString());
            }
        } else if (!fillFromPlatform(source, withStock)) {
            return null;
        }
        // Platform items already got their similar-goods list inside fillFromPlatform whatever
        // withDetail is, so only self-operated items build it here.
        if (withDetail) {
            if (self) {
                info.setMalSimilarGoodsList(selfSimilarGoods());
            }
            info.setMalSameKindGoods(sameKindGoods());
        }
        return info;
    }

    /**
     * 商品档案：按 id，无 id 时按编码（sku）与来源
     */
    private DynamicObject loadArchive(String source) {
        // A goods id of 0 counts as no id, so the lookup falls through to the sku.
        if (param.getGoodsId() != null && param.getGoodsId() != 0L) {
            return BusinessDataServiceHelper.loadSingle(param.getGoodsId(), MalGoods.GOODS_ENTITY);
        }
        if (StringUtils.isBlank(param.getSku())) {
            return null;
        }
        // Number and source must both match, so the same sku under another platform is not picked
        // up.
        QFilter filter = new QFilter("number", "=", param.getSku()).and("source", "=", source);
        DynamicObject found = QueryServiceHelper.queryOne(MalGoods.GOODS_ENTITY, "id", filter.toArray());
        // The query fetches only the id; the full record with its entries is then loaded by that
        // id.
        return found == null ? null : BusinessDataServiceHelper.loadSingle(found.getLong("id"), MalGoods.GOODS_ENTITY);
    }

    private void fillFromArchive() {
        info.setProductId(String.valueOf(goods.getPkValue()));
        info.setProductNumber(goods.getString("number"));
        info.setProductName(goods.getString("name"));
        info.setProductModel(goods.getString("model"));
        info.setTaxPrice(goods.getBigDecimal("taxprice"));
        info.setShopPrice(goods.getBigDecimal("shopprice"));
        info.setTaxRate(goods.getBigDecimal("taxrate"));
        info.setMinOrderQty(goods.getBigDecimal("minorderqty"));
        info.setUnitId(goods.getLong("unit"));
        info.setSupplierId(goods.getLong("supplier"));
        info.setSupplierName(goods.getString("supplier.name"));
        info.setSupplierPhone(goods.getString("supplier.phone"));
        info.setSupplierMallStatus(supplierMallStatus(goods.getString("supplier.enable")));
        info.setMaterialId(goods.getLong("material"));
        info.setCategoryName(categoryName(goods.getString("category"), goods.getString("source")));
        info.setCentralpurtype(goods.getString("centralpurtype"));
        info.setProtocolBillno(goods.getString("protocolbillno"));
        info.setLeadtime(goods.getInt("leadtime"));
        info.setBarcode(goods.getString("barcode"));
        info.setSalesDesc(goods.getString("salesdesc"));
        info.setProductDetail(goods.getString("detail"));
        info.setSpecification(goods.getString("specification"));
        info.setPackinglist(goods.getString("packinglist"));
        info.setGuarantee(goods.getString("guarantee"));
        info.setVideoLocation(goods.getBoolean("videolocation"));
        info.setMallStatus(goods.getString("mallstatus"));
        List<String> images = new ArrayList<>();
        for (DynamicObject row : goods.getDynamicObjectCollection("pictureentry")) {
            images.add(row.getString("picture"));
        }
        // The thumbnail is passed separately so that setPictures can drop it from the gallery.
        setPictures(goods.getString("thumbnail"), images);
    }

    /**
     * 供应商在商城的状态：启用的为正常（B），否则已冻结（C）
     */
    private static String supplierMallStatus(String supplierEnable) {
        // Only the exact text "0" gives C; null, empty or any other value gives B, so a missing
        // supplier reads as normal.
        return "0".equals(supplierEnable) ? "C" : "B";
    }

    /**
     * 主图与其它图片（去掉主图，至多四张）
     */
    private void setPictures(String thumbnail, List<String> images) {
        // Example: thumbnail t with images [t, a, blank, b, c, d, e] gives pictures [a, b, c, d]:
        // t is the thumbnail, the blank is skipped, and e is past the cap.
        info.setThumbnail(thumbnail);
        List<String> pictures = new ArrayList<>(MAX_PICTURES);
        for (String image : images) {
            if (StringUtils.isNotBlank(image) && !image.equals(thumbnail) && pictures.size() < MAX_PICTURES) {
                pictures.add(image);
            }
        }
        info.setPictures(pictures);
    }

    /**
     * 分类编码（电商可为以分号分隔的各级编码）取末级，按来源的分类标准找其名称；找不到时为编码
     */
    private static String categoryName(String category, String source) {
        if (StringUtils.isBlank(category)) {
            return category;
        }
        // lastIndexOf returns -1 when there is no semicolon, so +1 keeps the whole code; for A;B;C
        // only C is used.
        String number = category.substring(category.lastIndexOf(';') + 1);
        // The class standard depends on the source, so one code can resolve to different names on
        // different platforms.
        QFilter filter = new QFilter("number", "=", number).and("standard", "=", Long.valueOf(EcApiUtil.getStandard(source)));
        DynamicObject goodsClass = QueryServiceHelper.queryOne("mdr_goodsclass", "name", filter.toArray());
        return goodsClass == null ? number : goodsClass.getString("name");
    }

    /**
     * 商品池：上下架状态与可售组织、区划
     */
    private void fillSaleScope() {
        // Matched by goods id; with no pool row the mall status is cleared and the pool id keeps
        // its default of 0.
        DynamicObject pool = BusinessDataServiceHelper.loadSingle("pmm_prodpool", "id,mallstatus,salestatus,entryentity",
                new QFilter("goods", "=", goods.getPkValue()).toArray());
        Map<String, List<Long>> regions = new LinkedHashMap<>();
        if (pool == null) {
            info.setMallStatus(null);
        } else {
            info.setProdPoolId(pool.getLong("id"));
            info.setMallStatus(pool.getString("mallstatus"));
            info.setSaleStatus(pool.getString("salestatus"));
            for (DynamicObject row : pool.getDynamicObjectCollection("entryentity")) {
                // Rows are grouped by organization id as text; several rows for one organization
                // append their divisions to one list in entry order.
                regions.computeIfAbsent(String.valueOf(row.getLong("orgname")), k -> new ArrayList<>()).add(row.getLong("admindivision"));
            }
        }
        info.setSaleRegions(regions);
    }

    /**
     * 系统参数“使用阶梯报价”开启时，取组织（或不分组织）的有效阶梯价，订货数量落在某阶梯时用其价格
     */
    private void fillLadderPrice() {
        List<LadderPriceInfo> ladders = new ArrayList<>();
        if (Boolean.parseBoolean(ParamUtil.getSysCtrlParam(ParamUtil.MAL_APP_ID, "latestladderprice"))) {
            // A missing organization becomes 0, so only ladders without an organization match;
            // with an organization, both its own ladders and those with org 0 are read.
            long orgId = param.getOrgId() == null ? 0L : param.getOrgId();
            QFilter filter = new QFilter("goods", "=", goods.getPkValue()).and("status", "=", "1")
                    .and(new QFilter("org", "=", orgId).or("org", "=", 0L));
            for (DynamicObject row : QueryServiceHelper.query("pbd_ladderprice", "qtyfrom,qtyto,ladprice", filter.toArray(), "qtyfrom")) {
                LadderPriceInfo ladder = new LadderPriceInfo();
                ladder.setQtyFrom(row.getBigDecimal("qtyfrom"));
                ladder.setQtyTo(row.getBigDecimal("qtyto"));
                ladder.setLadprice(row.getBigDecimal("ladprice"));
                ladders.add(ladder);
                // Only a positive ladder price whose range holds the quantity replaces the tax
                // price; when several match, the last in qtyfrom order wins. Ladders that don't
                // match are still listed.
                if (ladder.getLadprice().signum() > 0 && ladder.contains(info.getQty())) {
                    info.setTaxPrice(ladder.getLadprice());
                }
            }
        }
        // Set to an empty list when the parameter is off, so self-operated items never leave this
        // null.
        info.setLadderPriceInfos(ladders);
    }

    /**
     * 电商商品：名称、型号、属性、图片、上下架与价格取自平台，查库存时取收货区划在平台的库存；平台没有此 sku 时为 false
     */
    private boolean fillFromPlatform(String platform, boolean withStock) {
        String sku = info.getProductNumber();
        // A blank sku skips the platform call and counts as not found.
        EcGoodsInfo detail = StringUtils.isBlank(sku) ? null
                : EcApiClient.getGoodsDetail(platform, Collections.singletonList(sku)).get(sku);
        if (detail == null) {
            return false;
        }
        info.setProductName(detail.getName());
        info.setProductModel(detail.getModel());
        info.setBrand(detail.getBrand());
        info.setTaxRate(detail.getTaxRate());
        info.setMinOrderQty(detail.getMinBuyNum() == null ? BigDecimal.ONE : detail.getMinBuyNum());
        // Only a state of exactly 1 counts as on sale; null or any other state gives "0".
        info.setMallStatus(Integer.valueOf(1).equals(detail.getState()) ? "1" : "0");
        setPictures(detail.getImage(), detail.getImages() == null ? Collections.emptyList() : detail.getImages());
        EcPriceInfo price = EcApiClient.getPrice(platform, Collections.singletonList(sku)).get(sku);
        // Without a price reply both prices become null, replacing any archive values set earlier.
        info.setTaxPrice(price == null ? null : price.getPrice());
        info.setShopPrice(price == null ? null : price.getMarketPrice());
        info.setSpecification(specification(detail));
        info.setTipsContent(String.format(ResManager.loadKDString("由%s发货并提供售后服务。", "MalGoodsBuilder_0", "scm-mal-domain"),
                ApiConfigUtil.getPlatformName(platform)));
        // Platform items never carry ladder prices.
        info.setLadderPriceInfos(Collections.emptyList());
        // Only without an archive record are these looked up: the supplier from the platform's
        // admission record, the unit by the platform's unit name, and the category by the
        // platform's standard.
        if (goods == null) {
            DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "supplier,supplier.name,supplier.enable",
                    new QFilter("platform", "=", platform).toArray());
            // Without an admission record the supplier id is 0 with no name, and
            // supplierMallStatus(null) gives B.
            info.setSupplierId(admit == null ? 0L : admit.getLong("supplier"));
            info.setSupplierName(admit == null ? null : admit.getString("supplier.name"));
            info.setSupplierMallStatus(supplierMallStatus(admit == null ? null : admit.getString("supplier.enable")));
            DynamicObject unit = QueryServiceHelper.queryOne("bd_measureunits", "id", new QFilter("name", "=", detail.getUnit()).toArray());
            info.setUnitId(unit == null ? 0L : unit.getLong("id"));
            info.setCategoryName(categoryName(detail.getCategory(), platform));
        }
        // Set outside withDetail, so platform items always carry their single-value attribute
        // list.
        info.setMalSimilarGoodsList(platformSaleAttrs(detail));
        if (withStock) {
            fillPlatformStock(info);
        }
        return true;
    }

    /**
     * 规格参数：品牌、型号与销售属性的表格
     */
    private static String specification(EcGoodsInfo detail) {
        // The linked map keeps brand and model first, then sale attributes in the platform's
        // order; a sale attribute named like one of those labels replaces that value in place.
        Map<String, String> rows = new LinkedHashMap<>();
        rows.put(ResManager.loadKDString("品牌", "MalGoodsBuilder_1", "scm-mal-domain"), detail.getBrand());
        rows.put(ResManager.loadKDString("型号", "MalGoodsBuilder_2", "scm-mal-domain"), detail.getModel());
        if (detail.getSaleAttrs() != null) {
            rows.putAll(detail.getSaleAttrs());
        }
        StringBuilder html = new StringBuilder("<table>");
        for (Map.Entry<String, String> row : rows.entrySet()) {
            html.append("<tr><td>").append(row.getKey()).append("</td><td>").append(row.getValue()).append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    /**
     * 电商商品在收货区划（映射为平台的地区编码）的库存；区划无平台地区编码时无库存描述
     */
    static void fillPlatformStock(MalGoodsInfo info) {
        // Reads addressId, productNumber and productSource from info, so a caller outside build
        // must set these first.
        String area = platformArea(info.getAddressId());
        if (StringUtils.isBlank(area)) {
            // An address with no platform area gives zero stock and empty text without calling the
            // platform.
            info.setStockQty(BigDecimal.ZERO);
            info.setStockDesc("");
            return;
        }
        String sku = info.getProductNumber();
        JdStockInfo stock = EcApiClient.getStock(info.getProductSource(), Collections.singletonList(sku), area).get(sku);
        // A missing entry or a missing remaining count both give zero; the description is empty
        // only when the whole entry is missing.
        info.setStockQty(stock == null || stock.getRemainNum() == null ? BigDecimal.ZERO : BigDecimal.valueOf(stock.getRemainNum()));
        info.setStockDesc(stock == null ? "" : stock.getStockStateDesc());
    }

    /**
     * 行政区划在电商平台的地区编码（如 2_2813_51976），没有时为 null
     */
    static String platformArea(String addressId) {
        // Only all-digit ids are looked up; other text returns null before Long.valueOf could
        // fail.
        if (StringUtils.isBlank(addressId) || !addressId.matches("\\d+")) {
            return null;
        }
        DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "areacode",
                new QFilter("id", "=", Long.valueOf(addressId)).toArray());
        return division == null ? null : division.getString("areacode");
    }

    /**
     * 电商商品的销售属性：平台只给出本 sku 的属性值，每个属性一个值
     */
    private static List<MalSimilarGoods> platformSaleAttrs(EcGoodsInfo detail) {
        // Each attribute becomes its own dimension, numbered 0, 1, 2 in order, holding one
        // selected value tied to this sku.
        List<MalSimilarGoods> dims = new ArrayList<>();
        if (detail.getSaleAttrs() != null) {
            for (Map.Entry<String, String> attr : detail.getSaleAttrs().entrySet()) {
                dims.add(dimension(dims.size(), attr.getKey()));
                dims.get(dims.size() - 1).getMalSaleAttrs().add(saleAttr(attr.getValue(), true, detail.getSku()));
            }
        }
        return dims;
    }

    private static MalSimilarGoods dimension(int dim, String saleName) {
        MalSimilarGoods similar = new MalSimilarGoods();
        similar.setDim(dim);
        similar.setSaleName(saleName);
        return similar;
    }

    private static MalSaleAttr saleAttr(String value, boolean selected, Object skuId) {
        MalSaleAttr attr = new MalSaleAttr();
        attr.setSaleValue(value);
        attr.setSelected(selected);
        // A mutable copy, because selfSimilarGoods appends further sku ids to it.
        attr.setSkuIds(new ArrayList<>(Collections.singletonList(skuId)));
        return attr;
    }

    /**
     * 自营相似商品：同一产品（spunumber）下启用的商品，按本商品的各销售属性分列其属性值
     */
    private List<MalSimilarGoods> selfSimilarGoods() {
        // The current item's attributes set the dimensions; attributes found only on other
        // variants are ignored.
        Map<String, String> own = saleAttrs(goods);
        List<MalSimilarGoods> dims = new ArrayList<>();
        for (String name : own.keySet()) {
            dims.add(dimension(dims.size(), name));
        }
        String spu = goods.getString("spunumber");
        if (own.isEmpty()) {
            return dims;
        }
        List<DynamicObject> variants = new ArrayList<>();
        // Without a product number the item is its only variant, so each dimension holds just its
        // own value.
        if (StringUtils.isBlank(spu)) {
            variants.add(goods);
        } else {
            QFilter filter = new QFilter("spunumber", "=", spu).and("source", "=", SELF).and("enable", "=", "1");
            // The filter does not exclude the current item, so it is among the variants when
            // enabled; they are ordered by number.
            Collections.addAll(variants, BusinessDataServiceHelper.load(MalGoods.GOODS_ENTITY, "id,saleattrentry", filter.toArray(), "number"));
        }
        for (DynamicObject variant : variants) {
            Map<String, String> values = saleAttrs(variant);
            for (MalSimilarGoods dim : dims) {
                String value = values.get(dim.getSaleName());
                // A variant lacking this attribute is left out of this dimension only.
                if (value == null) {
                    continue;
                }
                // Values merge by exact text. Example: own Color=Red, Size=L; variants A (Red, L)
                // and B (Blue, L) give Color [Red: A, selected; Blue: B] and Size [L: A, B,
                // selected].
                MalSaleAttr attr = dim.getMalSaleAttrs().stream().filter(a -> a.getSaleValue().equals(value)).findFirst().orElse(null);
                if (attr == null) {
                    dim.getMalSaleAttrs().add(saleAttr(value, value.equals(own.get(dim.getSaleName())), variant.getPkValue()));
                } else {
                    attr.getSkuIds().add(variant.getPkValue());
                }
            }
        }
        return dims;
    }

    private static Map<String, String> saleAttrs(DynamicObject goods) {
        Map<String, String> attrs = new LinkedHashMap<>();
        for (DynamicObject row : goods.getDynamicObjectCollection("saleattrentry")) {
            // A repeated attribute name keeps the last row's value.
            attrs.put(row.getString("attrname"), row.getString("attrvalue"));
        }
        return attrs;
    }

    /**
     * 同款商品：国标码相同的其它启用商品
     */
    private List<MalSameKindGoods> sameKindGoods() {
        List<MalSameKindGoods> sameKind = new ArrayList<>();
        // Without an archive record or barcode an empty list is returned, not null.
        if (goods == null || StringUtils.isBlank(goods.getString("barcode"))) {
            return sameKind;
        }
        // The item itself is excluded, but source is not filtered, so same-kind goods can come
        // from any platform.
        QFilter filter = new QFilter("barcode", "=", goods.getString("barcode")).and("id", "!=", goods.getPkValue()).and("enable", "=", "1");
        for (DynamicObject row : QueryServiceHelper.query(MalGoods.GOODS_ENTITY, "id,source,taxprice,unit.name,supplier.name", filter.toArray(), "taxprice")) {
            MalSameKindGoods same = new MalSameKindGoods();
            same.setGoodsId(row.getLong("id"));
            same.setSource(row.getString("source"));
            same.setPrice(row.getBigDecimal("taxprice"));
            same.setUnitName(row.getString("unit.name"));
            same.setSupplierName(row.getString("supplier.name"));
            sameKind.add(same);
        }
        return sameKind;
    }
}
