/*
 * Wraps one MalGoodsInfo built by MalGoodsBuilder and answers price, stock, saleability and detail
 * questions from it. Static routines pull e-commerce goods into the goods archive. Instances come
 * from the of and batch factories. Most getters read the wrapped info, but getStockQty fills stock
 * lazily, and getPriceChange, getTaxrateId and the region checks query the database on each call.
 * Self goods are saleable according to their pool status and a map from org id text to allowed
 * division ids; platform goods are saleable when the division has a platform area code. ecSync is
 * the single write path, reused by asyncEcSync and syncEcGoodsToGoodsManage.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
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
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.domain.model.compare.ComparePriceInfo;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.domain.MalAdminDivisionInfo;
import kd.scm.malcore.enums.MallStatusEnum;

/**
 * 商城商品：一个商品在订货数量、收货区划与采购组织下的价格、库存、可售性与详情（自营商品取自商品档案与商品池，
 * 电商商品取自其平台）；电商平台商品同步到商品档案（pmm_prodmanage）
 */
public class MalGoods {
    /**
     * 商品档案
     */
    public static final String GOODS_ENTITY = "pmm_prodmanage";
    private static final String SELF = EcPlatformEnum.ECPLATFORM_SELF.getVal();
    /**
     * 商品池可售范围：全部组织
     */
    private static final String SALE_ALL = "A";

    /**
     * 空商品：没有商品的行用它清空商品信息（id 0，价格 0）
     */
    public static final MalGoods EMPTY_GOODS = new MalGoods(emptyInfo());

    /**
     * Every getter delegates here; the instance holds no other state.
     */
    private final MalGoodsInfo goodsInfo;

    public MalGoods(MalGoodsInfo goodsInfo) {
        this.goodsInfo = goodsInfo;
    }

    /**
     * 构建商品；找不到商品（或电商平台没有此 sku）时为 null。withStock：查库存（电商商品向平台查询）；
     * withDetail：取详情、相似商品与同款商品
     */
    public static MalGoods of(MalMatGoodsInitParam param, boolean withStock, boolean withDetail) {
        // A null from the builder is passed on, so callers must check the result.
        MalGoodsInfo info = MalGoodsBuilder.build(param, withStock, withDetail);
        return info == null ? null : new MalGoods(info);
    }

    /**
     * 逐个构建商品，按商品 id；找不到的不在结果中
     */
    public static Map<Long, MalGoods> batchInstance(List<MalMatGoodsInitParam> params, boolean withStock, boolean withDetail) {
        Map<Long, MalGoods> goods = new LinkedHashMap<>(params.size());
        for (MalMatGoodsInitParam param : params) {
            MalGoods one = of(param, withStock, withDetail);
            if (one != null) {
                // Keyed by getId, so two params that resolve to the same goods keep only the later
                // one, and unsynced platform goods all share key 0.
                goods.put(one.getId(), one);
            }
        }
        return goods;
    }

    /**
     * 逐个构建商品（查库存），键与传入的相同（如计划分录 id）；没有商品或找不到的不在结果中
     */
    public static Map<Long, MalGoods> batchInstanceOfInitParamMap(Map<Long, MalMatGoodsInitParam> params) {
        Map<Long, MalGoods> goods = new LinkedHashMap<>(params.size());
        for (Map.Entry<Long, MalMatGoodsInitParam> param : params.entrySet()) {
            MalGoods one = of(param.getValue(), true, false);
            if (one != null) {
                // Unlike batchInstance, keys come from the caller, so one goods under different
                // keys appears once per key.
                goods.put(param.getKey(), one);
            }
        }
        return goods;
    }

    private static MalGoodsInfo emptyInfo() {
        MalGoodsInfo info = new MalGoodsInfo();
        // Product id "0" makes getId return 0 and makes getPriceChange skip its query.
        info.setProductId("0");
        info.setTaxPrice(BigDecimal.ZERO);
        return info;
    }

    /**
     * 按商品 id 构建商品（来源取自商品档案）：一个单位，当前用户的收货区划与登录组织，查库存；找不到时为 null
     */
    public static MalGoods of(long goodsId) {
        // Only the source is read here; the builder loads everything else.
        DynamicObject goods = QueryServiceHelper.queryOne(GOODS_ENTITY, "source", new QFilter("id", "=", goodsId).toArray());
        if (goods == null) {
            return null;
        }
        MalAdminDivisionInfo division = MalBusinessFactory.serviceOf(MalReceiptService.class).getUserCurrentAdminDivision();
        // The division id is passed as text, and the organization is the current request's org.
        return of(MalMatGoodsInitParam.buildGeneralParam(goodsId, goods.getString("source"), BigDecimal.ONE,
                String.valueOf(division.getAdminDivisionId()), RequestContext.get().getOrgId()), true, false);
    }

    public MalGoodsInfo getGoodsInfo() {
        return goodsInfo;
    }

    /**
     * 商品 id；未同步到商品档案的电商商品为 0
     */
    public Long getId() {
        // Long.valueOf throws if the product id is not numeric text.
        return Long.valueOf(goodsInfo.getProductId());
    }

    public String getProductId() {
        return goodsInfo.getProductId();
    }

    public String getProductNumber() {
        return goodsInfo.getProductNumber();
    }

    public String getNumber() {
        return goodsInfo.getProductNumber();
    }

    /**
     * 平台的 sku（即商品编码）
     */
    public String getSku() {
        return goodsInfo.getProductNumber();
    }

    public String getProductSource() {
        return goodsInfo.getProductSource();
    }

    public String getPlatform() {
        return goodsInfo.getProductSource();
    }

    public String getProductName() {
        return goodsInfo.getProductName();
    }

    public String getProductModel() {
        return goodsInfo.getProductModel();
    }

    public String getName() {
        return goodsInfo.getProductName();
    }

    public String getModel() {
        return goodsInfo.getProductModel();
    }

    public BigDecimal getTaxPrice() {
        return goodsInfo.getTaxPrice();
    }

    public BigDecimal getShopPrice() {
        // A missing shop price reads as zero, unlike getTaxPrice, which may return null.
        return goodsInfo.getShopPrice() == null ? BigDecimal.ZERO : goodsInfo.getShopPrice();
    }

    public BigDecimal getMinOrderQty() {
        return goodsInfo.getMinOrderQty();
    }

    public BigDecimal getTaxRate() {
        return goodsInfo.getTaxRate();
    }

    /**
     * 税率基础资料（bd_taxrate）中税率相同的一个的 id；没有时为 0
     */
    public Long getTaxrateId() {
        // Looks up an equal rate on each call; a null rate or no matching row gives 0.
        DynamicObject taxRate = getTaxRate() == null ? null
                : QueryServiceHelper.queryOne("bd_taxrate", "id", new QFilter("taxrate", "=", getTaxRate()).toArray());
        return taxRate == null ? 0L : taxRate.getLong("id");
    }

    /**
     * 商品最近一次调价（pmm_goodspricelog）的变动额，涨为正、降为负；没有调价记录时为 0
     */
    public BigDecimal getPriceChange() {
        // The empty goods and unsynced platform goods have id "0", so the log query is skipped for
        // them.
        if ("0".equals(getProductId())) {
            return BigDecimal.ZERO;
        }
        DynamicObjectCollection changes = QueryServiceHelper.query("pmm_goodspricelog", "oldprice,newprice",
                new QFilter("goods", "=", getId()).toArray(), "changetime desc", 1);
        // Example: a latest log row with old 12 and new 10 gives -2.
        return changes.isEmpty() ? BigDecimal.ZERO : changes.get(0).getBigDecimal("newprice").subtract(changes.get(0).getBigDecimal("oldprice"));
    }

    /**
     * 现价比原价的变动额，涨为正、降为负；有一方未知时为 0
     */
    public BigDecimal priceChange(BigDecimal oldPrice) {
        // Example: a current price of 10 and an old price of 8 give 2.
        return getTaxPrice() == null || oldPrice == null ? BigDecimal.ZERO : getTaxPrice().subtract(oldPrice);
    }

    public String getSalesDesc() {
        return goodsInfo.getSalesDesc();
    }

    /**
     * 库存描述：自营为数量文本，电商为平台的库存状态；未查询库存时为空文本
     */
    public String getStockDesc() {
        return goodsInfo.getStockDesc() == null ? "" : goodsInfo.getStockDesc();
    }

    /**
     * 库存够订货数量
     */
    public boolean validateStock(BigDecimal qty) {
        // A null qty is treated as zero, and unknown stock always fails. Example: with stock 5,
        // qty 5 passes and qty 6 fails.
        return getStockQty() != null && getStockQty().compareTo(qty == null ? BigDecimal.ZERO : qty) >= 0;
    }

    /**
     * 库存数量：自营取自商品档案；电商商品未查过时向平台查收货区划的库存（区划无平台地区编码时为 0）
     */
    public BigDecimal getStockQty() {
        // Stock is fetched only when first needed; the builder fills the same info object, so
        // later calls reuse the value.
        if (goodsInfo.getStockQty() == null) {
            MalGoodsBuilder.fillPlatformStock(goodsInfo);
        }
        return goodsInfo.getStockQty();
    }

    public String getPromiseTips() {
        return goodsInfo.getPromiseTips();
    }

    public String getTipsContent() {
        return goodsInfo.getTipsContent() == null ? "" : goodsInfo.getTipsContent();
    }

    public String getNoReasonToReturnText() {
        return goodsInfo.getNoReasonToReturnText();
    }

    public Long getProductUnitID() {
        return goodsInfo.getUnitId();
    }

    public Long getUnitId() {
        return goodsInfo.getUnitId();
    }

    /**
     * 供应商 id（文本）；没有时为 null
     */
    public String getSupplierId() {
        return goodsInfo.getSupplierId() == null ? null : String.valueOf(goodsInfo.getSupplierId());
    }

    public String getThumbnail() {
        return goodsInfo.getThumbnail();
    }

    public String getPicture1() {
        return picture(0);
    }

    public String getPicture2() {
        return picture(1);
    }

    public String getPicture3() {
        return picture(2);
    }

    public String getPicture4() {
        return picture(3);
    }

    private String picture(int index) {
        List<String> pictures = goodsInfo.getPictures();
        // Index 0..3 serves pictures 1..4; a short or missing list yields null.
        return pictures != null && index < pictures.size() ? pictures.get(index) : null;
    }

    public String getProductDetail() {
        return goodsInfo.getProductDetail();
    }

    public String getSpecification() {
        return goodsInfo.getSpecification();
    }

    public String getPackinglist() {
        return goodsInfo.getPackinglist();
    }

    public String getGuarantee() {
        return goodsInfo.getGuarantee();
    }

    public Long getMaterialId() {
        return goodsInfo.getMaterialId();
    }

    public String getCategoryName() {
        return goodsInfo.getCategoryName();
    }

    public String getCentralpurtype() {
        return goodsInfo.getCentralpurtype();
    }

    public String getSupplierName() {
        return goodsInfo.getSupplierName();
    }

    public String getSupplierPhone() {
        return goodsInfo.getSupplierPhone();
    }

    public String getProtocolBillno() {
        return goodsInfo.getProtocolBillno();
    }

    public Integer getLeadtime() {
        return goodsInfo.getLeadtime();
    }

    public String getBarcode() {
        return goodsInfo.getBarcode();
    }

    public String getBrand() {
        return goodsInfo.getBrand();
    }

    public List<LadderPriceInfo> getLadderPriceInfos() {
        return goodsInfo.getLadderPriceInfos();
    }

    public List<ComparePriceInfo> getComparePrices() {
        return goodsInfo.getComparePrices();
    }

    /**
     * 收货区划（之后查库存用）
     */
    public void setShippingAddress(String addressId) {
        goodsInfo.setAddressId(addressId);
    }

    /**
     * 是否参与同款比价（有国标码）
     */
    public boolean isSamekind() {
        return StringUtils.isNotBlank(goodsInfo.getBarcode());
    }

    public List<MalSameKindGoods> getMalSameKindGoods() {
        return goodsInfo.getMalSameKindGoods() == null ? new ArrayList<>() : goodsInfo.getMalSameKindGoods();
    }

    public List<MalSimilarGoods> getMalSimilarGoodsList() {
        return goodsInfo.getMalSimilarGoodsList();
    }

    /**
     * 自营相似商品的全部属性与属性值
     */
    public List<MalSimilarGoods> getAllSelfSimilarGoodsList() {
        // Platform goods always get an empty list here, even when their info holds similar goods.
        return SELF.equals(getPlatform()) && goodsInfo.getMalSimilarGoodsList() != null ? goodsInfo.getMalSimilarGoodsList()
                : new ArrayList<>();
    }

    /**
     * 是否有相似商品（本商品之外还有 sku）
     */
    public boolean isSimilar() {
        // Collects the sku ids across every value of every dimension; more than one distinct id
        // means another sku exists. Example: two colors mapped to ids 7 and 8 give a size of 2, so
        // true.
        Set<Object> skus = new HashSet<>();
        for (MalSimilarGoods dim : getAllSelfSimilarGoodsList()) {
            for (MalSaleAttr attr : dim.getMalSaleAttrs()) {
                skus.addAll(attr.getSkuIds());
            }
        }
        return skus.size() > 1;
    }

    /**
     * 属性 dim 取值 saleValue、其它属性保持本商品取值的相似商品（自营为商品 id，电商为 sku）；没有时为空文本
     */
    public String getSimilarSku(int dim, String saleValue) {
        // Intersects the fitting sku sets dimension by dimension: in the requested dimension, skus
        // having the requested value; in the other dimensions, skus having the currently selected
        // value.
        Set<String> candidates = null;
        boolean found = false;
        for (MalSimilarGoods similar : goodsInfo.getMalSimilarGoodsList() == null ? new ArrayList<MalSimilarGoods>()
                : goodsInfo.getMalSimilarGoodsList()) {
            Set<String> skus = new LinkedHashSet<>();
            for (MalSaleAttr attr : similar.getMalSaleAttrs()) {
                if (similar.getDim() == dim ? StringUtils.equals(attr.getSaleValue(), saleValue) : attr.isSelected()) {
                    attr.getSkuIds().forEach(id -> skus.add(String.valueOf(id)));
                }
            }
            // Records whether the requested dimension exists at all; without it the answer is
            // empty text.
            found = found || similar.getDim() == dim;
            if (candidates == null) {
                candidates = skus;
            } else {
                // Example: color=red gives {7,9} and the selected size M gives {9,11}, so the
                // intersection {9} yields "9".
                candidates.retainAll(skus);
            }
        }
        // With no similar list, candidates stays null but found is false, so the null is never
        // read. The first id kept is returned, in the order of the first dimension's
        // LinkedHashSet.
        return !found || candidates.isEmpty() ? "" : candidates.iterator().next();
    }

    /**
     * 组织可买：电商商品不分组织；自营商品须在商品池，全部组织可售或组织在可售组织中
     */
    public boolean validateOrgSaleable(Long orgId) {
        if (!SELF.equals(getPlatform())) {
            return true;
        }
        // Sale regions are keyed by org id text, so the Long is converted before the lookup.
        return SALE_ALL.equals(goodsInfo.getSaleStatus())
                || goodsInfo.getSaleRegions() != null && goodsInfo.getSaleRegions().containsKey(String.valueOf(orgId));
    }

    /**
     * 已上架（自营看商品池，电商看平台的上下架状态）
     */
    public boolean validateMallStatus() {
        return MallStatusEnum.SOLD.getVal().equals(goodsInfo.getMallStatus());
    }

    /**
     * 区划可售：电商商品须区划有平台的地区编码；自营商品全部组织可售，或有组织的可售区划含此区划
     */
    public boolean validateAllRegionSaleable(MalAdminDivisionInfo division) {
        if (!SELF.equals(getPlatform())) {
            // Platform goods depend only on the division having a platform area code.
            return StringUtils.isNotBlank(MalGoodsBuilder.platformArea(String.valueOf(division.getAdminDivisionId())));
        }
        if (SALE_ALL.equals(goodsInfo.getSaleStatus())) {
            return true;
        }
        // Here any org's region list that covers the division is enough, unlike
        // validateDimensionsSaleable, which checks only the given org.
        return goodsInfo.getSaleRegions() != null && goodsInfo.getSaleRegions().values().stream()
                .anyMatch(regions -> covers(regions, division.getAdminDivisionId()));
    }

    /**
     * 组织在区划可买：自营商品全部组织可售，或组织的可售区划含此区划；电商商品同 validateAllRegionSaleable
     */
    public boolean validateDimensionsSaleable(MalGoodsSaleDimension dimension) {
        if (!SELF.equals(getPlatform())) {
            return validateAllRegionSaleable(dimension.getAdminDivisionInfo());
        }
        if (SALE_ALL.equals(goodsInfo.getSaleStatus())) {
            return true;
        }
        // If the org has no region list, the goods are not saleable for it, even though they are
        // in the pool.
        List<Long> regions = goodsInfo.getSaleRegions() == null ? null : goodsInfo.getSaleRegions().get(String.valueOf(dimension.getOrgId()));
        return regions != null && covers(regions, dimension.getAdminDivisionInfo().getAdminDivisionId());
    }

    /**
     * 区划（或其上级）在可售区划中；可售区划 0 为全部
     */
    private static boolean covers(List<Long> regions, Long divisionId) {
        if (regions.contains(0L)) {
            return true;
        }
        Long current = divisionId;
        // Walks up the parent chain with one query per level, and stops at a match, a missing row,
        // or a parent of 0 or null. Example: district 300, under city 20, under province 1,
        // matches the list [20] at the second step.
        while (current != null && current != 0L) {
            if (regions.contains(current)) {
                return true;
            }
            DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "parent",
                    new QFilter("id", "=", current).toArray());
            current = division == null ? null : division.getLong("parent");
        }
        return false;
    }

    /**
     * 按 sku 从电商平台取商品详情与价格，新建或更新商品档案（编码为 sku，来源为平台），返回 sku 对应的商品 id
     */
    public static Map<String, Long> ecSync(List<String> skus, String platform) {
        Map<String, Long> sku2GoodsId = new LinkedHashMap<>();
        // Removes duplicate SKUs while keeping their order, then removes blank ones, so each SKU
        // is requested once.
        List<String> wanted = new ArrayList<>(new LinkedHashSet<>(skus));
        wanted.removeIf(StringUtils::isBlank);
        if (wanted.isEmpty()) {
            return sku2GoodsId;
        }
        // Details are fetched first, so unknown SKUs abort the sync before anything is saved.
        Map<String, EcGoodsInfo> details = EcApiClient.getGoodsDetail(platform, wanted);
        List<String> missing = new ArrayList<>(wanted);
        missing.removeAll(details.keySet());
        if (!missing.isEmpty()) {
            // One exception lists all missing SKUs together, and no goods are written in that
            // case.
            throw new KDBizException(String.format(ResManager.loadKDString("电商平台“%1$s”没有这些商品：%2$s。",
                    "MalGoods_0", "scm-mal-domain"), ApiConfigUtil.getPlatformName(platform), String.join(", ", missing)));
        }
        // The price map may lack a SKU; fill then leaves both prices null for it.
        Map<String, EcPriceInfo> prices = EcApiClient.getPrice(platform, wanted);
        // The supplier comes from an admission row of the platform whatever its enable state; no
        // row gives a null supplier.
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "supplier",
                new QFilter("platform", "=", platform).toArray());
        Map<String, DynamicObject> existing = new HashMap<>(wanted.size());
        // Existing goods are matched by a number equal to the SKU and by source, so the same SKU
        // on two platforms gives two goods.
        QFilter filter = new QFilter("number", "in", wanted).and("source", "=", platform);
        for (DynamicObject goods : BusinessDataServiceHelper.load(GOODS_ENTITY, "id", filter.toArray())) {
            existing.put(goods.getString("number"), goods);
        }
        // Unit names map to ids; a name with no unit gives a null unit.
        Map<String, Long> unitIds = getUnitIds();
        List<DynamicObject> toSave = new ArrayList<>(wanted.size());
        for (String sku : wanted) {
            DynamicObject goods = existing.get(sku);
            // New goods get number, source, status and enable once; later syncs keep those values
            // and refresh only what fill, the supplier line and the unit line set.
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
        // All goods are saved in one call, and the map is built afterwards so that new goods
        // already have their ids.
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
        // These checks run before the background task starts, so their exceptions reach the
        // caller.
        if (skus == null || skus.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("请选择需要同步的外部商品。", "MalGoods_1", "scm-mal-domain"));
        }
        // Return values are ignored; the calls serve as configuration checks before the task is
        // queued.
        ApiConfigUtil.getEcApiUrl(platform);
        ApiConfigUtil.getEcApiAccount(platform);
        // The list is copied so that later changes by the caller do not reach the background run.
        List<String> toSync = new ArrayList<>(skus);
        ThreadPools.executeOnce("mal-ec-sync", () -> ecSync(toSync, platform));
    }

    /**
     * 这些商品中的电商商品按其平台重新同步到商品档案（名称、价格、上下架等取自平台）；自营商品与不在档案中的 id 不变
     */
    public static void syncEcGoodsToGoodsManage(Set<Long> goodsIds) {
        Map<String, List<String>> platform2Skus = new LinkedHashMap<>();
        // Self goods are excluded in the query, and ids with no goods row simply yield nothing.
        QFilter filter = new QFilter("id", "in", goodsIds).and("source", "!=", SELF);
        for (DynamicObject goods : QueryServiceHelper.query(GOODS_ENTITY, "number,source", filter.toArray())) {
            platform2Skus.computeIfAbsent(goods.getString("source"), k -> new ArrayList<>()).add(goods.getString("number"));
        }
        // Runs one ecSync per platform in order of first appearance; an exception for one platform
        // stops the platforms after it.
        platform2Skus.forEach((platform, skus) -> ecSync(skus, platform));
    }

    private static void fill(DynamicObject goods, EcGoodsInfo info, EcPriceInfo price) {
        goods.set("name", info.getName());
        goods.set("model", info.getModel());
        goods.set("category", info.getCategory());
        goods.set("taxrate", info.getTaxRate());
        // Minimum order defaults to 1 when the platform gives none.
        goods.set("minorderqty", info.getMinBuyNum() == null ? BigDecimal.ONE : info.getMinBuyNum());
        goods.set("thumbnail", info.getImage());
        // Only state 1 maps to "1"; any other state, or null, maps to "0".
        goods.set("mallstatus", Integer.valueOf(1).equals(info.getState()) ? "1" : "0");
        goods.set("taxprice", price == null ? null : price.getPrice());
        goods.set("shopprice", price == null ? null : price.getMarketPrice());
        DynamicObjectCollection pictures = goods.getDynamicObjectCollection("pictureentry");
        // Picture and sale-attribute entries are cleared and rebuilt, so rows removed on the
        // platform also disappear from the archive.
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
        // Reads every unit with no filter and keys it by name; if a name repeats, the last row
        // read wins.
        for (DynamicObject unit : QueryServiceHelper.query("bd_measureunits", "id, name", null)) {
            unitIds.put(unit.getString("name"), unit.getLong("id"));
        }
        return unitIds;
    }
}
