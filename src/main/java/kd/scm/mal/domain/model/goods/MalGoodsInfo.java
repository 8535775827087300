/*
 * Plain mutable holder for one goods item, filled by MalGoodsBuilder through its setters and read
 * back by callers. No setter checks or copies its argument: lists and maps are stored by
 * reference, and getters return that same object, so changing a returned list changes this info.
 * Several fields are written more than once during a build and the last write is kept, e.g. the
 * tax price by the ladder step and the mall status by the pool or the platform.
 */
package kd.scm.mal.domain.model.goods;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.scm.mal.domain.model.compare.ComparePriceInfo;
import kd.scm.malcore.domain.LadderPriceInfo;

/**
 * 商城商品的数据：为一个订货数量、收货区划与采购组织取得；可序列化为 JSON（页面缓存）
 */
public class MalGoodsInfo {
    /**
     * 商品 id（文本）；未同步到商品档案的电商商品为 "0"
     */
    private String productId;
    /**
     * 商品编码；电商商品为 sku
     */
    private String productNumber;
    /**
     * 来源平台（EcPlatformEnum 的值）
     */
    private String productSource;
    /**
     * 名称
     */
    private String productName;
    /**
     * 规格型号
     */
    private String productModel;
    /**
     * 订货数量
     */
    private BigDecimal qty;
    /**
     * 收货行政区划 id（文本）
     */
    private String addressId;
    /**
     * 订货数量下的含税单价（阶梯价已计入）
     */
    private BigDecimal taxPrice;
    /**
     * 商店价（电商为市场价）
     */
    private BigDecimal shopPrice;
    /**
     * 税率（%）
     */
    private BigDecimal taxRate;
    /**
     * 最小起订量
     */
    private BigDecimal minOrderQty;
    /**
     * 计量单位 id
     */
    private Long unitId;
    /**
     * 供应商 id
     */
    private Long supplierId;
    /**
     * 供应商名称
     */
    private String supplierName;
    /**
     * 供应商电话
     */
    private String supplierPhone;
    /**
     * 物料 id
     */
    private Long materialId;
    /**
     * 商品分类名称
     */
    private String categoryName;
    /**
     * 集采类型：1 为签约商品
     */
    private String centralpurtype;
    /**
     * 协议编号
     */
    private String protocolBillno;
    /**
     * 供货周期（天）
     */
    private Integer leadtime;
    /**
     * 国标码
     */
    private String barcode;
    /**
     * 品牌
     */
    private String brand;
    /**
     * 卖点
     */
    private String salesDesc;
    /**
     * 主图
     */
    private String thumbnail;
    /**
     * 其它图片，至多四张
     */
    private List<String> pictures;
    /**
     * 视频在图片之后（true）或在最前（false）
     */
    private Boolean videoLocation = Boolean.FALSE;
    /**
     * 自营商品所在商品池 id，无时为 0
     */
    private Long prodPoolId = 0L;
    /**
     * 上下架状态（MallStatusEnum）
     */
    private String mallStatus;
    /**
     * 供应商在商城的状态：B 正常，C 已冻结（供应商已禁用）
     */
    private String supplierMallStatus;
    /**
     * 可售范围：A 全部组织，C 按组织控制
     */
    private String saleStatus;
    /**
     * 按组织控制时，可售组织 id 对应其可售区划 id（0 为全部区划）
     */
    private Map<String, List<Long>> saleRegions;
    /**
     * 库存数量；电商商品未查询时为 null
     */
    private BigDecimal stockQty;
    /**
     * 库存描述：自营为数量文本，电商为平台的库存状态；未查询时为空
     */
    private String stockDesc;
    /**
     * 发货提示
     */
    private String tipsContent;
    /**
     * 送达承诺
     */
    private String promiseTips;
    /**
     * 无理由退货说明
     */
    private String noReasonToReturnText;
    /**
     * 商品详情（HTML）
     */
    private String productDetail;
    /**
     * 规格参数（HTML）
     */
    private String specification;
    /**
     * 包装清单
     */
    private String packinglist;
    /**
     * 售后保障
     */
    private String guarantee;
    /**
     * 阶梯价，按起订数量
     */
    private List<LadderPriceInfo> ladderPriceInfos;
    /**
     * 相似商品：各销售属性及其属性值对应的 sku
     */
    private List<MalSimilarGoods> malSimilarGoodsList;
    /**
     * 同款商品：其它供应商的同一商品（国标码相同）
     */
    private List<MalSameKindGoods> malSameKindGoods;
    /**
     * 比价记录（按比价 id 取得；未比价的商品没有）
     */
    private List<ComparePriceInfo> comparePrices;

    /**
     * To detect a platform item without an archive record, compare the text with "0".
     */
    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductNumber() {
        return productNumber;
    }

    /**
     * For platform items this number is the sku sent to the platform for details, price and stock,
     * so changing it after a build changes what fillPlatformStock queries.
     */
    public void setProductNumber(String productNumber) {
        this.productNumber = productNumber;
    }

    public String getProductSource() {
        return productSource;
    }

    /**
     * The builder never stores a blank here; a blank input platform becomes the self-operated
     * value.
     */
    public void setProductSource(String productSource) {
        this.productSource = productSource;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getProductModel() {
        return productModel;
    }

    public void setProductModel(String productModel) {
        this.productModel = productModel;
    }

    public BigDecimal getQty() {
        return qty;
    }

    /**
     * The builder stores zero instead of null when no quantity was given, and the ladder match
     * reads this value.
     */
    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getAddressId() {
        return addressId;
    }

    /**
     * Only an all-digit id can be mapped to a platform area; other text gives zero platform stock.
     */
    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    /**
     * Starts as the archive price. For self-operated items a matching ladder price replaces it;
     * for platform items the platform price replaces it and may be null.
     */
    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getShopPrice() {
        return shopPrice;
    }

    /**
     * Null for platform items when the platform returns no price.
     */
    public void setShopPrice(BigDecimal shopPrice) {
        this.shopPrice = shopPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getMinOrderQty() {
        return minOrderQty;
    }

    /**
     * Platform items default to 1 when the platform gives no minimum.
     */
    public void setMinOrderQty(BigDecimal minOrderQty) {
        this.minOrderQty = minOrderQty;
    }

    public Long getUnitId() {
        return unitId;
    }

    /**
     * 0 for a platform item without an archive record whose unit name matches no unit.
     */
    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public Long getSupplierId() {
        return supplierId;
    }

    /**
     * 0 for a platform item with neither an archive record nor an admission record.
     */
    public void setSupplierId(Long supplierId) {
        this.supplierId = supplierId;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getSupplierPhone() {
        return supplierPhone;
    }

    public void setSupplierPhone(String supplierPhone) {
        this.supplierPhone = supplierPhone;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    /**
     * Falls back to the last category code when no class with that code exists in the source's
     * standard.
     */
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCentralpurtype() {
        return centralpurtype;
    }

    public void setCentralpurtype(String centralpurtype) {
        this.centralpurtype = centralpurtype;
    }

    public String getProtocolBillno() {
        return protocolBillno;
    }

    public void setProtocolBillno(String protocolBillno) {
        this.protocolBillno = protocolBillno;
    }

    public Integer getLeadtime() {
        return leadtime;
    }

    public void setLeadtime(Integer leadtime) {
        this.leadtime = leadtime;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getSalesDesc() {
        return salesDesc;
    }

    public void setSalesDesc(String salesDesc) {
        this.salesDesc = salesDesc;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public List<String> getPictures() {
        return pictures;
    }

    /**
     * The builder always passes a new list of at most four entries, with blanks and the thumbnail
     * left out.
     */
    public void setPictures(List<String> pictures) {
        this.pictures = pictures;
    }

    public Boolean getVideoLocation() {
        return videoLocation;
    }

    /**
     * Defaults to false, so readers get a value even when no archive was read.
     */
    public void setVideoLocation(Boolean videoLocation) {
        this.videoLocation = videoLocation;
    }

    public Long getProdPoolId() {
        return prodPoolId;
    }

    /**
     * Stays 0 when no pool row exists, and for platform items.
     */
    public void setProdPoolId(Long prodPoolId) {
        this.prodPoolId = prodPoolId;
    }

    public String getMallStatus() {
        return mallStatus;
    }

    /**
     * Last write wins: the archive value, then the pool's value (null without a pool) for
     * self-operated items, or "1"/"0" from the platform's state.
     */
    public void setMallStatus(String mallStatus) {
        this.mallStatus = mallStatus;
    }

    public String getSupplierMallStatus() {
        return supplierMallStatus;
    }

    /**
     * Derived only from the supplier's enable flag: "0" gives C, everything else B.
     */
    public void setSupplierMallStatus(String supplierMallStatus) {
        this.supplierMallStatus = supplierMallStatus;
    }

    public String getSaleStatus() {
        return saleStatus;
    }

    public void setSaleStatus(String saleStatus) {
        this.saleStatus = saleStatus;
    }

    public Map<String, List<Long>> getSaleRegions() {
        return saleRegions;
    }

    /**
     * Keys are organization ids as text, values the division ids in pool-entry order; an empty map
     * when there is no pool.
     */
    public void setSaleRegions(Map<String, List<Long>> saleRegions) {
        this.saleRegions = saleRegions;
    }

    public BigDecimal getStockQty() {
        return stockQty;
    }

    /**
     * Self-operated items always get the archive stock; platform items get it only when stock was
     * requested, as zero when unknown.
     */
    public void setStockQty(BigDecimal stockQty) {
        this.stockQty = stockQty;
    }

    public String getStockDesc() {
        return stockDesc;
    }

    /**
     * For self-operated items this is the quantity without trailing zeros, e.g. 3.00 gives "3".
     * For platform items it is empty when the area or the stock entry is missing.
     */
    public void setStockDesc(String stockDesc) {
        this.stockDesc = stockDesc;
    }

    public String getTipsContent() {
        return tipsContent;
    }

    /**
     * Only platform items get this text, formatted with the platform's name.
     */
    public void setTipsContent(String tipsContent) {
        this.tipsContent = tipsContent;
    }

    public String getPromiseTips() {
        return promiseTips;
    }

    public void setPromiseTips(String promiseTips) {
        this.promiseTips = promiseTips;
    }

    public String getNoReasonToReturnText() {
        return noReasonToReturnText;
    }

    public void setNoReasonToReturnText(String noReasonToReturnText) {
        this.noReasonToReturnText = noReasonToReturnText;
    }

    public String getProductDetail() {
        return productDetail;
    }

    public void setProductDetail(String productDetail) {
        this.productDetail = productDetail;
    }

    public String getSpecification() {
        return specification;
    }

    /**
     * Platform items get a generated table of brand, model and sale attributes; self-operated
     * items take the archive's text.
     */
    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getPackinglist() {
        return packinglist;
    }

    public void setPackinglist(String packinglist) {
        this.packinglist = packinglist;
    }

    public String getGuarantee() {
        return guarantee;
    }

    public void setGuarantee(String guarantee) {
        this.guarantee = guarantee;
    }

    public List<LadderPriceInfo> getLadderPriceInfos() {
        return ladderPriceInfos;
    }

    /**
     * Ordered by qtyfrom; empty when the ladder parameter is off, and always empty for platform
     * items.
     */
    public void setLadderPriceInfos(List<LadderPriceInfo> ladderPriceInfos) {
        this.ladderPriceInfos = ladderPriceInfos;
    }

    public List<MalSimilarGoods> getMalSimilarGoodsList() {
        return malSimilarGoodsList;
    }

    /**
     * Dimensions are numbered from 0 in attribute order; only values equal to this item's own are
     * marked selected.
     */
    public void setMalSimilarGoodsList(List<MalSimilarGoods> malSimilarGoodsList) {
        this.malSimilarGoodsList = malSimilarGoodsList;
    }

    public List<MalSameKindGoods> getMalSameKindGoods() {
        return malSameKindGoods;
    }

    /**
     * Never includes this item itself; empty when there is no archive record or no barcode.
     */
    public void setMalSameKindGoods(List<MalSameKindGoods> malSameKindGoods) {
        this.malSameKindGoods = malSameKindGoods;
    }

    public List<ComparePriceInfo> getComparePrices() {
        return comparePrices;
    }

    /**
     * MalGoodsBuilder never sets this, so it stays null after a build until a caller fills it.
     */
    public void setComparePrices(List<ComparePriceInfo> comparePrices) {
        this.comparePrices = comparePrices;
    }
}
