/*
 * Shows a list of goods of the same kind as a main goods and lets the user act on one row.
 * afterCreateNewData parses a JSON list passed by the opening form, batch-loads each goods and
 * fills the "entryentity" card entry through loadGoodsData, leaving out the main goods. Hyperlinks
 * on a row open its detail page. The add_compare operation records a comparison. After the addcart
 * operation, checkStock either adds the goods at once, refuses, or asks first, in which case
 * confirmCallBack finishes through addToCart. Every row action reads only the first focused row
 * given by getFocusIndexes.
 */
package kd.scm.mal.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.formplugin.util.MalAddToOftenBuyUtil;
import kd.scm.malcore.domain.MalAdminDivisionInfo;

/**
 * Form plugin for the same-goods list; it registers itself as the click listener for two labels
 * and as the hyperlink listener for the card entry.
 */
public class MalSameGoodsDetailPlugin extends AbstractFormPlugin implements RowClickEventListener, HyperLinkClickListener {
    /**功能描述:同款商品跳转 标识*/
    private static final String MAL_NEWPRODUCTDETAIL="mal_newproductdetail";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Label autocompare = this.getControl("autocompare");
        if (autocompare != null) {
            autocompare.addClickListener(this);
        }
        Label entercomparelabel = this.getControl("entercomparelabel");
        if (entercomparelabel != null) {
            entercomparelabel.addClickListener(this);
        }
        CardEntry grid = this.getView().getControl("entryentity");
        grid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button button = null;
        if (evt.getSource() instanceof Button) {
            button = (Button) evt.getSource();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map customParams = formShowParameter.getCustomParams();
        if (customParams == null || customParams.get("malSameKindGoods") == null || customParams.get("maingoodsid") == null) {
            this.getView().setVisible(false, new String[]{"flexpanelap2"});
            return;
        }
        this.getView().setVisible(false, new String[]{"emptycontainer"});
        // addressid and orgid are read without null checks, so the opener must pass them whenever
        // it passes the goods list.
        String addressid = customParams.get("addressid").toString();
        String orgid = customParams.get("orgid").toString();
        String maingoodsid = customParams.get("maingoodsid").toString();
        Object mainsource = customParams.get("mainsource");

        // Stored on the model because loadGoodsData reads maingoodsid back to skip the main goods.
        this.getModel().setValue("maingoodsid", maingoodsid);
        this.getModel().setValue("mainsource", mainsource);
        this.getModel().setValue("goodsprice", customParams.get("goodsprice"));
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entrys.clear();

        String malSameKindGoodsstr = customParams.get("malSameKindGoods").toString();
        // Each element becomes a map that must carry "goodsId" and "source"; "unitName" is
        // optional and is used later.
        List<LinkedHashMap> malSameKindGoodsList = SerializationUtils.fromJsonString(malSameKindGoodsstr, List.class);
        List<MalMatGoodsInitParam> list = new ArrayList<>(malSameKindGoodsList.size());
        // Keyed by goods id, so a duplicated goodsId keeps only its last map, while the init list
        // still holds both params; as a HashMap it also decides the row order, which need not
        // match the JSON order.
        Map<Long, LinkedHashMap> malsamegoodsMap = new HashMap<>(malSameKindGoodsList.size());
        for (LinkedHashMap mal : malSameKindGoodsList) {
            MalMatGoodsInitParam param = new MalMatGoodsInitParam();
            param.setGoodsId(Long.parseLong(mal.get("goodsId").toString()));
            param.setPlatform(String.valueOf(mal.get("source")));
            param.setAddressId(addressid);
            param.setOrgId(Long.parseLong(orgid));
            // Every goods is initialised for a quantity of one.
            param.setQty(BigDecimal.ONE);
            list.add(param);

            malsamegoodsMap.put(Long.parseLong(mal.get("goodsId").toString()), mal);
        }

        // The result is keyed by goods id, matching the keys of malsamegoodsMap that loadGoodsData
        // looks up.
        Map<Long, MalGoods> malgoodsMap = MalGoods.batchInstance(list, true, false);

        this.loadGoodsData(malgoodsMap, malsamegoodsMap);

    }

    /**
     * 功能描述:加载表单数据
     *
     * @param malgoodsMap     商品信息
     * @param malsamegoodsMap 同款商品信息
     */
    private void loadGoodsData(Map<Long, MalGoods> malgoodsMap, Map<Long, LinkedHashMap> malsamegoodsMap) {
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        entrys.clear();
        Long maingoodsid = Long.parseLong(this.getModel().getValue("maingoodsid").toString());
        for (Map.Entry<Long, LinkedHashMap> row : malsamegoodsMap.entrySet()) {
            //获取商品对象
            MalGoods goods = malgoodsMap.get(row.getKey());
            // Leaves out the main goods, so with main id 100 and input ids 100, 200 and 300 only
            // rows for 200 and 300 appear.
            if (goods.getId().equals(maingoodsid)) {
                continue;
            }
            //同款商品参数对象
            LinkedHashMap malSameKindGoods = row.getValue();

            //设置电商同款商品界面
            DynamicObject entry = entrys.addNew();
            entry.set("searchgoods_img", goods.getThumbnail());
            entry.set("number", goods.getNumber());
            entry.set("name", goods.getName());
            //  集团采购，区域集采，公司自采
            String centralpurtype = null;
            if ("1".equals(goods.getCentralpurtype())) {
                centralpurtype = ResManager.loadKDString("集团集采",
                        "MalSameGoodsDetailPlugin_2", "scm-mal-formplugin");
            } else if ("2".equals(goods.getCentralpurtype())) {
                centralpurtype = ResManager.loadKDString("区域集采",
                        "MalSameGoodsDetailPlugin_3", "scm-mal-formplugin");
            } else if ("3".equals(goods.getCentralpurtype())) {
                centralpurtype = ResManager.loadKDString("公司自采",
                        "MalSameGoodsDetailPlugin_4", "scm-mal-formplugin");
            }

            entry.set("centralpurtype1", goods.getCentralpurtype());
            entry.set("centralpurtype", centralpurtype);
            entry.set("model", goods.getModel());
            entry.set("supplier", goods.getSupplierName());
            entry.set("brandname", goods.getBrand());
            entry.set("leadtime", goods.getLeadtime());
            entry.set("source", goods.getPlatform());

            // The unit name comes from the passed JSON map, not from MalGoods; when it is absent,
            // the unitname field is left unset.
            if (malSameKindGoods.get("unitName") != null) {
                entry.set("unitname", malSameKindGoods.get("unitName"));
            }
            entry.set("taxprice", goods.getTaxPrice());
            // Each row starts at quantity one; add2oftenbuy and addToCart read this value.
            entry.set("qty", BigDecimal.ONE);
            entry.set("goodsid", goods.getId());

        }

        // Pushes the rebuilt entry rows to the client control.
        this.getView().updateView("entryentity");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();
        if(Stream.of("name", "supplier", "centralpurtype").anyMatch(fieldName::startsWith)){
            CardEntry cardEntry = (CardEntry) event.getSource();
            IDataModel model = cardEntry.getModel();
            if (model.getValue("goodsid") != null
                    && model.getValue("source") != null
                    && model.getValue("name") != null && model.getValue("number") != null) {
                String productId = model.getValue("goodsid").toString();
                String sourceFrom = model.getValue("source").toString();
                String name = model.getValue("name").toString();
                String sku = model.getValue("number").toString();
                this.showProdDetail(productId, sourceFrom, name, sku);
            }
        }
    }

    /**
     * 功能描述:展示商品详情
     *
     * @param productId  商品ID
     * @param sourceFrom 平台
     * @param name       商品名称
     * @param sku        商品编码
     */
    private void showProdDetail(String productId, String sourceFrom, String name, String sku) {
        String origin = this.getView().getFormShowParameter().getCustomParam("origin");
        if(StringUtils.isBlank(origin)){
            origin = this.getView().getEntityId();
        }
        CloseCallBack closeCallBack = null;
        ShowType showType = ShowType.NewWindow;
        String caption = String.valueOf(name);
        Map<String,Object> customParamMap = new HashMap<>();
        // When this form is the pick-goods form, the detail opens modally with an empty caption,
        // the purchasing org passed as purchase_org, and a close callback routed to
        // MalPickGoodsPlugin under the pick-goods key.
        if(DomainServiceFactory.serviceOf(MalVersionSwitchService.class)
                .getMalPickGoodsKey().equals(this.getView().getEntityId())){
            Map customParams = this.getView().getFormShowParameter().getCustomParams();
            String orgid = customParams.get("orgid").toString();
            customParamMap.put("purchase_org",orgid);
            origin = this.getView().getEntityId();
            closeCallBack = new CloseCallBack(new MalPickGoodsPlugin(),
                    DomainServiceFactory.serviceOf(MalVersionSwitchService.class)
                    .getMalPickGoodsKey());
            showType = ShowType.Modal;
            caption = "";
        }
        this.getView().showForm(MalProductDetail.getDetailPageFormShowParam(productId,String.valueOf(sku)
                ,sourceFrom,caption,origin,showType,customParamMap,closeCallBack));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        IDataModel formDataModel =  this.getModel();
        int[] selectIndexs = getFocusIndexes();
        if (StringUtils.equals(operateKey, "add_compare")) {
            /** 商品对比 */
            formDataModel.setValue("isincompare", true, selectIndexs[0]);
            //详情页-同类推荐-加入对比
            long pk = Long.parseLong(String.valueOf(formDataModel.getValue("goodsid", selectIndexs[0])));
            this.getPageCache().put("isfristadd", "1");
            int num = DomainServiceFactory.serviceOf(IMalCompareService.class)
                    .addCompareRecord(pk, RequestContext.get().getCurrUserId(),0);
            this.updateCompareNum(num);
        }
    }

    private void updateCompareNum(int compareNum) {
        // Clamps the count at zero, so a returned -1 shows 0; a parent view is required, and
        // sendFormAction pushes the parent's refreshed state to the client.
        this.getView().getParentView().getModel().setValue("compare_num", Math.max(compareNum,0));
        this.getView().getParentView().invokeOperation("updateview");
        this.getView().sendFormAction(this.getView().getParentView());
     }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int[] selectIndexs = this.getFocusIndexes();
        switch (operateKey) {
            case "addcart":
                // Reloads the goods by id from the focused row so that the stock check uses
                // current goods data rather than the card row.
                long pk = Long.parseLong(String.valueOf(this.getModel().getValue("goodsid", selectIndexs[0])));
                MalGoods malGoods = MalGoods.of(pk);
                checkStock(malGoods);
                // The parent detail page is refreshed right after checkStock returns, even when a
                // confirmation is still pending.
                if(MalSameGoodsDetailPlugin.MAL_NEWPRODUCTDETAIL.equals(this.getView().getFormShowParameter().getParentFormId())
                        && this.getView().getParentView() != null){
                    this.getView().getParentView().invokeOperation("updateview");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
            case "add2oftenbuy":
                DynamicObject selectDObject = getSelectedDyObject(selectIndexs);
                long productId = Long.parseLong(String.valueOf(getModel().getValue("goodsid", selectIndexs[0])));
                // Adds the focused row's edited quantity, not a fixed one, as a single
                // goods-to-quantity pair.
                BigDecimal qty = (BigDecimal) getModel().getValue("qty" , selectIndexs[0]);
                Map<Long, BigDecimal> goodsId2QtyMap = new HashMap<>(1);
                goodsId2QtyMap.put(productId, qty);
                boolean success = MalAddToOftenBuyUtil.add(goodsId2QtyMap);
                if (success) {
                    String msg = ResManager.loadKDString("加入常买成功。",
                            "MalSameGoodsDetailPlugin_5", "scm-mal-formplugin");
                    // The notification starts with the goods name, a tab, then the localised
                    // result text.
                    getView().showSuccessNotification(selectDObject.getString("name") + "\t" + msg);
                } else {
                    String msg = ResManager.loadKDString("加入常买失败。",
                            "MalSameGoodsDetailPlugin_6", "scm-mal-formplugin");
                    getView().showErrorNotification(selectDObject.getString("name") + "\t" + msg);
                }
                break;
            default:
                return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (StringUtils.equals("add_cart", messageBoxClosedEvent.getCallBackId())
        				&& messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.addToCart();
        }
    }

    /**
     * Callers use only element 0, so at least one row must be focused before any row action runs.
     */
    private int[] getFocusIndexes() {
        EntryGrid grid = this.getView().getControl("entryentity");
        return grid.getEntryState().getFocusRows();
    }

    /**
     * Adds the focused row to the cart; the division info stays a blank new object unless the
     * parent is the new product detail page.
     */
    private void addToCart() {
        MalAdminDivisionInfo userCurrentAdminDivision = new MalAdminDivisionInfo();
        /** 同款商品跳进来时,同款商品 界面   和商品详情  同时刷新 */
        if(MalSameGoodsDetailPlugin.MAL_NEWPRODUCTDETAIL.equals(
                this.getView().getParentView().getEntityId())) {
            // For that parent, the user's current administrative division is fetched, written into
            // the parent's two division fields and sent with the cart item.
            MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
            //默认地址
            userCurrentAdminDivision = malReceiptService.getUserCurrentAdminDivision();
            this.getModel().beginInit();
            this.getView().getParentView().getModel().setValue("header_admindivision", userCurrentAdminDivision.getAdminDivisionId());
            this.getView().getParentView().getModel().setValue("admindivisionfield", userCurrentAdminDivision.getAdminDivisionId());
            this.getModel().endInit();
        }
        int[] selectedIndexs = this.getFocusIndexes();
        DynamicObject selectDObject = this.getSelectedDyObject(selectedIndexs);
        long pk = Long.parseLong(selectDObject.getString("goodsid"));
        String source = String.valueOf(selectDObject.getString("source"));
        BigDecimal addQty = selectDObject.getBigDecimal( "qty");

        // A quantity of zero or less is replaced, so a row qty of 0 adds 1.
        if (addQty.compareTo(BigDecimal.ZERO) <= 0) {
            addQty = BigDecimal.ONE;
        }
        List<MalAddCartParam> malAddCartParams = new ArrayList<>(2);
        MalAddCartParam malAddCartParam = new MalAddCartParam();
        malAddCartParam.setPlatform(source);
        malAddCartParam.setGoodsNumber("");
        malAddCartParam.setGoodsId(pk);
        malAddCartParam.setQty(addQty);
        malAddCartParam.setDivisionInfo(userCurrentAdminDivision);
        malAddCartParams.add(malAddCartParam);
        // Sends a single cart item with an empty goods number; the success notice follows once
        // batchAddToCart returns.
        MalBusinessFactory.serviceOf(MalShopCartService.class).batchAddToCart(malAddCartParams);
        String msg = ResManager.loadKDString("加入购物车成功。",
                "MalSameGoodsDetailPlugin_1", "scm-mal-formplugin");
        this.getView().showSuccessNotification(msg);

    }

    /**
     * Checks stock for a quantity of one, not the row quantity, and has four outcomes: enough
     * stock adds at once, and self-operated goods with unlimited self inventory also fall through
     * to add.
     */
    private void checkStock(MalGoods malGoods) {
        if(!MalBusinessFactory.serviceOf(MalStockService.class)
                .validGoodsStock(malGoods,BigDecimal.ONE)){
            // Self-operated goods with limited inventory are refused with a tip and nothing is
            // added.
            if(EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())
                    && !MalOrderParamUtil.isSelfInventoryUnlimited()){
                this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入购物车。",
                        "MalSameGoodsDetailPlugin_7", "scm-mal-formplugin"));
                return;
            }else if(!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())){
                // For goods from other platforms the user is asked, and the "add_cart" id routes
                // the answer to confirmCallBack.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("add_cart", this);
                String confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入购物车吗？",
                        "MalSameGoodsDetailPlugin_8", "scm-mal-formplugin");
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
        }
        addToCart();
    }

    /**
     *功能描述:获取选中行数据
     */
    protected DynamicObject getSelectedDyObject(int[] selectedIndexs) {
        EntryGrid grid = this.getView().getControl("entryentity");
        IDataModel gridModel = grid.getModel();
        String entryKey = grid.getKey();
        return gridModel.getEntryRowEntity(entryKey, selectedIndexs[0]);
    }
}
