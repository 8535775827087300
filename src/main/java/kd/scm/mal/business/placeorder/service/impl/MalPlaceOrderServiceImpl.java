/*
 * Checks mall goods before ordering, prices and groups them into the order-page view, and turns
 * filled mall orders into saved, platform-placed and submitted bills. toPlaceOrder builds one
 * MalPlaceOrderEntity per supplier id, with lines from toItem, freight and amounts from settle,
 * and runs validateGoods over every requested item. createMalOrder takes that view together with
 * one mall order per platform. It fills and checks every order before anything is saved. It then
 * saves them, places the non-self ones on their e-commerce platform, and submits them all. If any
 * platform refuses, every order from the call is deleted.
 */
package kd.scm.mal.business.placeorder.service.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.bill.BillTypeApHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.EcApiClient;
import kd.scm.common.ecapi.entity.EcOrderInfo;
import kd.scm.common.ecapi.entity.EcOrderSkuInfo;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.BizTypeHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.cal.Cal4DynamicObj;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.org.entity.MalOrgRelation;
import kd.scm.mal.business.org.service.MalOrgRelationService;
import kd.scm.mal.business.placeorder.entity.MalCreateOrderResult;
import kd.scm.mal.business.placeorder.entity.MalFreightInfo;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderEntity;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.placeorder.vo.MalPlaceOrderVo;
import kd.scm.mal.business.receipt.entity.MalReceipt;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsSaleDimension;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * 下单：商品的校验，下单页的定价与分组（toPlaceOrder），商城订单的生成与电商平台下单（createMalOrder）
 */
public class MalPlaceOrderServiceImpl implements MalPlaceOrderService {
    /**
     * Resource project passed to ResManager for every message in this class.
     */
    private static final String PROJECT = "scm-mal-business";
    /**
     * Platform value of self-run goods: they take the supplier freight rule and are never sent to
     * an e-commerce platform.
     */
    private static final String SELF = EcPlatformEnum.ECPLATFORM_SELF.getVal();
    private static final String ORDER = "mal_order";
    private static final String ENTRY = "entryentity";
    /**
     * Turns a tax rate given as a percent into a fraction, e.g. 13 becomes 0.13 and the factor
     * 1.130000.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    @Override
    public MalPlaceOrderValidateResult validateGoods(List<MalPlaceOrderValidateParam> params, MalPlaceOrderValidateOption option) {
        // Errors are collected for all goods rather than stopping at the first, so the caller can
        // show every problem at once.
        MalPlaceOrderValidateResult result = new MalPlaceOrderValidateResult();
        Set<String> suppliers = new HashSet<>();
        for (MalPlaceOrderValidateParam param : params) {
            MalGoods goods = param.getMalGoods();
            if (goods == null) {
                // A param without resolved goods gets this error and is left out of the supplier
                // count.
                result.getErrorInfos().add(String.format(ResManager.loadKDString("商品（id %s）不存在或已被删除。",
                        "MalPlaceOrderServiceImpl_0", PROJECT), param.getGoodsId()));
                continue;
            }
            // Only the first failing check of each goods item is reported, prefixed with its
            // number and name.
            String error = validate(goods, param, option);
            if (error != null) {
                result.getErrorInfos().add(goods.getNumber() + " " + goods.getProductName() + "：" + error);
            }
            // Suppliers of goods that failed their own checks still count toward the limit.
            suppliers.add(goods.getSupplierId());
        }
        // A limit of 0 or less means no limit. With a limit of 3 and goods from 4 suppliers, one
        // extra error reports both numbers.
        if (option.getMaxSupplierCount() > 0 && suppliers.size() > option.getMaxSupplierCount()) {
            result.getErrorInfos().add(String.format(ResManager.loadKDString("一次结算的商品不能超过%1$d个供应商（现有%2$d个）。",
                    "MalPlaceOrderServiceImpl_1", PROJECT), option.getMaxSupplierCount(), suppliers.size()));
        }
        return result;
    }

    /**
     * 商品的第一个问题，没有时为 null
     */
    private static String validate(MalGoods goods, MalPlaceOrderValidateParam param, MalPlaceOrderValidateOption option) {
        // Checks run in a fixed order: listing status, org saleability, region, stock, minimum
        // quantity. The first failure wins.
        if (!goods.validateMallStatus()) {
            return ResManager.loadKDString("商品已下架。", "MalPlaceOrderServiceImpl_2", PROJECT);
        }
        if (!goods.validateOrgSaleable(param.getOrgId())) {
            return ResManager.loadKDString("采购组织不可购买此商品。", "MalPlaceOrderServiceImpl_3", PROJECT);
        }
        // The region check runs only when a receiving division is given. Both the all-region and
        // the org-plus-region dimension checks must pass.
        if (param.getMalAdminDivisionInfo() != null && !(goods.validateAllRegionSaleable(param.getMalAdminDivisionInfo())
                && goods.validateDimensionsSaleable(new MalGoodsSaleDimension(param.getOrgId(), param.getMalAdminDivisionInfo())))) {
            return ResManager.loadKDString("收货地区不可售。", "MalPlaceOrderServiceImpl_4", PROJECT);
        }
        // A null quantity counts as zero, so it fails any positive minimum order quantity.
        BigDecimal qty = param.getQty() == null ? BigDecimal.ZERO : param.getQty();
        boolean self = EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goods.getPlatform());
        // Stock is skipped when the option is off, or for self-run goods when self inventory is
        // configured as unlimited.
        if (option.isValidateStock() && !(self && MalOrderParamUtil.isSelfInventoryUnlimited())
                && !MalBusinessFactory.serviceOf(MalStockService.class).validGoodsStock(goods, qty)) {
            return ResManager.loadKDString("库存不足。", "MalPlaceOrderServiceImpl_5", PROJECT);
        }
        // A null minimum order quantity means no minimum. The message shows it without trailing
        // zeros, e.g. 5.000 as 5.
        if (option.isValidateMinOrderQty() && goods.getMinOrderQty() != null && qty.compareTo(goods.getMinOrderQty()) < 0) {
            return String.format(ResManager.loadKDString("数量小于最小起订量%s。", "MalPlaceOrderServiceImpl_6", PROJECT),
                    goods.getMinOrderQty().stripTrailingZeros().toPlainString());
        }
        return null;
    }

    @Override
    public MalPlaceOrderVo toPlaceOrder(MalToPlaceOrderParam param) {
        // Without a requesting org in the param, the current user's org is used.
        long dptOrgId = param.getDptOrgId() == null ? RequestContext.get().getOrgId() : param.getDptOrgId();
        MalOrgRelation relation = MalBusinessFactory.serviceOf(MalOrgRelationService.class).getOrgRelationByDptOrgId(dptOrgId);
        // prices, pools and sale scopes are those of the purchase org
        long orgId = relation.getPurOrgId() != 0L ? relation.getPurOrgId() : dptOrgId;
        // The receipt's division text drives both the saleability region and the platform area
        // code used for freight.
        MalReceipt receipt = receipt(param.getReceiptId(), dptOrgId);
        String division = receipt.getAdmindivisionId();
        MalAdminDivisionInfo divisionInfo = null;
        // Only a numeric division other than "0" gives a division info. Otherwise it stays null
        // and the region check in validate is skipped.
        if (StringUtils.isNumeric(division) && !"0".equals(division)) {
            divisionInfo = new MalAdminDivisionInfo();
            divisionInfo.setAdminDivisionId(Long.valueOf(division));
        }
        // A null or zero business type falls back to the default business type of the default
        // mal_order bill type.
        Long bizTypeId = param.getBusinessType() != null && param.getBusinessType() != 0L ? param.getBusinessType()
                : BizTypeHelper.getDefaultBizType(ORDER, BillTypeApHelper.getDefaultBillTypeId(ORDER));
        long userId = RequestContext.get().getCurrUserId();
        String curr = MalOrderUtil.getDefaultCurrency();
        // Insertion order of this map is the order the groups appear in; keys are supplier ids as
        // text.
        LinkedHashMap<String, MalPlaceOrderEntity> groups = new LinkedHashMap<>();
        List<MalPlaceOrderValidateParam> checks = new ArrayList<>();
        for (MalToPlaceOrderItem item : param.getMalToPlaceOrderItemList()) {
            // Goods are resolved with price and SKU for the purchase org, the division and the
            // requested quantity.
            MalGoods goods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParamWithSku(item.getGoodsId(), item.getGoodsNumber(),
                    item.getPlatform(), item.getQty(), division, orgId), true, false);
            MalPlaceOrderValidateParam check = new MalPlaceOrderValidateParam();
            check.setGoodsId(item.getGoodsId());
            check.setMalGoods(goods);
            check.setOrgId(orgId);
            check.setQty(item.getQty());
            check.setMalAdminDivisionInfo(divisionInfo);
            // Every item gets a check, including those skipped below, so validation can explain
            // why an item is missing from the groups.
            checks.add(check);
            // With orgId 0 the org saleability filter is not applied here.
            if (goods == null || orgId != 0L && !goods.validateOrgSaleable(orgId)) {
                // goods not found or of a pool the purchase org does not see are left out; their check tells why
                continue;
            }
            MalPlaceOrderItem line = toItem(goods, item, bizTypeId);
            // The first goods of a supplier creates its group. Platform, supplier name, receipt,
            // currency, people and a delivery date of today are taken at that point.
            MalPlaceOrderEntity group = groups.computeIfAbsent(String.valueOf(line.getSupplierId()), key -> {
                MalPlaceOrderEntity entity = newGroup(goods.getPlatform(), receipt, relation);
                // A blank default currency leaves the group currency null; otherwise the text is
                // parsed as an id.
                entity.setCurr(StringUtils.isBlank(curr) ? null : Long.valueOf(curr));
                entity.setBusinessTypeId(bizTypeId);
                // The person defaults to the current user, while the requester is always the
                // current user.
                entity.setPersonId(param.getPersonId() == null ? userId : param.getPersonId());
                entity.setReqPersonId(userId);
                entity.setDeliDate(today());
                MalFreightInfo freight = new MalFreightInfo();
                freight.setSupplierName(goods.getSupplierName());
                entity.setMalFreightInfo(freight);
                return entity;
            });
            group.getPlaceOrderItemList().add(line);
            // Each goods item moves the group date to today plus its lead time when that is later.
            // With lead times 2 and 5, the group date ends at today + 5.
            Date deliDate = DateUtil.addDays(today(), goods.getLeadtime() == null ? 0 : goods.getLeadtime());
            if (deliDate.after(group.getDeliDate())) {
                group.setDeliDate(deliDate);
            }
        }
        // Validation runs after grouping and throws all errors joined by line separators. When it
        // is off, excluded goods are dropped without notice.
        if (param.isValidateGoodsForPlaceOrder()) {
            List<String> errors = validateGoods(checks, new MalPlaceOrderValidateOption()).getErrorInfos();
            if (!errors.isEmpty()) {
                throw new KDBizException(String.join(System.lineSeparator(), errors));
            }
        }
        MalPlaceOrderVo vo = new MalPlaceOrderVo();
        BigDecimal sumAmount = BigDecimal.ZERO;
        // Freight and amounts are only settled once all lines of every group are in place, because
        // freight depends on the group total.
        for (MalPlaceOrderEntity group : groups.values()) {
            settle(group, area(division));
            // The page total adds each group's subtotal, i.e. goods amount plus freight.
            sumAmount = sumAmount.add(group.getSubTotalAmount());
        }
        vo.setSupplierIdToPlaceOrderEntityMap(groups);
        vo.setSumAmount(sumAmount);
        return vo;
    }

    /**
     * 收货人：参数给出的，否则需求组织的默认收货人
     */
    private static MalReceipt receipt(Long receiptId, long dptOrgId) {
        MalReceiptService receiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
        // A null or zero id, or an id with no address, falls back to the org's default receipt.
        MalReceipt receipt = receiptId == null || receiptId == 0L ? null : receiptService.getReceiptById(receiptId);
        return receipt != null ? receipt : receiptService.getDefaultReceiptByOrg(dptOrgId);
    }

    private static Date today() {
        // Midnight of the current day in the system zone, so delivery dates compare by whole days.
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * 一个平台的供应商分组：默认的开票类型（pbd_invoicetype）与其发票类型，平台准入的结算方式
     */
    private static MalPlaceOrderEntity newGroup(String platform, MalReceipt receipt, MalOrgRelation relation) {
        // Receipt and org relation are shared by reference across all groups built in one
        // toPlaceOrder call.
        MalPlaceOrderEntity entity = new MalPlaceOrderEntity();
        entity.setPlatform(platform);
        entity.setMalReceipt(receipt);
        entity.setMalOrgRelation(relation);
        // Sorting by isdefault desc, then id, with a limit of 1 picks the platform's default
        // invoice type, or the lowest id when none is default.
        DynamicObjectCollection invoiceTypes = QueryServiceHelper.query("pbd_invoicetype", "id,invoicetype",
                new QFilter("emaltype", "=", platform).toArray(), "isdefault desc,id", 1);
        if (!invoiceTypes.isEmpty()) {
            entity.setInvoiceTypeId(invoiceTypes.get(0).getString("id"));
            entity.setInvoiceType(invoiceTypes.get(0).getString("invoicetype"));
        }
        // The platform admission's pay type is a settlement type number; its id is looked up next.
        // Either missing leaves the id null.
        DynamicObject admit = QueryServiceHelper.queryOne("pmm_ecadmit", "paytype", new QFilter("platform", "=", platform).toArray());
        entity.setPayType(admit == null ? null : admit.getString("paytype"));
        DynamicObject payType = entity.getPayType() == null ? null
                : QueryServiceHelper.queryOne("bd_settlementtype", "id", new QFilter("number", "=", entity.getPayType()).toArray());
        entity.setMalPayTypeId(payType == null ? null : payType.getLong("id"));
        return entity;
    }

    /**
     * 一行商品：含税价按数量取（自营有阶梯价时取其阶梯），不含税价与金额按税率折算；物料取商品档案的，没有时取
     * 商品分类映射的第一个物料；采购类型与行类型取参数的，没有时取业务类型的默认行类型及其采购类型
     */
    private static MalPlaceOrderItem toItem(MalGoods goods, MalToPlaceOrderItem item, Long bizTypeId) {
        // Fills one order-page line from the resolved goods and the requested item; no amount here
        // includes freight yet.
        MalPlaceOrderItem line = new MalPlaceOrderItem();
        // Goods with id 0 keep the id the item was requested with.
        line.setGoodsId(goods.getId() != 0L ? goods.getId() : item.getGoodsId());
        line.setGoodsNumber(goods.getNumber());
        line.setGoodsName(goods.getProductName());
        line.setThumbnail(goods.getThumbnail());
        line.setProductModel(goods.getProductModel());
        line.setPlatform(goods.getPlatform());
        line.setSupplierId(goods.getSupplierId() == null ? 0L : Long.valueOf(goods.getSupplierId()));
        line.setProductUnitId(goods.getProductUnitID());
        line.setMinOrderQty(goods.getMinOrderQty());
        line.setStockDesc(goods.getStockDesc());
        line.setProtocolNo(goods.getProtocolBillno());
        BigDecimal qty = item.getQty() == null ? BigDecimal.ZERO : item.getQty();
        BigDecimal taxPrice = goods.getTaxPrice() == null ? BigDecimal.ZERO : goods.getTaxPrice();
        BigDecimal taxRate = goods.getTaxRate() == null ? BigDecimal.ZERO : goods.getTaxRate();
        // Worked example: tax rate 13, tax price 11.30, quantity 3. Tax amount is 33.90, untaxed
        // price 11.30 / 1.13 = 10.00, untaxed amount 33.90 / 1.13 = 30.00.
        BigDecimal rate = BigDecimal.ONE.add(taxRate.divide(HUNDRED, 6, RoundingMode.HALF_UP));
        // The tax amount is rounded to 2 places before the untaxed amount is derived from it, so
        // the untaxed amount follows the rounded total.
        BigDecimal taxAmount = taxPrice.multiply(qty).setScale(2, RoundingMode.HALF_UP);
        line.setQty(qty);
        line.setTaxPrice(taxPrice);
        line.setTaxRate(taxRate);
        line.setTaxRateId(taxRateId(taxRate));
        line.setTaxAmount(taxAmount);
        line.setGoodsPrice(taxPrice.divide(rate, 2, RoundingMode.HALF_UP));
        line.setGoodsAmount(taxAmount.divide(rate, 2, RoundingMode.HALF_UP));
        line.setUnTaxGoodsPrice(line.getGoodsPrice());
        line.setUnTaxGoodsAmount(line.getGoodsAmount());
        long materialId = goods.getMaterialId() == null ? 0L : goods.getMaterialId();
        line.setMaterialId(materialId);
        // The automatic material is the goods' own material when set, else the first material
        // mapped from its category.
        line.setAutoMappingMaterialId(materialId != 0L ? materialId : mappedMaterial(line.getGoodsId()));
        long lineTypeId = item.getLineTypeId() == null ? 0L : item.getLineTypeId();
        long purTypeId = item.getPurTypeId() == null ? 0L : item.getPurTypeId();
        // Defaults apply only when the item has no purchase type and a business type is known. The
        // business type's default line type then replaces any line type given by the item.
        if (purTypeId == 0L && bizTypeId != null && bizTypeId != 0L) {
            Long defaultLineType = BizTypeHelper.getDefaultLineType(bizTypeId);
            if (defaultLineType != null) {
                lineTypeId = defaultLineType;
                // The purchase type is the pbd_mallextdata row of that line type with the highest
                // number, or 0 when there is none.
                DynamicObjectCollection purTypes = QueryServiceHelper.query("pbd_mallextdata", "id",
                        new QFilter("linetype", "=", defaultLineType).toArray(), "number desc", 1);
                purTypeId = purTypes.isEmpty() ? 0L : purTypes.get(0).getLong("id");
            }
        }
        line.setPurTypeId(purTypeId);
        line.setLineTypeId(lineTypeId);
        line.setGoodsUseId(item.getGoodsUseId() == null ? 0L : item.getGoodsUseId());
        line.setCostProjectId(item.getCostProjectId() == null ? 0L : item.getCostProjectId());
        line.setCompareId(item.getCompareId() == null ? 0L : item.getCompareId());
        line.setErpSourceBillType(item.getErpSourceBillType());
        line.setErpSourceId(item.getErpSourceId());
        line.setErpSourceEntryId(item.getErpSourceEntryId());
        line.setExtFiledMap(item.getExtFiledMap());
        return line;
    }

    private static Long taxRateId(BigDecimal taxRate) {
        // Scans all tax rates by id and returns the first whose rate compares equal, so 13 matches
        // 13.00. Returns 0 when nothing matches.
        for (DynamicObject row : QueryServiceHelper.query("bd_taxrate", "id,taxrate", new QFilter[0], "id")) {
            if (row.getBigDecimal("taxrate").compareTo(taxRate) == 0) {
                return row.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * 商品分类映射的第一个物料（pmm 的物料映射服务），没有时为 0
     */
    private static long mappedMaterial(Long goodsId) {
        // A null or zero goods id, a missing goods row or a zero category all give 0 without
        // calling the mapping service.
        DynamicObject goods = goodsId == null || goodsId == 0L ? null
                : QueryServiceHelper.queryOne("pbd_goods", "category", new QFilter("id", "=", goodsId).toArray());
        if (goods == null || goods.getLong("category") == 0L) {
            return 0L;
        }
        long categoryId = goods.getLong("category");
        // The pmm service returns material ids keyed by category; only the entry for this category
        // is read.
        Map<Long, List<Long>> mapping = DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmMatMappingService",
                "getMaterialIdsByGoodsCategoryMapping", categoryId);
        List<Long> materials = mapping.get(categoryId);
        return materials == null || materials.isEmpty() ? 0L : materials.get(0);
    }

    /**
     * 分组的运费与金额：自营按供应商的运费规则（pmm_freight，商品总额不足包邮额时收运费），电商向平台询收货地区的运费；
     * 运费按含税金额分摊到各行（末行取余数）
     */
    private static void settle(MalPlaceOrderEntity group, String area) {
        // The group goods amount is the sum of line tax amounts, i.e. it includes tax but not
        // freight.
        BigDecimal goodsAmount = BigDecimal.ZERO;
        // SKUs and quantities are collected only for the platform freight query.
        List<EcOrderSkuInfo> skus = new ArrayList<>();
        for (MalPlaceOrderItem line : group.getPlaceOrderItemList()) {
            goodsAmount = goodsAmount.add(line.getTaxAmount());
            EcOrderSkuInfo sku = new EcOrderSkuInfo();
            sku.setSku(line.getGoodsNumber());
            sku.setNum(line.getQty());
            skus.add(sku);
        }
        MalFreightInfo freightInfo = group.getMalFreightInfo();
        BigDecimal freight = BigDecimal.ZERO;
        // Every line in a group shares one supplier id, so the first line's supplier picks the
        // enabled freight rule.
        if (SELF.equals(group.getPlatform())) {
            DynamicObject rule = QueryServiceHelper.queryOne("pmm_freight", "freight,freeamount",
                    new QFilter("supplier", "=", group.getPlaceOrderItemList().get(0).getSupplierId()).and("enable", "=", "1").toArray());
            // Freight is charged only below the free amount. With free amount 200 and goods of
            // 150, the rule's freight applies and the shortfall shown is 50.
            if (rule != null && goodsAmount.compareTo(rule.getBigDecimal("freeamount")) < 0) {
                freight = rule.getBigDecimal("freight");
                freightInfo.setDifferenceAmount(rule.getBigDecimal("freeamount").subtract(goodsAmount));
            }
        } else if (StringUtils.isNotBlank(area)) {
            freight = EcApiClient.getFreight(group.getPlatform(), skus, area);
        }
        // A null freight from the platform counts as zero; any other freight is rounded to 2
        // places.
        freight = freight == null ? BigDecimal.ZERO : freight.setScale(2, RoundingMode.HALF_UP);
        freightInfo.setFreight(freight);
        BigDecimal left = freight;
        List<MalPlaceOrderItem> lines = group.getPlaceOrderItemList();
        for (int i = 0; i < lines.size(); i++) {
            MalPlaceOrderItem line = lines.get(i);
            // Shares are freight × line tax amount / goods amount, and the last line takes what is
            // left. With freight 10.00 and lines of 33.33, 33.33 and 33.34, the shares are 3.33,
            // 3.33 and 3.34.
            BigDecimal share = i == lines.size() - 1 || goodsAmount.signum() == 0 ? left
                    : freight.multiply(line.getTaxAmount()).divide(goodsAmount, 2, RoundingMode.HALF_UP);
            left = left.subtract(share);
            line.setAvgFreight(share);
            line.setExtAmount(line.getTaxAmount().add(share));
            BigDecimal rate = BigDecimal.ONE.add(line.getTaxRate().divide(HUNDRED, 6, RoundingMode.HALF_UP));
            // Line amounts include the freight share: the untaxed amount is the extended amount
            // divided by 1 + rate, and tax is the difference. A zero quantity gives a price of 0.
            line.setAmount(line.getExtAmount().divide(rate, 2, RoundingMode.HALF_UP));
            line.setTax(line.getExtAmount().subtract(line.getAmount()));
            line.setPrice(line.getQty().signum() == 0 ? BigDecimal.ZERO : line.getAmount().divide(line.getQty(), 2, RoundingMode.HALF_UP));
            // The tail flag is true when the last line's remainder differs from its own
            // proportional share, as with 3.34 against 3.33 in the example above.
            if (i == lines.size() - 1 && goodsAmount.signum() != 0) {
                freightInfo.setHasTailDiff(share.compareTo(freight.multiply(line.getTaxAmount()).divide(goodsAmount, 2, RoundingMode.HALF_UP)) != 0);
            }
        }
        group.setTotalGoodsAmt(goodsAmount);
        group.setFreight(freight);
        // Subtotal and total extended amount are both goods amount plus freight.
        group.setSubTotalAmount(goodsAmount.add(freight));
        group.setTotalExtAmount(goodsAmount.add(freight));
    }

    /**
     * 行政区划在电商平台的地区编码，没有时为 null
     */
    private static String area(String division) {
        // Non-numeric division text has no area code.
        if (!StringUtils.isNumeric(division)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne("bd_admindivision", "areacode", new QFilter("id", "=", Long.valueOf(division)).toArray());
        return row == null ? null : row.getString("areacode");
    }

    @Override
    public MalCreateOrderResult createMalOrder(MalPlaceOrderVo vo, Map<String, DynamicObject> platformToMalOrder) {
        // Errors are deduplicated in first-seen order, so one message shared by several orders
        // shows once.
        MalCreateOrderResult result = new MalCreateOrderResult();
        Set<String> errors = new LinkedHashSet<>();
        List<DynamicObject> orders = new ArrayList<>(platformToMalOrder.values());
        // All orders are filled and checked before any is saved, so one invalid order stops the
        // whole call with nothing stored.
        for (Map.Entry<String, DynamicObject> platformOrder : platformToMalOrder.entrySet()) {
            fillHead(platformOrder.getValue(), platformOrder.getKey(), vo);
            validate(platformOrder.getValue(), errors);
        }
        if (!errors.isEmpty()) {
            result.getErrorMsgs().addAll(errors);
            return result;
        }
        DynamicObject[] orderArray = orders.toArray(new DynamicObject[0]);
        // The bill number comes from the primary key, so it is set after saving. It must be set
        // before placeOnPlatform, which sends it to the platform as the order number.
        SaveServiceHelper.save(orderArray);
        for (DynamicObject order : orders) {
            order.set("billno", "MO-" + order.getPkValue());
        }
        for (DynamicObject order : orders) {
            // Self-run orders are never sent to a platform.
            if (!SELF.equals(order.getString("platform"))) {
                try {
                    placeOnPlatform(order);
                } catch (KDBizException e) {
                    // nothing is ordered when a platform refuses
                    List<Object> ids = new ArrayList<>();
                    // All orders of this call are deleted, including ones already placed on
                    // another platform earlier in the loop.
                    orders.forEach(o -> ids.add(o.getPkValue()));
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ORDER), ids.toArray());
                    result.getErrorMsgs().add(e.getMessage());
                    return result;
                }
            }
        }
        // All orders are submitted in one operation; its message is returned when it does not
        // succeed.
        OperationResult submitted = OperationServiceHelper.executeOperate("submit", ORDER, orderArray, OperateOption.create());
        if (!submitted.isSuccess()) {
            result.getErrorMsgs().add(submitted.getMessage());
            return result;
        }
        // The cart is cleared only after submission succeeds and only when the view asks for it.
        if (vo.isClearOrderedGoodsInShopCart()) {
            clearShopCart(orders);
        }
        return result;
    }

    /**
     * 订单的平台、日期、单据类型、状态，该平台各分组的表头供应商、运费、开票与结算方式，按数量重算的分录金额与订单金额
     */
    private static void fillHead(DynamicObject order, String platform, MalPlaceOrderVo vo) {
        // Picks the view's groups of this order's platform, in view order.
        List<MalPlaceOrderEntity> groups = new ArrayList<>();
        for (MalPlaceOrderEntity group : vo.getSupplierIdToPlaceOrderEntityMap().values()) {
            if (platform.equals(group.getPlatform())) {
                groups.add(group);
            }
        }
        order.set("platform", platform);
        order.set("billdate", new Date());
        order.set("billstatus", "A");
        // A billtype already on the order is kept; only a missing one gets the default.
        if (order.getLong("billtype_id") == 0L) {
            order.set("billtype", BillTypeApHelper.getDefaultBillTypeId(ORDER));
        }
        BigDecimal freight = BigDecimal.ZERO;
        for (MalPlaceOrderEntity group : groups) {
            // Header freight is the sum of this platform's group freights, with null counting as
            // zero.
            freight = freight.add(group.getFreight() == null ? BigDecimal.ZERO : group.getFreight());
        }
        order.set("freight", freight);
        // Supplier, invoice type and pay type come from the first group only. With no group for
        // the platform, they are left as they are.
        if (!groups.isEmpty()) {
            MalPlaceOrderEntity first = groups.get(0);
            order.set("supplier", first.getPlaceOrderItemList().isEmpty() ? 0L : first.getPlaceOrderItemList().get(0).getSupplierId());
            order.set("invoicetypebd", StringUtils.isBlank(first.getInvoiceTypeId()) ? 0L : Long.valueOf(first.getInvoiceTypeId()));
            order.set("invoicetype", first.getInvoiceType());
            order.set("paytype", first.getPayType());
        }
        // Entry amounts are recalculated by quantity first, because sumamount is the sum of the
        // recalculated extamount values.
        Cal4DynamicObj.calByQty(order, ENTRY);
        BigDecimal sumAmount = BigDecimal.ZERO;
        for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
            sumAmount = sumAmount.add(row.getBigDecimal("extamount"));
        }
        order.set("sumamount", sumAmount);
    }

    /**
     * 必录：申请部门、采购组织、收货人与商品；非商品类业务类型还须收货组织与每行的物料
     */
    private static void validate(DynamicObject order, Set<String> errors) {
        // Every missing field adds its own message; nothing stops early, so the caller sees all
        // problems together.
        if (order.getLong("deporg_id") == 0L) {
            errors.add(ResManager.loadKDString("请填写申请部门。", "MalPlaceOrderServiceImpl_7", PROJECT));
        }
        if (order.getLong("org_id") == 0L) {
            errors.add(ResManager.loadKDString("请填写采购组织。", "MalPlaceOrderServiceImpl_8", PROJECT));
        }
        if (order.getLong("receipt_id") == 0L) {
            errors.add(ResManager.loadKDString("请填写收货人。", "MalPlaceOrderServiceImpl_9", PROJECT));
        }
        DynamicObjectCollection rows = order.getDynamicObjectCollection(ENTRY);
        if (rows.isEmpty()) {
            errors.add(ResManager.loadKDString("订单没有商品。", "MalPlaceOrderServiceImpl_10", PROJECT));
        }
        // Goods business types skip the receiving org and material checks; other types need both,
        // with one message per row lacking a material.
        if (!MalNewOrderUtils.checkIsGoodsBizType(order.getDynamicObject("businesstype"))) {
            if (order.getLong("rcvorg_id") == 0L) {
                errors.add(ResManager.loadKDString("请填写收货组织。", "MalPlaceOrderServiceImpl_11", PROJECT));
            }
            for (DynamicObject row : rows) {
                if (row.getLong("material_id") == 0L) {
                    errors.add(String.format(ResManager.loadKDString("商品“%s”请填写物料。", "MalPlaceOrderServiceImpl_12", PROJECT),
                            row.getString("goodsname")));
                }
            }
        }
    }

    /**
     * 在电商平台下单（第三方单号为商城订单号，收货地区为收货人区划在平台的编码），记下平台订单，分录指向它
     */
    private static void placeOnPlatform(DynamicObject order) {
        String platform = order.getString("platform");
        // Each row is sent as its goods number and quantity.
        List<EcOrderSkuInfo> skus = new ArrayList<>();
        for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
            EcOrderSkuInfo sku = new EcOrderSkuInfo();
            sku.setSku(row.getString("goodsnum"));
            sku.setNum(row.getBigDecimal("qty"));
            skus.add(sku);
        }
        DynamicObject receipt = order.getDynamicObject("receipt");
        // The receipt's division is mapped to the platform area code. A missing receipt sends null
        // area, name and phone.
        EcOrderInfo ecOrder = EcApiClient.submitOrder(platform, order.getString("billno"), skus,
                area(receipt == null ? null : String.valueOf(receipt.getLong("admindivision"))),
                receipt == null ? null : receipt.getString("name"), receipt == null ? null : receipt.getString("phone"),
                order.getString("addrdetail"));
        String entity = MalNewOrderUtils.getPlatformId(platform);
        long ecOrderId = 0L;
        // With no record entity for the platform, no record is saved and the rows point to 0.
        if (entity != null) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
            // The platform order id goes into orderid when the entity has that property, otherwise
            // into number.
            record.set(record.containsProperty("orderid") ? "orderid" : "number", ecOrder.getOrderId());
            SaveServiceHelper.save(new DynamicObject[] {record});
            ecOrderId = (Long) record.getPkValue();
        }
        // All rows point to the one platform order record created for this mall order.
        for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
            row.set("order_id", ecOrderId);
        }
    }

    /**
     * 从当前用户的购物车删除已下单的商品
     */
    private static void clearShopCart(List<DynamicObject> orders) {
        // Goods ids of all rows of all orders, with zero ids skipped and duplicates merged.
        Set<Long> goodsIds = new HashSet<>();
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection(ENTRY)) {
                if (row.getLong("goods_id") != 0L) {
                    goodsIds.add(row.getLong("goods_id"));
                }
            }
        }
        // Nothing is deleted when no goods id was found, and only the current user's cart rows for
        // those goods are removed.
        if (!goodsIds.isEmpty()) {
            DeleteServiceHelper.delete("mal_shopcartbill", new QFilter("person", "=", RequestContext.get().getCurrUserId())
                    .and("goods", "in", goodsIds).toArray());
        }
    }
}
