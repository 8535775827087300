/*
 * Drives a mall product detail form: creation copies the goods id or sku and source from the show
 * parameters into the page cache, fills price, pictures and stock, and queues client callbacks
 * that clientCallBack routes to loaders for extra info, ladder prices, detail HTML, comment count,
 * recommendations, browsing history and package tabs. getMalGoods keeps the built goods'
 * MalGoodsInfo as JSON in the page cache until certain quantity, address, org or sku changes
 * remove it. Generated similar-attribute labels are tracked by key so onGetControl and click can
 * resolve them. Cart, direct-buy, selection and compare operations run stock, minimum-quantity and
 * order checks before other forms open.
 */
package kd.scm.mal.formplugin;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Video;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.QRCode;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;
import kd.scm.common.enums.ProductSourceEnum;
import kd.scm.common.es.storage.EsFilterField;
import kd.scm.common.es.storage.EsSearchParam;
import kd.scm.common.es.storage.EsSortField;
import kd.scm.common.helper.apiconnector.api.util.Parser;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.MalOrderParamUtil;
import kd.scm.common.util.MalOrderUtil;
import kd.scm.common.util.ParamUtil;
import kd.scm.mal.business.customerservice.entity.MalEcCustomerServiceLoginParam;
import kd.scm.mal.business.customerservice.entity.MalEcCustomerServiceLoginResult;
import kd.scm.mal.business.customerservice.service.MalEcCustomerServiceService;
import kd.scm.mal.business.factory.MalBusinessFactory;
import kd.scm.mal.business.history.MalProBrowsingHistoryService;
import kd.scm.mal.business.model.comment.MalCommentEsSearchParam;
import kd.scm.mal.business.model.comment.MalCommentEsSearchResult;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateOption;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateParam;
import kd.scm.mal.business.placeorder.entity.MalPlaceOrderValidateResult;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderItem;
import kd.scm.mal.business.placeorder.entity.MalToPlaceOrderParam;
import kd.scm.mal.business.placeorder.service.MalPlaceOrderService;
import kd.scm.mal.business.receipt.service.MalReceiptService;
import kd.scm.mal.business.search.service.MalSearchService;
import kd.scm.mal.business.service.MalCommentEsSearchService;
import kd.scm.mal.business.service.MalGoodsMonitorLogService;
import kd.scm.mal.business.shopcart.service.MalShopCartService;
import kd.scm.mal.business.shopcart.vo.MalAddCartParam;
import kd.scm.mal.business.stock.service.MalStockService;
import kd.scm.mal.common.addcart.impl.MalSelfAddToCart;
import kd.scm.mal.common.util.MainPageUtils;
import kd.scm.mal.common.util.MalAddressUtil;
import kd.scm.mal.domain.model.ecadmit.MalEcAdmit;
import kd.scm.mal.domain.model.goods.MalGoods;
import kd.scm.mal.domain.model.goods.MalGoodsInfo;
import kd.scm.mal.domain.model.goods.MalGoodsSaleDimension;
import kd.scm.mal.domain.model.goods.MalMatGoodsInitParam;
import kd.scm.mal.domain.model.goods.MalSaleAttr;
import kd.scm.mal.domain.model.goods.MalSameKindGoods;
import kd.scm.mal.domain.model.goods.MalSimilarGoods;
import kd.scm.mal.domain.model.productdetail.MalProductDetail;
import kd.scm.mal.domain.model.recommend.RecommendRule;
import kd.scm.mal.domain.model.recommend.SearchParam;
import kd.scm.mal.domain.model.search.MalSearchParam;
import kd.scm.mal.domain.model.search.MalSearchResult;
import kd.scm.mal.domain.service.DomainServiceFactory;
import kd.scm.mal.domain.service.IMalCompareService;
import kd.scm.mal.domain.service.MalConverRuleService;
import kd.scm.mal.domain.service.MalLadderPriceRangeService;
import kd.scm.mal.domain.service.MalPriceMonitorService;
import kd.scm.mal.domain.service.MalVersionSwitchService;
import kd.scm.mal.domain.service.impl.MalLadderPriceRangeServiceImpl;
import kd.scm.mal.formplugin.util.MalAddToOftenBuyUtil;
import kd.scm.mal.formplugin.util.MalProductDetailUtil;
import kd.scm.malcore.domain.GoodsMonitorLog;
import kd.scm.malcore.domain.GoodsSameRule;
import kd.scm.malcore.domain.LadderPriceInfo;
import kd.scm.malcore.domain.MalAdminDivisionInfo;
import kd.scm.malcore.enums.MallStatusEnum;
import kd.scm.malcore.util.MalConfigUtil;
import kd.scm.malcore.util.MalSysParamUtil;

/**
 * 商城商品详情插件
 */
public class MalNewProductDetailPlugin extends AbstractFormPlugin implements RowClickEventListener, TabSelectListener, HyperLinkClickListener {

    /**
     * Written to by loadLadderPrice and by the similar-attribute branch of click, which logs the
     * dimension and sale value it looked up.
     */
    private static final Log log = LogFactory.getLog(MalNewProductDetailPlugin.class);



    /**
     * The same string serves as a control key, an operation key handled in afterDoOperation, an
     * operate key passed to checkStock and the confirm callback id that confirmCallBack matches,
     * so renaming it touches all four roles.
     */
    private static final String ADD_PURCHASE = "add_purchase";
    private static final String SEARCHCONTAINER = "searchcontainer";
    private static final String ADD_OFTEN_BTN = "add_often_btn";
    private static final String ADD_CART_BTN = "add_cart_btn";
    private static final String DIRECT_BUY_BTN = "direct_buy_btn";
    private static final String QUERYHISTORYPRICE = "queryhistoryprice";
    private static final String COMPARE_NUM = "compare_num";
    private static final String VECTORAP21 = "vectorap21";
    /**
     * Origin values for which pageControlsSettings hides every purchasing control and disables the
     * supplier label, leaving the page read-only.
     */
    private static final String ORIGIN_PUR = "pur";
    private static final String ORIGIN_SUP = "sup";
    private static final String ADDQTY = "addqty";
    private static final String HISTORYTRENDCONTAINER = "historytrendcontainer";
    private static final String SHOWHISTORYPRICE = "showHistoryPrice";
    private static final String COMPARE_DELETE = "compare_delete";

    private static final String COMPARE_FLOAT_FLEX = "compare_float_flex";
    // 采购
    private static final String MAL_PURCHASE = "mal_purchase";
    private static final String ADD_COMPARE_CONTAINER = "add_compare_container";
    private static final String RECOMMENDTAB = "recommendtab";
    private static final String ADD_OFTEN_CONTAINER = "add_often_container";

    private static final String MAL_NEWPRODUCTDETAIL = "mal_newproductdetail";
    private static final String HEADER_FLEX = "header_flex";
    private static final String CENTRALPURTYPE = "centralpurtype";
    private static final String STOCK = "stock";
    /**
     * Page-cache key for the product source; afterCreateNewData stores the show-parameter value,
     * initView then overwrites it with the goods' own source, and getMalGoods, getGoodsId,
     * toSimilarPage and beforeDoOperation read it back.
     */
    private static final String CACHE_SOURCE = "source";
    private static final String DETAIL_IMAGEAP = "imageap";

    private static final String DETAIL_IMAGEAP1 = "imageap1";
    private static final String DETAIL_IMAGEAP2 = "imageap2";
    private static final String DETAIL_IMAGEAP3 = "imageap3";
    private static final String DETAIL_IMAGEAP4 = "imageap4";
    private static final String DETAIL_IMAGEAP5 = "imageap5";
    private static final String DETAIL_NAME = "name";
    private static final String DETAIL_PRICE = "price";
    private static final String DETAIL_PRICE_T = "price_t";

    private static final String DETAIL_SUPPLIER = "supplier";
    private static final String DETAIL_PRODUCT_PK = "product_pk";
    private static final String DETAIL_UNIT = "unit";

    private static final String HTML_DETAIL = "html_detail";
    private static final String HTML_PARAM = "html_param";
    private static final String HTML_WARE = "html_ware";
    private static final String HTML_AFTERSALE = "html_aftersale";
    private static final String TAXRATE = "taxrate";
    private static final String MINORDERQTY = "minorderqty";
    private static final String DETAIL_AVAILABLEQTY = "availableqty";
    @Deprecated
    private static final String CACHE_PRODUCTID = "CACHE_PRODUCTID";
    /**
     * Holds the JSON of the current MalGoodsInfo; while present, getMalGoods rebuilds goods from
     * it without any service call, so every path that changes quantity, address, org or goods
     * identity must remove it first.
     */
    private static final String CACHE_GOODSINFO = "CACHE_GOODSINFO";
    /**
     * Preferred show-parameter name for the goods id; PARAM_PRODUCTID is only read when this one
     * is blank.
     */
    private static final String JUMP_PRODUCTSELFID = "productSelfId";

    /**
     * Same key as ADD_CART_BTN; registerListener uses this name while the visibility and enable
     * code uses the other.
     */
    private static final String DETAIL_ADD_CART_BTN = "add_cart_btn";
    private static final String MYCART_FLEX = "mycartflex";
    /**
     * 来源
     */
    private static final String JUMP_ORIGIN = "origin";
    /**
     * Preferred show-parameter name for the sku; afterCreateNewData falls back to
     * PARAM_PRODUCTNUMBER, while getNoDeatialMalGoods reads only this one.
     */
    private static final String JUMP_PRODUCTJDSKU = "productJdSku";
    private static final String PROMISETIPS = "promisetips";
    private static final String NOREASONTORETURN_TEXT = "noreasontoreturn";
    /**
     * Separator inside generated control keys; click splits a label key on it and takes the last
     * two segments as dimension and converted value key, so neither part may contain it.
     */
    private static final String SPLIT = "-";
    private static final String ATTR_FLEX = "attr_flex";
    private static final String SIMILAR_CONTAINER = "similar_container";
    private static final String SALENAME_LABEL = "salename_label";
    private static final String ATTRVALUE_FLEX = "attrvalue_flex";


    private static final String COMMA = ",";
    /**
     * Page-cache key for the comma-joined list of generated attribute label keys; fillSimilarGoods
     * appends to it and toSimilarPage clears it.
     */
    private static final String ATTR_VALUE_LABEL_KEYS = "attr_value_label_keys";
    /**
     * Prefix of the short keys keyConvert gives each sale value, so control keys carry attr_N
     * instead of raw sale text.
     */
    private static final String PREFIX_ATTR = "attr_";
    private static final String CURRENCY = "currency";
    private static final String ADMINDIVISIONFIELD = "admindivisionfield";
    private static final String PRICEDOWN = "pricedown";

    private static final String CHECKMINORDERQTY = "checkminorderqty";

    /**
     * Page-cache key for the numeric goods id; getGoodsId returns it before trying any sku lookup.
     */
    private static final String CACHE_MALGOODS_ID = "cache_malgoods_id";
    private static final String LADPRICE = "ladprice";
    private static final String LEADTIME = "leadtime";
    private static final String NUMBER = "number";
    private static final String ADD_2_OFTENBUY = "add2oftenbuy";
    private static final String ADDQTY_LABEL = "instocklable1";

    private static final String LADDERPRICE_DETAIL = "ladderprice_detail";  //阶梯价格
    private static final String QTY_FLEX = "flexpanelap91";
    /**
     * Page-cache marker meaning the comment tab form is already loaded; tabSelected sets it and
     * initView and other tab selections clear it.
     */
    private static final String TAB_SELECT = "tab_select";
    private static final String TAB_COMMENT = "tabcomment";
    private static final String TAB_SAMECLASS = "tabsameclassgoods";
    private static final String TAB_SAMEKINDGOODS = "samekindgoods_tab";
    private static final String FLEX_RECOMMEND = "flex_recommend";
    private static final String BTN_EC_SYNC = "btn_ec_sync";
    private static final String ASYNC_EC_AYNC = "async_ec_sync";
    private static final String MAL_ECSEARCH_V1 = "mal_ecsearch_v1";
    private static final String FLEX_SHOPPRICE = "flex_shopprice";
    private static final String FLEX_SALES = "flexpanelap722";
    /**
     * Page-cache key for the sku or product number, used by getGoodsId to look the id up when no
     * id is cached.
     */
    private static final String CACHE_PRODUCTNUMBER = "CACHE_PRODUCTNUMBER";
    private static final String PARAM_PRODUCTNUMBER = "param_productnumber";
    private static final String PARAM_PRODUCTID = "param_productid";
    private static final String PARAM_PRODUCTSOURCE = "productsource";
    private static final String COMPAREINFO_FLEX = "compareinfo_flex";

    /**
     * Runs once when the page data is created. The goods id and sku are copied into the page cache
     * before initView because getMalGoods and getGoodsId read only the cache, never the show
     * parameters. Example: productSelfId blank and param_productid "123" caches "123" as the goods
     * id. Similar goods are queued separately and come back through clientCallBack.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 填充 新建默认币种
        String defaultCurrency = MalOrderUtil.getDefaultCurrency();
        // A blank default leaves the currency field at whatever the model already holds;
        // createPriceLabel and setLadderPriceRangeContent later read its sign.
        if (StringUtils.isNotBlank(defaultCurrency)) {
            this.getModel().setValue(CURRENCY, defaultCurrency);
        }

        // 获取入参
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();

        // 页面来源
        String source = Parser.toString(customParams.get(PARAM_PRODUCTSOURCE));
        // Stored as received, possibly empty; getMalGoods substitutes the self-operated source
        // when it finds this blank.
        this.getPageCache().put(CACHE_SOURCE, source);

        // 内码
        String goodsIdStr = (String) customParams.get(JUMP_PRODUCTSELFID);
        if (StringUtils.isBlank(goodsIdStr)) {
            goodsIdStr = (String) customParams.get(PARAM_PRODUCTID);
        }
        // Left unset when no id arrives, so getGoodsId has to resolve the id from the sku and
        // source instead.
        if (StringUtils.isNotBlank(goodsIdStr)) {
            this.getPageCache().put(CACHE_MALGOODS_ID, goodsIdStr);
        }
        // sku
        String sku = (String) customParams.get(JUMP_PRODUCTJDSKU);
        if (StringUtils.isBlank(sku)) {
            sku = (String) customParams.get(PARAM_PRODUCTNUMBER);
        }
        if (StringUtils.isNotBlank(sku)) {
            this.getPageCache().put(CACHE_PRODUCTNUMBER, sku);
        }

        // 构建页面组件
        initView();
        // 相似商品
        sendAction("loadSimilarGoods");
    }

    /**
     * Builds the page for the current goods; called from afterCreateNewData and again by
     * doRefresh. The address comes from the user's current admin division, not from the page
     * field, and an id of 0 leaves it empty. Non-self goods without an address get an error
     * notification and nothing else is filled. Otherwise it fills the main fields, re-caches id,
     * source and number from the goods and queues seven loaders.
     */
    private void initView() {
        // 尝试填充地址
        MalAdminDivisionInfo userCurrentAdminDivision = getAdminDivisionInfo();
        String addressId = StringUtils.EMPTY;
        // An admin division id of 0 means the user has no current division, so the address field
        // is not set.
        if (0L != userCurrentAdminDivision.getAdminDivisionId()) {
            addressId = String.valueOf(userCurrentAdminDivision.getAdminDivisionId());
            this.getView().getModel().setValue(ADMINDIVISIONFIELD, addressId);
        }
        MalGoods malGoods = getMalGoods();
        if (malGoods == null) {
            return;
        }
        // Only self-operated goods may be shown without a delivery address; any other source stops
        // here after the notification.
        if (StringUtils.isEmpty(addressId) && !EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
            this.getView().showErrorNotification(ResManager.loadKDString("请检查默认收货地址并维护完整，再重新进入此页面。", "MalNewProductDetailPlugin_0", "scm-mal-formplugin"));
            return;
        }
        malGoods.setShippingAddress(addressId);

        // The window caption is replaced with the product name only for new-window, in-container
        // and default show types, and only when a name exists.
        if ((ShowType.NewWindow == this.getView().getFormShowParameter().getOpenStyle().getShowType()
                || ShowType.InContainer == this.getView().getFormShowParameter().getOpenStyle().getShowType()
                || ShowType.Default == this.getView().getFormShowParameter().getOpenStyle().getShowType()
        ) && StringUtils.isNotEmpty(malGoods.getProductName())) {
            this.getView().executeClientCommand("setCaption", new Object[] {malGoods.getProductName()});
        }
        // 商品主要信息
        fillMainField(malGoods);

        // 缓存商品Id、来源
        this.getPageCache().put(CACHE_PRODUCTID, malGoods.getProductId());
        this.getPageCache().put(CACHE_SOURCE, malGoods.getProductSource());
        this.getPageCache().put(CACHE_PRODUCTNUMBER, malGoods.getProductNumber());
        // 清空tab缓存
        getPageCache().remove(TAB_SELECT);


        // 商品其他信息、阶段价格、详情、评论、推荐商品、浏览记录、套购详情
        sendAction("loadGoodsOtherInfo");
        sendAction("loadLadderPrice");
        sendAction("loadGoodsDetail");
        sendAction("loadGoodsComment");
        sendAction("loadRecommendedGoods");
        sendAction("recordBrowsingHistory");
        sendAction("loadPurchasePackageDetail");
    }

    /**
     * Fills the always-visible header area from one MalGoods: pictures, video, number, name,
     * prices, minimum order quantity, tax rate, stock, tips and default quantity.
     */
    private void fillMainField(MalGoods malGoods) {
        setImages(malGoods);
        setVideo(malGoods);
        this.getView().getPageCache().put("pk", malGoods.getProductNumber());
        this.getView().getModel().setValue(DETAIL_PRODUCT_PK, malGoods.getProductNumber());
        Label name = this.getView().getControl(DETAIL_NAME);
        if (null != name) {
            name.setText(malGoods.getProductName() + "\t" + malGoods.getProductModel());
        }

        // Both price fields start at the tax price; propertyChanged later compares DETAIL_PRICE
        // with the ladder price to decide which of them is shown.
        this.getView().getModel().setValue(DETAIL_PRICE, malGoods.getTaxPrice());
        this.getView().getModel().setValue(DETAIL_PRICE_T, malGoods.getTaxPrice());
        Label priceDown = this.getView().getControl(PRICEDOWN);
        if (null != priceDown) {
            // Shows the price-down tag only when MainPageUtils reports a drop for this product id,
            // and blanks it otherwise.
            priceDown.setText(MainPageUtils.isPriceDown(malGoods.getProductId()) ?
                    ResManager.loadKDString("降价", "MalNewProductDetailPlugin_14", "scm-mal-formplugin") : "");
        }
        getModel().setValue("shopprice", malGoods.getShopPrice());

        this.getView().setVisible(Boolean.TRUE, new String[] {DETAIL_PRICE});


        // A null minimum order quantity is stored as zero, which minOrderQtyCheck then reads from
        // the data entity.
        this.getModel().setValue(MINORDERQTY, malGoods.getMinOrderQty() == null ? BigDecimal.ZERO : malGoods.getMinOrderQty());

        this.getModel().setValue(TAXRATE, malGoods.getTaxRate());
        this.getModel().setValue("sales_desc", malGoods.getSalesDesc());
        // Self-operated goods carry a numeric stock string handled by fillSelfStock; other sources
        // show their stock text in the label and hide the numeric quantity and no-inventory
        // widgets.
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
            fillSelfStock(malGoods.getStockDesc());
        } else {
            Label stock = this.getView().getControl(STOCK);
            stock.setText(malGoods.getStockDesc());

            this.getView().setVisible(Boolean.FALSE, new String[] {DETAIL_AVAILABLEQTY, "noinventorycontainer", "noinventorytext"});

        }


        Html promisetips = this.getView().getControl(PROMISETIPS);
        if (null != promisetips) {
            // The promise text is appended after the tips content inside one div; a null promise
            // contributes an empty string.
            String promiseTips = malGoods.getPromiseTips() == null ? "" : malGoods.getPromiseTips();
            promisetips.setConent("<div>" + malGoods.getTipsContent() + promiseTips + "</div>");
        }

        Label noReasonToReturnCnlt = this.getView().getControl(NOREASONTORETURN_TEXT);
        if (null != noReasonToReturnCnlt) {
            noReasonToReturnCnlt.setText(malGoods.getNoReasonToReturnText());

            // The icon next to the return text is hidden when that text is blank, leaving no empty
            // badge.
            if (StringUtils.isBlank(malGoods.getNoReasonToReturnText())) {
                getView().setVisible(Boolean.FALSE, new String[] {"vectorap3"});
            }
        }

        // The quantity starts at the minimum order quantity when it is set and non-zero, otherwise
        // at one. Example: minimum 5 gives 5; minimum 0 or null gives 1.
        this.getModel().setValue("addqty", (malGoods.getMinOrderQty() != null && malGoods.getMinOrderQty().compareTo(BigDecimal.ZERO) != 0)
                ? malGoods.getMinOrderQty() : BigDecimal.ONE);
        this.getView().getModel().setValue(DETAIL_UNIT, malGoods.getProductUnitID());
    }

    /**
     * Video is handled only for self-operated goods; any other platform just hides the video
     * controls. The video is the first attachment stored on the product record under the video
     * attachment field, so the product id must parse as a long.
     */
    private void setVideo(MalGoods malGoods) {
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            Object autoplay = this.getModel().getValue("autoplay");

            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmm_prodmanage",
                    Long.parseLong(malGoods.getProductId()), "videoattachment");
            if (attachments.size() > 0) {
                //视频在图片位置
                if (malGoods.getGoodsInfo().getVideoLocation()) {
                    getView().setVisible(Boolean.FALSE, new String[] {"beforevideobtn"});
                    getView().setVisible(Boolean.TRUE, new String[] {"aftervideobtn"});
                    getView().setVisible(Boolean.TRUE, new String[] {"imageap"});
                    getView().setVisible(Boolean.FALSE, new String[] {"videoap"});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[] {"beforevideobtn"});
                    getView().setVisible(Boolean.FALSE, new String[] {"aftervideobtn"});
                    getView().setVisible(Boolean.TRUE, new String[] {"videoap"});
                    getView().setVisible(Boolean.FALSE, new String[] {"imageap"});
                    Video videoCtl = this.getView().getControl("videoap");
                    videoCtl.setSrc(String.valueOf(attachments.get(0).get("url")));
                    Map<String, Object> dataMap = new HashMap<>();
                    // Boolean.parseBoolean accepts only "true" in any case, so a null or other
                    // autoplay value becomes false.
                    dataMap.put("autoPlay", Boolean.parseBoolean(String.valueOf(autoplay)));
                    dataMap.put("k", "videoap");
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("u", dataMap);
                }

                // The cached URL lets the video buttons in click replay the video without querying
                // attachments again.
                getPageCache().put("videosrc", String.valueOf(attachments.get(0).get("url")));
                // With a video present the fifth thumbnail slot is hidden; without one it is shown
                // only when a fourth extra picture exists.
                getView().setVisible(false, new String[] {"imageap5"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[] {"beforevideobtn", "aftervideobtn", "videoap"});
                getView().setVisible(true, new String[] {"imageap"});
                if (StringUtils.isNotBlank(malGoods.getPicture4())) {
                    getView().setVisible(true, new String[] {"imageap5"});
                }
            }
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"beforevideobtn", "aftervideobtn", "videoap"});
        }
    }

    /**
     * Resets the ladder price field to the goods' tax price, then renders the ladder ranges for
     * the current quantity only when the system parameter parses as true and getIsExistLadprice
     * finds usable ladder rows.
     */
    private void loadLadderPrice(MalGoods malGoods) {
        log.info("loadLadderPrice:" + malGoods.getTaxPrice());
        this.getView().getModel().setValue(LADPRICE, malGoods.getTaxPrice());

        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        // 系统参数"使用阶梯报价"
        if (Boolean.parseBoolean(param)) {
            if (getIsExistLadprice()) {
                // 设置阶梯价格内容
                setLadderPriceRangeContent(malGoods, CommonUtil.getBigDecimalPro(this.getModel().getValue("addqty")));
            }
        }
    }

    /**
     * Fills the secondary fields (number, material, category, purchase type, supplier, protocol,
     * phone, lead time) and then the barcode and same-kind price comparison area through
     * fillBarcode.
     */
    private void loadGoodsOtherInfo(MalGoods malGoods) {
        this.getModel().setValue(NUMBER, malGoods.getNumber());
        this.getModel().setValue("materialnumber", malGoods.getMaterialId());
        this.getModel().setValue("materialname", malGoods.getMaterialId());
        this.getModel().setValue("categoryname", malGoods.getCategoryName());
        this.getModel().setValue("centralpurtype_field", malGoods.getCentralpurtype());

        Label supplier = this.getView().getControl(DETAIL_SUPPLIER);
        supplier.setText(malGoods.getSupplierName());

        Label centralpurtype = this.getView().getControl(CENTRALPURTYPE);
        if (null != centralpurtype && null != malGoods.getCentralpurtype()) {
            // Purchase type "1" shows the signed-goods text and any other non-null value blanks
            // it; a null value leaves the label untouched.
            centralpurtype.setText("1".equals(malGoods.getCentralpurtype()) ? ResManager.loadKDString("签约商品", "MalNewProductDetailPlugin_13", "scm-mal-formplugin") : "");
        }

        this.getModel().setValue("protocolbillno", malGoods.getProtocolBillno());
        this.getModel().setValue("supplierphone", malGoods.getSupplierPhone());
        this.getModel().setValue(LEADTIME, malGoods.getLeadtime());
        fillBarcode(malGoods);
    }

    /**
     * Finds package selections that contain this goods as the primary entry, are enabled, in
     * status C, of type 3 and visible to the request org, newest first. They are shown only when
     * the goods is in mall status and saleable for the page org and the user's division. Each
     * visible tab caches its package id under the tab key so tabSelected can reopen that package.
     */
    private void loadPurchasePackageDetail(MalGoods malGoods) {
        long goodid = malGoods.getId();
        QFilter fiter = new QFilter("entryentity.goods.id", "=", goodid);

        QFilter isprimaryFiter = new QFilter("entryentity.isprimary", "=", '1');
        QFilter orgfilter = BaseDataServiceHelper.getBaseDataFilter("pmm_packageselection", RequestContext.get().getOrgId());
        fiter.and(new QFilter("enable", "=", "1"));
        fiter.and(new QFilter("status", "=", "C"));
        fiter.and(new QFilter("type", "=", "3"));
        DynamicObjectCollection col = QueryServiceHelper.query("pmm_packageselection", "id,name", new QFilter[] {orgfilter, fiter, isprimaryFiter}, "createtime desc");
        int colSize = col.size();
        MalAdminDivisionInfo userCurrentAdminDivision = getAdminDivisionInfo();
        if (colSize != 0
                && malGoods.validateMallStatus()
                && malGoods.validateDimensionsSaleable(new MalGoodsSaleDimension(getOrgId(), userCurrentAdminDivision))) {

            this.getView().setVisible(true, new String[] {"flex_pacage"});
            // The loop runs for i from 1 to 6, so at most six package tabs exist. Example: two
            // packages show tabs 1 and 2 and hide 3 to 6; eight packages show six tabs and the two
            // oldest get no tab.
            int size = 7;
            for (int i = 1; i < size; i++) {
                TabPage tab = this.getControl("tab_pakage_page" + i);
                if (colSize >= i) {
                    this.getView().setVisible(true, new String[] {"tab_pakage_page" + i});
                    DynamicObject pakageInfo = col.get(i - 1);
                    LocaleString name = new LocaleString(pakageInfo.getString("name"));
                    tab.setText(name);
                    this.getView().getPageCache().put("tab_pakage_page" + i, pakageInfo.get("id").toString());
                } else {
                    this.getView().setVisible(false, new String[] {"tab_pakage_page" + i});
                }
            }
            if (colSize > 0) {
                //默认显示第一个套购信息
                Long pakageId = col.get(0).getLong("id");
                // The first package is loaded eagerly into the first tab, since tab selection
                // events only fire on later clicks.
                showPurchasePackageDetail(pakageId, "tab_pakage_page1");
            }
        } else {
            //隐藏套购信息控件
            this.getView().setVisible(false, new String[] {"flex_pacage"});
        }

    }

    /**
     * 显示套购详情
     *
     * @param pakageId 套购id
     * @param tabneme  页签名字
     */
    private void showPurchasePackageDetail(Long pakageId, String tabneme) {
        // Opens the package form inside the given tab page with the package id, the page's address
        // field and org. The show type is set twice; the later in-container setting is the one
        // that applies.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_package");
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("pacageid", pakageId);
        paramMap.put("addressid", String.valueOf(this.getModel().getValue(ADMINDIVISIONFIELD)));
        paramMap.put("orgid", this.getOrgId());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(tabneme);
        showParameter.setCloseCallBack(new CloseCallBack(this, "tabpurchasepackagedetail"));
        showParameter.setCustomParams(paramMap);
        this.getView().showForm(showParameter);
    }

    /**
     * Fills the detail, specification, packing list and guarantee areas. For self-operated goods
     * every "<" in the packing list and guarantee is replaced by a character reference, so any
     * markup in those texts is displayed as text; other sources keep their HTML. Both texts are
     * also written to model fields.
     */
    private void loadGoodsDetail(MalGoods malGoods) {
        Html detailInHtml = this.getView().getControl(HTML_DETAIL);
        if (null != detailInHtml) {
            detailInHtml.setConent(malGoods.getProductDetail());
        }

        Html htmlParam = this.getView().getControl(HTML_PARAM);
        if (null != htmlParam) {
            htmlParam.setConent(malGoods.getSpecification());
        }

        String packinglist = malGoods.getPackinglist() == null ? "" : malGoods.getPackinglist();
        if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(malGoods.getProductSource())) {
            packinglist = packinglist.replaceAll("<", "&#60");
        }
        Html ware = this.getView().getControl(HTML_WARE);
        if (null != ware) {
            ware.setConent(packinglist);
        }
        this.getView().getModel().setValue("packinglist", packinglist);

        String guarantee = malGoods.getGuarantee() == null ? "" : malGoods.getGuarantee();
        if (ProductSourceEnum.PRODUCTSOURCE_SELF.getVal().equals(malGoods.getProductSource())) {
            guarantee = guarantee.replaceAll("<", "&#60");
        }
        Html aftersale = this.getView().getControl(HTML_AFTERSALE);
        if (null != aftersale) {
            aftersale.setConent(guarantee);
        }
        this.getView().getModel().setValue("guarantee", guarantee);
    }

    private void loadSimilarGoods(MalGoods malGoods) {
        // 相似商品
        fillSimilarGoods(malGoods.getMalSimilarGoodsList());
    }

    /**
     * Runs a comment search with page size one only to obtain the total count for the tab title,
     * not to show comments.
     */
    private void loadGoodsComment() {
        // 商品评论
        MalCommentEsSearchResult result = doCommentSearch(getDefaultCommentEsFilterFields());
        setCommentNum(result);

    }

    private void loadRecommendedGoods() {
        // 推荐商品
        jumpRecommendedGoods();
    }

    /**
     * Adds the goods to the user's browsing history through the domain service; it runs as its own
     * client callback, after the page has been built.
     */
    private void recordBrowsingHistory(MalGoods malGoods) {
        // 浏览记录
        MalProBrowsingHistoryService malProBrowsingHistoryService = DomainServiceFactory.serviceOf(MalProBrowsingHistoryService.class);
        malProBrowsingHistoryService.addProductToBrowsingHistory(malGoods);
    }

    /**
     * Asks the client to call back with the given name, with zero delay and asynchronously, so
     * each loader runs in a later request rather than in the one that builds the page.
     */
    private void sendAction(String name) {
        // 向前端发起客户端回调
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap<>(8);
        // 方法名称
        param.put("name", name);
        // 延迟时间ms
        param.put("duration", 0);
        // 是否异步
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);
    }

    /**
     * Routes the callback names queued by sendAction to their loaders; null events or blank names
     * are ignored, and unknown names fall to the empty default. getMalGoods runs before the switch
     * for every name, so a goods that cannot be built raises its business exception even for
     * loaders that do not use it.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (Objects.isNull(e) || StringUtils.isEmpty(e.getName())) {
            return;
        }
        MalGoods malGoods = getMalGoods();
        switch (e.getName()) {
            case "loadGoodsOtherInfo":
                loadGoodsOtherInfo(malGoods);
                break;
            case "loadLadderPrice":
                loadLadderPrice(malGoods);
                break;
            case "loadGoodsDetail":
                loadGoodsDetail(malGoods);
                break;
            case "loadSimilarGoods":
                loadSimilarGoods(malGoods);
                break;
            case "loadGoodsComment":
                loadGoodsComment();
                break;
            case "loadRecommendedGoods":
                loadRecommendedGoods();
                break;
            case "recordBrowsingHistory":
                recordBrowsingHistory(malGoods);
                break;
            case "loadPurchasePackageDetail":
                loadPurchasePackageDetail(malGoods);
                break;
            default:
        }
    }

    /**
     * Sets the comment tab title to the localized text with the count, writing it only under the
     * current language, so other languages keep their metadata text.
     */
    private void setCommentNum(MalCommentEsSearchResult result) {
        int num = (int) result.getTotals();
        String numString = getQtyText(num);
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> textByLang = new HashMap<>();
        String title = ResManager.loadKDString("商品评价（{0}）", "MalNewProductDetailPlugin_17", "scm-mal-formplugin", numString);
        map.put("text", textByLang);
        textByLang.put(RequestContext.get().getLang().name(), title);

        this.getView().updateControlMetadata(TAB_COMMENT, map);
    }

    /**
     * Caps the displayed count: 1000 stays "1000", while 1001 or more becomes "1000+".
     */
    private String getQtyText(int qty) {
        String numString = String.valueOf(qty);
        if (qty > 1000) {
            numString = "1000+";
        }
        return numString;
    }

    /**
     * Builds one ES filter combining the current goods id and bill status C with AND; getGoodsId
     * may yield 0, which then matches no comments.
     */
    private List<EsFilterField> getDefaultCommentEsFilterFields() {
        List<EsFilterField> esFilterFields = new ArrayList<>(8);
        EsFilterField esFilterField = new EsFilterField("goodsid", "=", new Object[] {getGoodsId()});
        esFilterField.and(new EsFilterField("billstatus", "=", new Object[] {"C"}));
        esFilterFields.add(esFilterField);
        return esFilterFields;
    }


    /**
     * Central goods accessor. With cached JSON it deserializes MalGoodsInfo into a new MalGoods
     * and makes no service call. Otherwise it builds the goods from the cached id, sku and source
     * (defaulting to self-operated), the page quantity, address field and org, raises a business
     * exception when nothing comes back, and caches the info. Changes made to a returned instance
     * are not written back unless the caller re-puts the JSON, as the add_compare branch does.
     */
    private MalGoods getMalGoods() {
        Long goodsId = getGoodsId();
        String goodsInfoStr = this.getPageCache().get(CACHE_GOODSINFO);

        if (StringUtils.isNotBlank(goodsInfoStr)) {
            MalGoodsInfo malGoodsInfo = JSON.parseObject(goodsInfoStr, MalGoodsInfo.class);
            return new MalGoods(malGoodsInfo);
        }

        // The page quantity is part of the build parameters, so quantity-dependent data such as
        // ladder pricing reflects the quantity at the moment the cache was filled.
        BigDecimal qty = CommonUtil.getBigDecimalPro(this.getModel().getValue("addqty"));

        String sku = this.getPageCache().get(CACHE_PRODUCTNUMBER);
        String source = this.getPageCache().get(CACHE_SOURCE);
        if (StringUtils.isBlank(source)) {
            source = EcPlatformEnum.ECPLATFORM_SELF.getVal();
        }

        MalGoods malGoods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId, sku, source, qty,
                String.valueOf(this.getModel().getValue(ADMINDIVISIONFIELD)), this.getOrgId()), true, true);

        if (ObjectUtils.isEmpty(malGoods)) {
            throw new KDBizException(ResManager.loadKDString("商品数据异常或已被删除，请联系管理员检查。", "MalNewProductDetailPlugin_36", "scm-mal-formplugin"));
        }
        this.getPageCache().put(CACHE_GOODSINFO, JSON.toJSONString(malGoods.getGoodsInfo()));
        return malGoods;
    }

    /**
     * Builds an uncached goods straight from the show parameters, with both build flags false; it
     * never touches the page cache, so it can differ from what the page shows after a similar-sku
     * switch. Only the price monitor check in beforeDoOperation uses it.
     */
    private MalGoods getNoDeatialMalGoods() {
        Long goodsId = getGoodsId();
        BigDecimal qty = CommonUtil.getBigDecimalPro(this.getModel().getValue("addqty"));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();

        // 页面来源，默认为自营
        String source = Parser.toString(customParams.get(PARAM_PRODUCTSOURCE));
        if (StringUtils.isBlank(source)) {
            source = EcPlatformEnum.ECPLATFORM_SELF.getVal();
        }

        String sku = (String) customParams.get(JUMP_PRODUCTJDSKU);
        MalGoods malGoods = MalGoods.of(MalMatGoodsInitParam.buildGeneralParamWithSku(goodsId, sku, source, qty,
                String.valueOf(this.getModel().getValue(ADMINDIVISIONFIELD)), this.getOrgId()), false, false);

        return malGoods;
    }

    /**
     * Returns the cached goods id, else resolves it from the cached sku and source, else 0.
     * Example: no id cached, sku "A1" and source cached makes getGoodsIdByNumber query and cache
     * the id.
     */
    private Long getGoodsId() {
        String cacheMalgoodsId = this.getPageCache().get(CACHE_MALGOODS_ID);
        if (StringUtils.isNotBlank(cacheMalgoodsId)) {
            return Long.valueOf(cacheMalgoodsId);
        }
        // 查询内码
        String sku = this.getPageCache().get(CACHE_PRODUCTNUMBER);
        String source = this.getPageCache().get(CACHE_SOURCE);
        if (StringUtils.isNotBlank(sku)) {
            return getGoodsIdByNumber(source, sku);
        }
        return 0L;
    }


    /**
     * Looks up the mall goods id by number and source; a hit is cached so later calls skip the
     * query, while a miss returns 0 and caches nothing.
     */
    private Long getGoodsIdByNumber(String source, String number) {
        QFilter qFilter = new QFilter("number", "=", number);
        qFilter.and(new QFilter("source", "=", source));
        DynamicObject ecGoods = QueryServiceHelper.queryOne("pbd_mallgoods", "id", qFilter.toArray());
        if (ecGoods != null) {
            this.getPageCache().put(CACHE_MALGOODS_ID, ecGoods.getString("id"));
            return ecGoods.getLong("id");
        } else {
            return 0L;
        }
    }


    @Override
    public void pageRelease(EventObject e) {

    }

    /**
     * Generated attribute labels exist only in client metadata, so the server has no control
     * object for them. When the framework asks for one of the cached keys, a new Label is bound to
     * this view with this plugin as its click listener, which is how their clicks reach click.
     * Java's split drops the trailing empty piece left by the final comma.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // 动态生成的属性值 Label 没有控件对象，创建一个相同 key 的 Label 设置给 e
        String attrValueLabelKeys = this.getPageCache().get(ATTR_VALUE_LABEL_KEYS);
        if (StringUtils.isNotEmpty(attrValueLabelKeys)) {
            for (String attrValueLabelKey : attrValueLabelKeys.split(COMMA)) {
                if (StringUtils.equals(attrValueLabelKey, e.getKey())) {
                    Label label = new Label();
                    label.setView(this.getView());
                    label.setKey(e.getKey());
                    label.addClickListener(this);
                    e.setControl(label);
                    return;
                }
            }
        }
    }

    /**
     * Renders one row per sale dimension into the similar container. keyConvert runs first so
     * value keys and their reverse entries exist before labels are built. New label keys are
     * appended to the cached list instead of replacing it; toSimilarPage is where that list is
     * cleared. A null list leaves the container untouched.
     */
    private void fillSimilarGoods(List<MalSimilarGoods> malSimilarGoodsList) {
        if (Objects.isNull(malSimilarGoodsList)) {
            return;
        }
        // 相似商品
        Container container = this.getControl(SIMILAR_CONTAINER);
        List<Map<String, Object>> controls = new ArrayList<>(malSimilarGoodsList.size());
        // key 转化,缓存被改成原属性值
        Map<String, String> keyConvertMap = keyConvert(malSimilarGoodsList);
        // 相似商品二级布局Key
        List<String> attrFlexKeys = new ArrayList<>(malSimilarGoodsList.size());
        // 属性Key 缓存
        String attrValueLabelKeysInCache = this.getPageCache().get(ATTR_VALUE_LABEL_KEYS);
        StringBuilder attrValueLabelKeys = new StringBuilder(attrValueLabelKeysInCache == null ? StringUtils.EMPTY : attrValueLabelKeysInCache);
        for (MalSimilarGoods skuGoodsInfo : malSimilarGoodsList) {
            FlexPanelAp attrFlex = createAttrFlex(skuGoodsInfo, keyConvertMap, attrValueLabelKeys);
            attrFlexKeys.add(attrFlex.getKey());
            controls.add(attrFlex.createControl());
        }
        this.getView().getPageCache().put(ATTR_VALUE_LABEL_KEYS,  attrValueLabelKeys.toString());
        // 相似商品属性
        container.deleteControls(attrFlexKeys.toArray(new String[0]));
        container.addControls(controls);
        this.getView().updateView(SIMILAR_CONTAINER);
    }

    /**
     * Builds one row keyed by the dimension: the sale name label followed by the value labels. It
     * calls getMalGoods and getSalesGoods for every dimension, so self-operated goods run one pool
     * query per dimension.
     */
    private FlexPanelAp createAttrFlex(MalSimilarGoods malSimilarGoods, Map<String, String> keyConvertMap, StringBuilder attrValueLabelKeys) {
        FlexPanelAp res = new FlexPanelAp();
        res.setId(ATTR_FLEX + SPLIT + malSimilarGoods.getDim());
        res.setKey(ATTR_FLEX + SPLIT + malSimilarGoods.getDim());
        res.setGrow(0);
        res.setShrink(0);
        res.setJustifyContent("flex-start");
        res.setWidth(new LocaleString("100%"));
        res.setWrap(false);

        LabelAp saleNameLabel = createSaleNameLabel(malSimilarGoods);
        MalGoods malGoods = getMalGoods();
        Set<Long> saleGoodsIds = getSalesGoods(malSimilarGoods, malGoods);
        FlexPanelAp attrvalueFlex = createAttrValueFlex(malSimilarGoods, keyConvertMap, attrValueLabelKeys, saleGoodsIds, malGoods);
        res.getItems().add(saleNameLabel);
        res.getItems().add(attrvalueFlex);
        return res;
    }

    /**
     * Wraps the value labels of one dimension in a flex panel keyed by the dimension, indexed 1 so
     * it follows the name label, with a left margin.
     */
    private FlexPanelAp createAttrValueFlex(MalSimilarGoods malSimilarGoods, Map<String, String> keyConvertMap, StringBuilder attrValueLabelKeys, Set<Long> salesGoods, MalGoods malGoods) {
        FlexPanelAp res = new FlexPanelAp();
        res.setKey(ATTRVALUE_FLEX + SPLIT + malSimilarGoods.getDim());
        res.setId(ATTRVALUE_FLEX + SPLIT + malSimilarGoods.getDim());
        res.setAlignContent("center");
        res.setAlignItems("center");
        res.setIndex(1);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        style.setMargin(margin);
        res.setStyle(style);

        List<LabelAp> attrValueLables = createAttrValueLabels(malSimilarGoods, keyConvertMap, attrValueLabelKeys, salesGoods, malGoods);
        for (LabelAp attrValueLabel : attrValueLables) {
            res.getItems().add(attrValueLabel);
        }
        return res;
    }

    /**
     * Creates one clickable label per sale value with key attrvalue-dim-converted key. Example:
     * dimension 2 and value "Red" converted to attr_3 gives "attrvalue-2-attr_3", which click
     * later splits to recover both parts. Selected values get a theme-coloured border; unselected
     * ones are grey and become locked and pale when there is no similar sku or no sku behind them
     * is on sale.
     */
    private List<LabelAp> createAttrValueLabels(MalSimilarGoods malSimilarGoods, Map<String, String> keyConvertMap, StringBuilder attrValueLabelKeys, Set<Long> saleGoodsIds, MalGoods malGoods) {
        List<LabelAp> res = new ArrayList<>(keyConvertMap.size());
        for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
            LabelAp attrValueLabel = new LabelAp();
            attrValueLabel.setKey("attrvalue" + SPLIT + malSimilarGoods.getDim() + SPLIT + keyConvertMap.get(malSaleAttr.getSaleValue()));
            attrValueLabel.setId(attrValueLabel.getKey());
            // Each key is recorded once in the comma list, so onGetControl and click recognise it
            // after re-renders.
            if (attrValueLabelKeys.indexOf(attrValueLabel.getKey()) < 0) {
                attrValueLabelKeys.append(attrValueLabel.getKey()).append(COMMA);
            }

            attrValueLabel.setClickable(true);
            attrValueLabel.setLabelStyle("1");
            attrValueLabel.setRadius("2px");
            attrValueLabel.setHeight(new LocaleString("32px"));
            attrValueLabel.setTextAlign("center");
            attrValueLabel.setName(new LocaleString(malSaleAttr.getSaleValue()));
            Style style = new Style();
            Border border = new Border();
            // A selected value is never greyed, whatever its sale status.
            if (malSaleAttr.isSelected()) {
                // 选中的
                border.setRight("1px_solid_themeColor");
                border.setLeft("1px_solid_themeColor");
                border.setBottom("1px_solid_themeColor");
                border.setTop("1px_solid_themeColor");
                attrValueLabel.setForeColor("themeColor");
            } else {
                // 未选中
                border.setRight("1px_solid_rgba(187,187,187,1)");
                border.setLeft("1px_solid_rgba(187,187,187,1)");
                border.setBottom("1px_solid_rgba(187,187,187,1)");
                border.setTop("1px_solid_rgba(187,187,187,1)");
                attrValueLabel.setForeColor("#666666");
                // 是否在售
                boolean goodsOnSale = false;
                // goodsOnSale ends up true when at least one sku behind this value is in
                // saleGoodsIds. Non-self platforms are always treated as true here, because
                // getSalesGoods only checks self-operated goods.
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                     for (Object skuId : malSaleAttr.getSkuIds()) {
                         if (saleGoodsIds.contains(skuId)) {
                             goodsOnSale = true;
                             break;
                         }
                     }
                } else {
                    goodsOnSale = true;
                }

                // 无对应相似商品或不在售时置灰
                String similarSku = malGoods.getSimilarSku(malSimilarGoods.getDim(), malSaleAttr.getSaleValue());
                // The lock covers the new, edit and view states, so the greyed value does not
                // respond in any of them.
                if (StringUtils.isBlank(similarSku) || !goodsOnSale) {
                    attrValueLabel.setLock("new,edit,view");
                    attrValueLabel.setForeColor("#d9d9d9");
                    border.setRight("1px_solid_#d9d9d9");
                    border.setLeft("1px_solid_#d9d9d9");
                    border.setBottom("1px_solid_#d9d9d9");
                    border.setTop("1px_solid_#d9d9d9");
                }
            }
            style.setBorder(border);

            Padding padding = new Padding();
            padding.setTop("6px");
            padding.setLeft("20px");
            padding.setBottom("6px");
            padding.setRight("20px");
            style.setPadding(padding);

            Margin margin = new Margin();
            margin.setTop("10px");
            margin.setLeft("10px");
            style.setMargin(margin);

            attrValueLabel.setStyle(style);
            res.add(attrValueLabel);
        }
        return res;
    }

    /**
     * For self-operated goods collects every sku id of the dimension, each cast to Long, and
     * queries the product pool; a sku counts as on sale when its mall status is SOLD and its sale
     * status is "A", or is "C" with an org entry equal to the header org. Rows come back per org
     * entry, so any matching entry qualifies. Other platforms get an empty set.
     */
    private Set<Long> getSalesGoods(MalSimilarGoods malSimilarGoods, MalGoods malGoods) {
        Set<Long> saleGoodsIds = new HashSet<>();
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
            List<Long> goodsIds = new ArrayList<>();
            for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                for (Object skuId : malSaleAttr.getSkuIds()) {
                    goodsIds.add((Long) skuId);
                }
            }

            Long header_org_id = (Long) this.getModel().getValue("header_org_id");
            QFilter qFilter = new QFilter("goods", "in", goodsIds);
            DynamicObjectCollection prodPools = QueryServiceHelper.query("pmm_prodpool", "goods,mallstatus,salestatus,entryentity.orgname.id", qFilter.toArray());
            for (DynamicObject prodPool : prodPools) {
                if (MallStatusEnum.SOLD.getVal().equals(prodPool.get("mallstatus"))
                    && ("A".equals(prodPool.getString("salestatus"))
                        || ("C".equals(prodPool.getString("salestatus")) && header_org_id.equals(prodPool.getLong("entryentity.orgname.id"))))) {
                    saleGoodsIds.add(prodPool.getLong("goods"));
                }
            }
        }
        return saleGoodsIds;
    }

    /**
     * Numbers sale values across all dimensions in one sequence: dimensions [Red, Blue] and [S]
     * map Red to attr_1, Blue to attr_2 and S to attr_3. The reverse map is put into the page
     * cache as separate top-level entries keyed attr_N, which keyReverse reads; numbering restarts
     * at 1 on each call and overwrites earlier entries.
     */
    private Map<String, String> keyConvert(List<MalSimilarGoods> malSimilarGoodsList) {
        Map<String, String> res = new HashMap<>(16);
        Map<String, String> reverseMap = new HashMap<>(16);
        int keyUsed = 1;
        for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
            for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                res.put(malSaleAttr.getSaleValue(), PREFIX_ATTR + keyUsed);
                reverseMap.put(PREFIX_ATTR + keyUsed, malSaleAttr.getSaleValue());
                keyUsed++;

            }
        }
        this.getPageCache().put(reverseMap);
        return res;
    }

    /**
     * Turns an attr_N key back into its sale value from the entries keyConvert cached; a key it
     * never stored yields null.
     */
    private String keyReverse(String input) {
        return this.getPageCache().get(input);
    }

    /**
     * Name label of a dimension, fixed at 72px wide with text wrap so long names wrap instead of
     * widening the row.
     */
    private LabelAp createSaleNameLabel(MalSimilarGoods malSimilarGoods) {
        LabelAp res = new LabelAp();
        res.setLabelStyle("1");
        res.setId(SALENAME_LABEL  + SPLIT + malSimilarGoods.getDim());
        res.setKey(SALENAME_LABEL  + SPLIT + malSimilarGoods.getDim());
        res.setAlignSelf("center");
        res.setForeColor("#666666");
        res.setAutoTextWrap(true);
        res.setWidth(new LocaleString("72px"));
        res.setName(new LocaleString(malSimilarGoods.getSaleName()));
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("10px");
        margin.setTop("10px");
        style.setMargin(margin);
        res.setStyle(style);
        return res;
    }

    /**
     * The recommended, same-class and same-kind tabs reload on every selection. The comment tab
     * loads only once until another tab is chosen: selecting comments loads and marks it,
     * selecting it again does nothing, selecting details clears the mark, and the next comment
     * selection reloads. Package tabs reopen the package whose id was cached under the tab key.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        if (RECOMMENDTAB.equals(tabSelectEvent.getTabKey())) {
            jumpRecommendedGoods();
        }
        if (TAB_COMMENT.equals(tabSelectEvent.getTabKey())) {
            if (!TAB_COMMENT.equals(this.getPageCache().get(TAB_SELECT))) {
                commentView();
                this.getPageCache().put(TAB_SELECT, TAB_COMMENT);
            }
        } else {
            this.getPageCache().remove(TAB_SELECT);
        }
        if (TAB_SAMECLASS.equals(tabSelectEvent.getTabKey())) {
            sameClassGoodsView();
        } else if (TAB_SAMEKINDGOODS.equals(tabSelectEvent.getTabKey())) {
            sameKindGoodsView();
        }
        if (tabSelectEvent.getTabKey().contains("tab_pakage_page")) {
            // The id was cached under this tab key by loadPurchasePackageDetail; only tabs it made
            // visible carry one.
            Long pakageId = Long.parseLong(this.getPageCache().get(tabSelectEvent.getTabKey()));
            showPurchasePackageDetail(pakageId, tabSelectEvent.getTabKey());
        }
    }

    private void showSameGoods() {
        MalGoods malGoods = getMalGoods();
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "MalNewProductDetailPlugin_37", "scm-mal-formplugin")));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object goodsId = malGoods.getId();
        Object source = this.getPageCache().get(CACHE_SOURCE);
        Object purchase_org = this.getOrgId();
        GoodsSameRule goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService", "getSameGoodsRuleEsFilterByGoodsId", new Object[] {Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});
        if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
            return;
        }
        List<Map<String, Object>> resultData = getMinSameGoodsData(goodsSameRule, goodsId, source);
        if (null == resultData || resultData.size() <= 1) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"content"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"descflex", "alldescflex"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"empathflex"});
            this.getView().hideLoading();
            return;
        }
        List<Map<String, Object>> maxResultData = getMaxSameGoodsData(goodsSameRule, goodsId, source);
        BigDecimal lowPrice = BigDecimal.ZERO;
        if (null != resultData.get(0).get("price")) {
            lowPrice = new BigDecimal(String.valueOf(resultData.get(0).get("price")));
        }
        BigDecimal hightPrice = BigDecimal.ZERO;
        if (null != maxResultData.get(0).get("price")) {
            hightPrice = new BigDecimal(String.valueOf(maxResultData.get(0).get("price")));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_samegoods");
        Map<String, Object> searchParamMap = new HashMap<>();
        MalSearchParam malSearchParam = new MalSearchParam();
        malSearchParam.setSort(goodsSameRule.getSort());
        malSearchParam.setCustomEsFilterFields(goodsSameRule.getEsFilterFields());
        malSearchParam.setPageSize(3);
        searchParamMap.put("param_search", SerializationUtils.toJsonString(malSearchParam));
        searchParamMap.put("firstgoodsid", goodsId);
        searchParamMap.put("sourceForm", customParams.get("sourceForm"));
        searchParamMap.put("purchase_org", purchase_org.toString());
        if (lowPrice.compareTo(hightPrice) != 0) {
            searchParamMap.put("maxprice", String.valueOf(hightPrice));
            searchParamMap.put("minprice", String.valueOf(lowPrice));
        }
        showParameter.getOpenStyle().setTargetKey("samekindgoods_container");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCloseCallBack(new CloseCallBack(this, "samegoods"));
        showParameter.setCustomParams(searchParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取同款商品低价数据
     */
    private List<Map<String, Object>> getMinSameGoodsData(GoodsSameRule goodsSameRule, Object goodsId, Object source) {
        if (null == goodsSameRule) {
            goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService", "getSameGoodsRuleEsFilterByGoodsId", new Object[] {Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});
            if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
                return null;
            }
            return null;
        }
        MalSearchParam res = new MalSearchParam();
        res.setPageNum(0);
        res.setPageSize(10);
        res.setSort("price_true");
        res.getCustomEsFilterFields().addAll(goodsSameRule.getEsFilterFields());
        MalSearchService malSearchService = MalBusinessFactory.serviceOf(MalSearchService.class);
        MalSearchResult search = malSearchService.search(res, null);

        return search.getResultData();
    }

    /**
     * 获取同款商品高价数据
     */
    private List<Map<String, Object>> getMaxSameGoodsData(GoodsSameRule goodsSameRule, Object goodsId, Object source) {
        if (null == goodsSameRule) {
            goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService", "getSameGoodsRuleEsFilterByGoodsId", new Object[] {Long.parseLong(String.valueOf(goodsId)), String.valueOf(source)});

            if (null == goodsSameRule.getEsFilterFields() || goodsSameRule.getEsFilterFields().size() == 0) {
                return null;
            }

            return null;
        }
        MalSearchParam res = new MalSearchParam();
        res.setPageNum(0);
        res.setPageSize(10);
        res.setSort("price_false");
        res.getCustomEsFilterFields().addAll(goodsSameRule.getEsFilterFields());
        MalSearchService malSearchService = MalBusinessFactory.serviceOf(MalSearchService.class);
        MalSearchResult search = malSearchService.search(res, null);

        return search.getResultData();
    }

    /**
     * 跳转同款商品
     */
    private void sameKindGoodsView() {
        // With no same-kind goods the same-kind panel is hidden and nothing opens. Otherwise the
        // empty-state container is hidden and the same-goods detail form opens in the tab
        // container with the serialized list, address, org, this goods' price, id, platform and
        // origin.
        MalGoods malGoods = getMalGoods();
        List<MalSameKindGoods> malSameKindGoods = malGoods.getMalSameKindGoods();
        if (malSameKindGoods == null || malSameKindGoods.size() == 0) {
            this.getView().setVisible(false, new String[] {"flexpanelap152"});
            return;
        }
        this.getView().setVisible(false, new String[] {"emptycontainer"});

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mal_samegoodsdetail");
        Map<String, Object> searchParamMap = new HashMap<>();
        searchParamMap.put("malSameKindGoods", SerializationUtils.toJsonString(malSameKindGoods));
        searchParamMap.put("addressid", String.valueOf(this.getModel().getValue(ADMINDIVISIONFIELD)));
        searchParamMap.put("orgid", this.getOrgId());
        searchParamMap.put("goodsprice", malGoods.getTaxPrice());
        searchParamMap.put("maingoodsid", malGoods.getId());
        searchParamMap.put("mainsource", malGoods.getPlatform());
        searchParamMap.put("origin", this.getView().getFormShowParameter().getCustomParams().get(JUMP_ORIGIN));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("samekindgoods_container");
        showParameter.setCloseCallBack(new CloseCallBack(this, "tabsameKindclassgoods"));
        showParameter.setCustomParams(searchParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 跳转同类商品
     */
    private void sameClassGoodsView() {
        // Collects the sku ids of all self-operated similar goods: Long ids become goods ids,
        // anything else becomes a number string. Example: [101L, "X9"] yields goodsid in [101] OR
        // number in ["X9"]. The pick-goods variant opens when the origin equals the pick-goods
        // key. The close callback id equals TAB_SAMECLASS, so closedCallBack hands the returned pk
        // to the parent and closes this page.
        MalGoods malGoods = getMalGoods();
        List<MalSimilarGoods> malSimilarGoodsList = malGoods.getAllSelfSimilarGoodsList();
        Set<Long> goodsIds = new HashSet<>(1024);
        Set<String> goodsNumbers = new HashSet<>(1024);
        for (MalSimilarGoods mal : malSimilarGoodsList) {
            List<MalSaleAttr> malSaleAttrs = mal.getMalSaleAttrs();
            for (MalSaleAttr attr : malSaleAttrs) {
                for (Object id : attr.getSkuIds()) {
                    if (id instanceof Long) {
                        goodsIds.add(Long.parseLong(String.valueOf(id)));
                    } else {
                        goodsNumbers.add(String.valueOf(id));
                    }
                }
            }
        }
        List<EsFilterField> esFilterFields = new ArrayList<>(1024);
        EsFilterField esFilterField = new EsFilterField("goodsid", "in", goodsIds.toArray());
        esFilterField.or(new EsFilterField("number", "in", goodsNumbers.toArray()));
        esFilterFields.add(esFilterField);

        FormShowParameter showParameter = new FormShowParameter();
        // 选品来源时打开选品同类商品页面
        if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(this.getView().getFormShowParameter().getCustomParams().get("origin"))) {
            showParameter.setFormId("mal_sameclasspickgoods");
        } else {
            showParameter.setFormId("mal_sameclassgoods");
        }
        showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
        Map<String, Object> searchParamMap = new HashMap<>();
        searchParamMap.put("esfilter", SerializationUtils.toJsonString(esFilterFields));
        searchParamMap.put("attrs", SerializationUtils.toJsonString(malSimilarGoodsList));
        searchParamMap.put("firstgoodsid", malGoods.getProductId());
        searchParamMap.put("purchase_org", this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("sameclastab_container");
        showParameter.setCloseCallBack(new CloseCallBack(this, "tabsameclassgoods"));
        showParameter.setCustomParams(searchParamMap);
        this.getView().showForm(showParameter);
    }

    /**
     * 跳转推荐商品
     */
    private void jumpRecommendedGoods() {
        // Goods without similar items hide the recommendation panel and the same-class tab.
        // Otherwise one recommend rule built from this goods is converted to a search parameter
        // and the recommended form opens inside the recommendation panel. Its page id is cached so
        // hyperLinkClick, the compare_clear operation and closedCallBack can act on that child
        // view later.
        MalGoods malGoods = getMalGoods();
        if (!malGoods.isSimilar()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {FLEX_RECOMMEND});
            this.getView().setVisible(Boolean.FALSE, new String[] {TAB_SAMECLASS});
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setShowTitle(false);
        fsp.setFormId(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalRecommendedGoodsKey());
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.setCloseCallBack(new CloseCallBack(this, "recommended"));
        fsp.getOpenStyle().setTargetKey("flexpanelap_recommend");


        RecommendRule recommendRule = new RecommendRule();
        recommendRule.setMalGoods(malGoods);
        List<RecommendRule> recommendRuleList = new ArrayList<>();
        recommendRuleList.add(recommendRule);


        MalConverRuleService malConverRuleService = DomainServiceFactory.serviceOf(MalConverRuleService.class);


        SearchParam searchParam = malConverRuleService.converRuleToSearchParam(recommendRuleList);
        Map<String, Object> showParameterMap = new HashMap<>(1);
        showParameterMap.put("searchParam", SerializationUtils.toJsonString(searchParam));
        showParameterMap.put("source", "productDetail");
        fsp.setCustomParams(showParameterMap);
        this.getView().showForm(fsp);
        this.getView().getPageCache().put("recommended_pageid", fsp.getPageId());
        this.getView().updateView("recommended_flex");
    }

    /**
     * 跳转商品评论
     */
    private void commentView() {
        // Opens the full comment form inside the comment tab, passing this form's id as the source
        // page and the goods id from getGoodsId.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_goodsallcomment");
        fsp.setCustomParam("commentPageSource", MAL_NEWPRODUCTDETAIL);
        fsp.setCustomParam("goodsId", getGoodsId());
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("commenttab_container");
        this.getView().showForm(fsp);
    }

    /**
     * 根据过滤条件查询评论es数据
     */
    private MalCommentEsSearchResult doCommentSearch(List<EsFilterField> esFilterFields) {
        // Queries comment ES data with page 0, page size 1 and a createtime sort; callers use only
        // the result's total count.
        MalCommentEsSearchParam malCommentEsSearchParam = new MalCommentEsSearchParam();
        EsSearchParam esSearchParam = new EsSearchParam();
        esSearchParam.setPageNum(0);
        esSearchParam.setPageSize(1);
        esSearchParam.setEsFilterFields(esFilterFields);
        EsSortField esSortField = new EsSortField("createtime", false);
        esSearchParam.setEsSortFields(new EsSortField[] {esSortField});
        malCommentEsSearchParam.setEsSearchParam(esSearchParam);
        MalCommentEsSearchService malCommentEsSearchService = new MalCommentEsSearchService();
        return malCommentEsSearchService.search(malCommentEsSearchParam);
    }

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Registers click listeners on the cart button, the five thumbnails, the price history
        // button, the video buttons and the cart container; these are used without null checks, so
        // those keys must exist on the form. Supplier, compare, entry-grid and tab controls are
        // optional and registered only when found.
        super.registerListener(e);
        Button button = this.getView().getControl(DETAIL_ADD_CART_BTN);
        Button image1 = this.getView().getControl(DETAIL_IMAGEAP1);
        Button image2 = this.getView().getControl(DETAIL_IMAGEAP2);
        Button image3 = this.getView().getControl(DETAIL_IMAGEAP3);
        Button image4 = this.getView().getControl(DETAIL_IMAGEAP4);
        Button image5 = this.getView().getControl(DETAIL_IMAGEAP5);
        Button historyPriceButton = this.getView().getControl(QUERYHISTORYPRICE);
        button.addClickListener(this);
        image1.addClickListener(this);
        image2.addClickListener(this);
        image3.addClickListener(this);
        image4.addClickListener(this);
        image5.addClickListener(this);
        historyPriceButton.addClickListener(this);

        Button beforevideobtn = this.getView().getControl("beforevideobtn");
        Button aftervideobtn = this.getView().getControl("aftervideobtn");
        beforevideobtn.addClickListener(this);
        aftervideobtn.addClickListener(this);

        Container cartFlex = this.getView().getControl(MYCART_FLEX);
        cartFlex.addClickListener(this);

        Label supplierLabel = this.getControl(DETAIL_SUPPLIER);
        if (supplierLabel != null) {
            supplierLabel.addClickListener(this);
        }

        Label entercomparelabel = this.getControl("entercomparelabel");
        if (entercomparelabel != null) {
            entercomparelabel.addClickListener(this);
        }

        Label autocompare = this.getControl("autocompare");
        if (autocompare != null) {
            autocompare.addClickListener(this);
        }
        // 对比栏的移除链接（compare_delete）
        EntryGrid compareEntry = this.getControl("compare_entryentity");
        if (compareEntry != null) {
            compareEntry.addHyperClickListener(this);
        }

        Tab tab = this.getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        Tab pakagetab = this.getControl("tab_pakage");
        if (pakagetab != null) {
            pakagetab.addTabSelectListener(this);
        }
    }

    /**
     * Reacts to quantity, org and address changes. For the quantity, zero or negative input such
     * as 0 or -3 is reset to the old value, and the code below reads the quantity back from the
     * model, so it works with the restored value. Self-operated goods are rebuilt so price data
     * follows the new quantity; other sources reuse the cached goods. With ladder pricing, price_t
     * replaces price whenever the ladder price differs.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (StringUtils.equals(ADDQTY, e.getProperty().getName())) {
            ChangeData[] changedData = e.getChangeSet();
            BigDecimal oldVal = CommonUtil.getBigDecimalPro(changedData[0].getOldValue());
            BigDecimal newVal = CommonUtil.getBigDecimalPro(changedData[0].getNewValue());
            if (newVal.compareTo(BigDecimal.ZERO) == 0 || newVal.compareTo(BigDecimal.ZERO) < 0) {
                this.getModel().setValue(ADDQTY, oldVal);
            }

            MalGoods malGoods = getMalGoods();
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                this.getPageCache().remove(CACHE_GOODSINFO);
                malGoods = getMalGoods();
            }
            this.getView().getModel().setValue(LADPRICE, malGoods.getTaxPrice());
            String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
            // 系统参数"使用阶梯报价"且存在阶梯报价
            if (Boolean.parseBoolean(param) && getIsExistLadprice()) {
                getView().setVisible(Boolean.TRUE, new String[] {"viewladderpriceflex"});
                setLadderPriceRangeContent(malGoods, CommonUtil.getBigDecimalPro(this.getModel().getValue("addqty")));

                BigDecimal price = CommonUtil.getBigDecimalPro(this.getModel().getValue(DETAIL_PRICE));
                BigDecimal ladprice = CommonUtil.getBigDecimalPro(this.getModel().getValue(LADPRICE));
                //不等时
                if (price.compareTo(ladprice) != 0) {
                    getView().setVisible(true, new String[] {"flexpanelapladdprice"});
                    getView().setVisible(true, new String[] {"price_t"});
                    getView().setVisible(false, new String[] {"price"});
                } else {
                    getView().setVisible(false, new String[] {"flexpanelapladdprice"});
                    getView().setVisible(false, new String[] {"price_t"});
                    getView().setVisible(true, new String[] {"price"});

                }
            } else {
                getView().setVisible(false, new String[] {"viewladderpriceflex"});
                getView().setVisible(false, new String[] {"price_t"});
            }
        }

        if (StringUtils.equals("header_org", e.getProperty().getName())) {
            // The new org id is written into the show parameters, so child forms opened later read
            // it as purchase_org, before the whole page is rebuilt.
            this.getView().getFormShowParameter().setCustomParam("purchase_org", String.valueOf(this.getModel().getValue("header_org_id")));
            doRefresh();
        }
        if (StringUtils.equals(ADMINDIVISIONFIELD, e.getProperty().getName())) {
            String admindivisionId = String.valueOf(e.getChangeSet()[0].getNewValue());
            this.getModel().setValue("header_admindivision", admindivisionId);
            DynamicObject admindivisionDyn = MalAddressUtil.getAdmindivisionById(admindivisionId);
            // Only an address deeper than level 2 refreshes stock, tips and buttons; a level-2
            // address leaves them as they were. The cache is dropped first, so the rebuilt goods
            // uses the new address already in the model.
            if (admindivisionDyn != null && admindivisionDyn.getInt("level") > 2) {
                Label stock = this.getView().getControl(STOCK);
                Html promisetipsHtml = this.getView().getControl(PROMISETIPS);
                this.getPageCache().remove(CACHE_GOODSINFO);
                MalGoods malGoods = getMalGoods();
                malGoods.setShippingAddress(admindivisionId);
                stock.setText(malGoods.getStockDesc());
                String promiseTips = malGoods.getPromiseTips();
                if (promiseTips != null) {
                    promisetipsHtml.setConent("<div>" + malGoods.getTipsContent() + promiseTips + "</div>");
                } else {
                    // A single space replaces the tips when the rebuilt goods has none, clearing
                    // what the previous address showed.
                    promisetipsHtml.setConent(" ");
                }

                // 根据商品循环是否可以加入购物车，立即购买和添加选购按钮
                setBtnStatusByGoods(malGoods);
            }
        }
        if (StringUtils.equals("header_admindivision", e.getProperty().getName())) {
            // 重新加载页面数据
            doRefresh();
        }
    }

    /**
     * 组织和地址改变后 重新执行 填充 请求的事件
     */
    private void doRefresh() {
        // Shared rebuild after org, address, similar-sku or updateview changes. Dropping the
        // cached goods forces initView to build fresh data and queue the loaders again; similar
        // goods are re-rendered directly rather than through a callback, and the detail tab is
        // made active before the whole view is pushed.
        this.getPageCache().remove(CACHE_GOODSINFO);
        initView();

        // 重新获取Goods
        MalGoods malGoods = getMalGoods();
        if (malGoods != null) {
            // 更新相似商品控件布局（采购方已选择的单选时会用到）
            loadSimilarGoods(malGoods);
            Tab tab = this.getControl("tabap");
            tab.activeTab("tabdetail");
            this.getView().updateView();
        }
    }

    /**
     * 设置阶梯价格内容
     */
    private void setLadderPriceRangeContent(MalGoods malgoods, BigDecimal qty) {
        // Renders the ladder ranges for the given quantity through the ladder range service; the
        // unit and currency fields must hold objects, since their name and sign are read without
        // null checks.
        String unitName = ((DynamicObject) getModel().getValue(DETAIL_UNIT)).getString("name");
        String currencySign = ((DynamicObject) getModel().getValue(CURRENCY)).getString("sign");
        MalLadderPriceRangeService ladderPriceRangeService = new MalLadderPriceRangeServiceImpl();
        String content = ladderPriceRangeService.getLadderPriceContent(malgoods, qty, unitName, currencySign);
        Html ladderPriceDetail = this.getView().getControl(LADDERPRICE_DETAIL);
        ladderPriceDetail.setConent(content);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets initial visibility once data is bound. pageControlsSettings runs before
        // setBtnStatusByGoods because the latter may hide the direct-buy button and relabel a
        // purchase button; in the other order the origin-based settings would show the direct-buy
        // button again. The customer service panel stays only for the JD pro platform.
        super.afterBindData(e);
        this.getView().setVisible(Boolean.FALSE, new String[] {HISTORYTRENDCONTAINER});

        // 页面有数据后
        String param = ParamUtil.getSysCtrlParam("UUPIH+47DAK", "latestladderprice");
        // 系统参数"使用阶梯报价"
        if (Boolean.parseBoolean(param)) {
            if (getIsExistLadprice()) {
                getView().setVisible(Boolean.TRUE, new String[] {"viewladderpriceflex"});
                getView().setVisible(Boolean.FALSE, new String[] {"flexpanelapladdprice"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[] {"viewladderpriceflex", "flexpanelapladdprice"});
            }
        } else {
            getView().setVisible(Boolean.FALSE, new String[] {"viewladderpriceflex", "flexpanelapladdprice"});
        }

        MalGoods malGoods = getMalGoods();
        if (!malGoods.isSimilar()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {FLEX_RECOMMEND});
            this.getView().setVisible(Boolean.FALSE, new String[] {TAB_SAMECLASS});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {FLEX_RECOMMEND});
            this.getView().setVisible(Boolean.TRUE, new String[] {TAB_SAMECLASS});
        }
        // 页面控件定制
        pageControlsSettings(malGoods);

        // 根据商品循环是否可以加入购物车，立即购买和添加选购按钮
        setBtnStatusByGoods(malGoods);
        if (!EcPlatformEnum.ECPLATFORM_JDPRO.getVal().equals(malGoods.getPlatform())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"customerserviceflex"});
        }
    }

    /**
     * A non-empty reason from getButtonMsg becomes the text of a disabled button and hides direct
     * buy. The button is add_purchase instead of add_cart only for the pick-goods origin when the
     * parent is neither the add-compare form nor the compare detail form. An empty reason always
     * resets the add-to-cart button text and enables it.
     */
    private void setBtnStatusByGoods(MalGoods malGoods) {
        String msg = getButtonMsg(malGoods);

        String btnKey = ADD_CART_BTN;
        if (msg.length() > 0) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("text", new LocaleString(msg));
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(customParams.get("origin"))
                    && Stream.of(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalAddCompareGoodsKey(), "mal_compare_detail")
                    .noneMatch(parentFromId -> StringUtils.equals(parentFromId, getView().getFormShowParameter().getParentFormId()))) {
                btnKey = ADD_PURCHASE;
            }
            this.getView().updateControlMetadata(btnKey, map);
            this.getView().setEnable(Boolean.FALSE, new String[] {btnKey});
            this.getView().setVisible(Boolean.FALSE, new String[] {DIRECT_BUY_BTN});
        } else {
            msg = ResManager.loadKDString("加入购物车", "MalNewProductDetailPlugin_35", "scm-mal-formplugin");

            Map<String, Object> map = new HashMap<>(8);
            map.put("text", new LocaleString(msg));
            this.getView().updateControlMetadata(btnKey, map);
            this.getView().setEnable(Boolean.TRUE, new String[] {btnKey});
        }
    }

    /**
     * Checks in order: org saleable, mall status, region and dimension saleable, then stock; the
     * first failure's message is returned and an empty string means the goods can be bought. Stock
     * passes when the stock service accepts the page quantity, or for self-operated goods when
     * self inventory is unlimited. Example: an on-shelf goods not sold in the user's region gets
     * the region message whatever its stock.
     */
    private String getButtonMsg(MalGoods malGoods) {
        String msg = StringUtils.EMPTY;
        if (!malGoods.validateOrgSaleable(getOrgId())) {
            msg = ResManager.loadKDString("该组织不可售，逛逛其他", "MalNewProductDetailPlugin_34", "scm-mal-formplugin");
            return msg;
        }
        if (!malGoods.validateMallStatus()) {
            msg = ResManager.loadKDString("商品已下架，逛逛其他", "MalNewProductDetailPlugin_33", "scm-mal-formplugin");
            return msg;
        }
        MalAdminDivisionInfo userCurrentAdminDivision = getAdminDivisionInfo();
        if (malGoods.validateAllRegionSaleable(userCurrentAdminDivision)
                && malGoods.validateDimensionsSaleable(new MalGoodsSaleDimension(getOrgId(), userCurrentAdminDivision))) {
            MalStockService malStockService = MalBusinessFactory.serviceOf(MalStockService.class);
            if (malStockService.validGoodsStock(malGoods, CommonUtil.getBigDecimalPro(this.getModel().getValue("addqty")))
                    || EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform()) && MalOrderParamUtil.isSelfInventoryUnlimited()) {
                return msg;
            } else {
                msg = ResManager.loadKDString("商品已售罄，逛逛其他", "MalNewProductDetailPlugin_32", "scm-mal-formplugin");
                return msg;
            }
        } else {
            msg = ResManager.loadKDString("该区域不可售，逛逛其他", "MalNewProductDetailPlugin_46", "scm-mal-formplugin");
            return msg;
        }
    }




    /**
     * 不同页面控件显示控制
     */
    private void pageControlsSettings(MalGoods malGoods) {
        // First hides the purchase button, shop price and EC sync button, then applies the
        // search-version switch, then one branch per origin: supplier or purchaser view
        // (read-only), pick goods, purchase plan, EC search or product id "0" (shop price and sync
        // only), else normal shopping. Self-operated goods lose the promise and return texts and
        // show the shop price when it is non-zero; price_t is always hidden here.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getShowParameter().getCustomParams();
        this.getView().setVisible(Boolean.FALSE, new String[] {ADD_PURCHASE});
        this.getView().setVisible(Boolean.FALSE, new String[] {FLEX_SHOPPRICE});
        this.getView().setVisible(Boolean.FALSE, new String[] {BTN_EC_SYNC});
        boolean searchV1 = MalConfigUtil.isSearchV1();
        if (searchV1) {
            this.getView().setVisible(Boolean.TRUE, new String[] {TAB_SAMECLASS, TAB_COMMENT, FLEX_RECOMMEND});
            if (malGoods.isSamekind()) {
                this.getView().setVisible(Boolean.TRUE, new String[] {COMPAREINFO_FLEX});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {COMPAREINFO_FLEX});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {TAB_SAMECLASS, TAB_COMMENT, FLEX_RECOMMEND, COMPAREINFO_FLEX});
        }

        if (ORIGIN_SUP.equals(customParams.get(JUMP_ORIGIN)) || ORIGIN_PUR.equals(customParams.get(JUMP_ORIGIN))) {
            this.getView().setVisible(Boolean.FALSE, new String[] {SEARCHCONTAINER, ADD_OFTEN_BTN, ADD_CART_BTN, DIRECT_BUY_BTN, QUERYHISTORYPRICE, ADD_COMPARE_CONTAINER, VECTORAP21, RECOMMENDTAB,
                    HEADER_FLEX, QTY_FLEX, TAB_COMMENT, FLEX_RECOMMEND, COMPARE_FLOAT_FLEX, TAB_SAMECLASS, COMPAREINFO_FLEX});
            this.getView().setEnable(Boolean.FALSE, new String[] {DETAIL_SUPPLIER});
        } else if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(customParams.get(JUMP_ORIGIN))) {
            // 选品跳转至详情的场景
            this.getView().setVisible(Boolean.FALSE, new String[] {SEARCHCONTAINER, ADD_OFTEN_BTN, ADD_CART_BTN, DIRECT_BUY_BTN, ADDQTY, ADD_OFTEN_CONTAINER,
                    COMPAREINFO_FLEX, COMPARE_FLOAT_FLEX, RECOMMENDTAB, ADD_COMPARE_CONTAINER, "vector_org", FLEX_RECOMMEND});
            // 父页面不是添加对比商品或对比详情时显示加入选购
            if (Stream.of(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalAddCompareGoodsKey(), "mal_compare_detail")
                    .noneMatch(parentFromId -> StringUtils.equals(parentFromId, getView().getFormShowParameter().getParentFormId()))) {
                this.getView().setVisible(Boolean.TRUE, new String[] {ADD_PURCHASE});
            }
        } else if (MAL_PURCHASE.equals(customParams.get(JUMP_ORIGIN))) {
            this.getView().setVisible(Boolean.TRUE, new String[] {ADD_PURCHASE});
            this.getView().setVisible(Boolean.FALSE, new String[] {SEARCHCONTAINER, ADD_OFTEN_BTN, ADD_CART_BTN, DIRECT_BUY_BTN, ADDQTY, ADD_OFTEN_CONTAINER,
                    COMPARE_FLOAT_FLEX, ADD_COMPARE_CONTAINER, RECOMMENDTAB, "vector_org", ADDQTY_LABEL, "unit", TAB_SAMECLASS, COMPAREINFO_FLEX});
        } else if (MAL_ECSEARCH_V1.equals(customParams.get(JUMP_ORIGIN)) || StringUtils.equals(malGoods.getProductId(), "0")) {
            this.getView().setVisible(Boolean.FALSE, new String[] {ADD_CART_BTN, DIRECT_BUY_BTN, ADD_OFTEN_CONTAINER, HEADER_FLEX, SEARCHCONTAINER, TAB_COMMENT, TAB_SAMECLASS,
                    RECOMMENDTAB, FLEX_RECOMMEND, FLEX_SALES, QUERYHISTORYPRICE});
            this.getView().setVisible(Boolean.TRUE, new String[] {BTN_EC_SYNC, FLEX_SHOPPRICE});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {ADD_CART_BTN, DIRECT_BUY_BTN, ADD_OFTEN_CONTAINER, HEADER_FLEX, SEARCHCONTAINER, TAB_COMMENT, TAB_SAMECLASS,
                    RECOMMENDTAB, FLEX_RECOMMEND, FLEX_SALES, QUERYHISTORYPRICE});
            this.getView().setVisible(Boolean.FALSE, new String[] {BTN_EC_SYNC, FLEX_SHOPPRICE});
        }
        // 自营商品无承诺
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {PROMISETIPS});
            this.getView().setVisible(Boolean.FALSE, new String[] {NOREASONTORETURN_TEXT});
        }
        // 自营商店价不为0
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())
                && BigDecimal.ZERO.compareTo(malGoods.getShopPrice()) != 0) {
            this.getView().setVisible(Boolean.TRUE, new String[] {FLEX_SHOPPRICE});
        }
        this.getView().setVisible(Boolean.FALSE, new String[] {DETAIL_PRICE_T});
    }

    /**
     * 是否有阶梯报价
     */
    private boolean getIsExistLadprice() {
        // Reports usable ladder pricing: false when no goods id is cached, when the goods has no
        // ladder rows, or when any row has a zero ladder price. Example: rows at 10, 8 and 0 give
        // false; rows at 10 and 8 give true.
        if (null == getPageCache().get(CACHE_MALGOODS_ID)) {
            return false;
        }

        List<LadderPriceInfo> ladderPriceInfos = getMalGoods().getLadderPriceInfos();
        if (ladderPriceInfos == null || ladderPriceInfos.isEmpty()) {
            return false;
        }
        boolean isEmptyrRow = false;
        for (LadderPriceInfo ladderPriceInfo : ladderPriceInfos) {
            if (ladderPriceInfo.getLadprice().compareTo(BigDecimal.ZERO) == 0) {
                isEmptyrRow = true;
                break;
            }
        }
        return !isEmptyrRow;
    }

    /**
     * Reads the org from the header_org field, returning 0 when it is empty, so callers get a
     * value instead of null.
     */
    private Long getOrgId() {
        DynamicObject orgDyn = (DynamicObject) this.getModel().getValue("header_org");
        return orgDyn == null ? 0L : orgDyn.getLong("id");
    }

    /**
     * Returns the user's current admin division from the receipt service, not the address field on
     * the page, so carts, validation and price trend use the user's division even after the page
     * address was changed.
     */
    private MalAdminDivisionInfo getAdminDivisionInfo() {
        MalReceiptService malReceiptService = MalBusinessFactory.serviceOf(MalReceiptService.class);
        return malReceiptService.getUserCurrentAdminDivision();
    }

    /**
     * 填充自营商品库存
     */
    private void fillSelfStock(String stockDesc) {
        // Shows self-operated stock. An empty string is treated as no stock data and shows the
        // sufficient-stock text. Otherwise the text must parse as a number: zero or less shows
        // sufficient stock when inventory is unlimited, and otherwise the insufficient text with
        // the cart and purchase buttons disabled and the lead time hidden; a positive amount keeps
        // the quantity and hides the no-inventory widgets.
        boolean isSelfInventoryUnlimited = MalOrderParamUtil.isSelfInventoryUnlimited();

        this.getView().getModel().setValue(DETAIL_AVAILABLEQTY, stockDesc);
        this.getView().setVisible(Boolean.FALSE, new String[] {"stock"});

        if ("".equals(stockDesc)) {
            //未返回库存时
            this.getView().setVisible(Boolean.FALSE, new String[] {DETAIL_AVAILABLEQTY});
            this.getView().setVisible(Boolean.FALSE, new String[] {"noinventorycontainer", "noinventorytext"});
            Label selfStockLabel = this.getView().getControl("labelap111");
            selfStockLabel.setText(ResManager.loadKDString("库存充足", "MalNewProductDetailPlugin_29", "scm-mal-formplugin"));
        } else {
            BigDecimal stockQty = new BigDecimal(stockDesc);
            if (stockQty.compareTo(BigDecimal.ZERO) <= 0) {
                this.getView().setVisible(Boolean.FALSE, new String[] {DETAIL_AVAILABLEQTY});

                if (isSelfInventoryUnlimited) {
                    // 库存无限制时，没有库存仍显示库存充足
                    this.getView().setVisible(Boolean.FALSE, new String[] {"noinventorycontainer", "noinventorycontainer1", "noinventorytext"});
                    Label selfStockLabel = this.getView().getControl("labelap111");
                    selfStockLabel.setText(ResManager.loadKDString("库存充足", "MalNewProductDetailPlugin_29", "scm-mal-formplugin"));
                } else {
                    //库存有限制时，没有库存禁用加购
                    this.getView().setVisible(Boolean.FALSE, new String[] {"leadtime_flex1"});
                    this.getView().setEnable(Boolean.FALSE, new String[] {ADD_CART_BTN, ADD_PURCHASE});
                    Label selfStockLabel = this.getView().getControl("labelap111");
                    selfStockLabel.setText(ResManager.loadKDString("库存不足", "MalNewProductDetailPlugin_30", "scm-mal-formplugin"));
                }


            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"noinventorycontainer", "noinventorycontainer1", "noinventorytext"});
            }
        }
    }

    /**
     * 填充国标码及同款商品比价信息
     */
    private void fillBarcode(MalGoods malGoods) {
        // Hides the barcode panel when no barcode exists. Only under the mal_newsearch_v1 search
        // key and for same-kind goods does it set the QR code to the barcode and list same-kind
        // offers; with none it shows the no-goods panel and hides the compare entry points.
        String malNewSearchKey = DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalNewSearchKey();
        if (StringUtils.isEmpty(malGoods.getBarcode())) {
            this.getView().setVisible(false, new String[] {"barcoder_flex"});
        }
        if ("mal_newsearch_v1".equals(malNewSearchKey) && malGoods.isSamekind()) {
            QRCode barcodeap = this.getControl("barcodeap");
            barcodeap.setUrl(malGoods.getBarcode());
            if (null != malGoods.getMalSameKindGoods() && malGoods.getMalSameKindGoods().size() > 0) {
                List<String> goodsInfoFlexKeys = new ArrayList<>(1024);
                Container compareContentFlex = this.getView().getControl("compareinfo_content_flex");
                List<MalSameKindGoods> malSameKindGoods = malGoods.getMalSameKindGoods();
                List<Map<String, Object>> list = new ArrayList<>();
                int count = 0;
                for (MalSameKindGoods sameKindGoods : malSameKindGoods) {
                    // The count is checked before each addition, so counts 0 to 5 pass: eight
                    // same-kind goods render the first six.
                    if (count > 5) {
                        break;
                    }
                    FlexPanelAp goodsInfoFlex = createGoodsInfoFlex(list, sameKindGoods, malGoods);
                    goodsInfoFlexKeys.add(goodsInfoFlex.getKey());
                    count++;
                }
                // Panels with the same keys are deleted before adding, so a rebuild after
                // doRefresh replaces the list rather than appending to it.
                compareContentFlex.deleteControls(goodsInfoFlexKeys.toArray(new String[0]));
                compareContentFlex.addControls(list);
                getView().updateView("compareinfo_content_flex");
                this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanel_nogoods"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"entercomparelabel", "titlecompare_flex", "autocompare"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanel_nogoods"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {"flexpanel_nogoods"});
        }
    }

    /**
     * 创建每个商品信息panel
     */
    private FlexPanelAp createGoodsInfoFlex(List<Map<String, Object>> list, MalSameKindGoods sameKindGoods, MalGoods malGoods) {
        // One row per same-kind offer keyed by its goods id plus "all": supplier label at 60%
        // width, then the price panel at 35%. The control is added to the caller's list and the
        // metadata object is returned so the caller can collect its key.
        FlexPanelAp res = new FlexPanelAp();
        res.setId(sameKindGoods.getGoodsId().toString() + "all");
        res.setKey(sameKindGoods.getGoodsId().toString() + "all");
        res.setWidth(new LocaleString("100%"));
        res.setJustifyContent("flex-start");
        res.setAlignItems("flex-start");
        res.setName(new LocaleString(sameKindGoods.getGoodsId().toString() + "all"));

        Style style = new Style();
        Padding padding = new Padding();
        padding.setLeft("10px");
        padding.setBottom("10px");
        style.setPadding(padding);
        res.setStyle(style);

        LabelAp supplierLabel = createSupplierLabel(sameKindGoods);
        res.getItems().add(supplierLabel);

        FlexPanelAp priceFlexs = createPriceFlex(sameKindGoods, malGoods);
        res.getItems().add(priceFlexs);

        list.add(res.createControl());
        return res;
    }

    /**
     * 创建价格panel
     */
    private FlexPanelAp createPriceFlex(MalSameKindGoods sameKindGoods, MalGoods malGoods) {
        // Holds the price label and the comparison tag side by side without wrapping.
        FlexPanelAp res = new FlexPanelAp();
        res.setId(sameKindGoods.getGoodsId().toString() + "priceflex");
        res.setKey(sameKindGoods.getGoodsId().toString() + "priceflex");
        res.setWidth(new LocaleString("35%"));
        res.setJustifyContent("flex-start");
        res.setAlignItems("flex-start");
        res.setName(new LocaleString(sameKindGoods.getGoodsId().toString() + "all"));
        LabelAp priceLabel = createPriceLabel(sameKindGoods);
        res.getItems().add(priceLabel);
        LabelAp signLabel = createSignLabel(sameKindGoods, malGoods);
        res.getItems().add(signLabel);
        res.setWrap(false);
        return res;
    }

    /**
     * 生成价格label
     */
    private LabelAp createPriceLabel(MalSameKindGoods sameKindGoods) {
        // Formats the price as currency sign, price and unit: a null or zero price shows "0", and
        // stripTrailingZeros turns 12.50 into "12.5" and 100.00 into "100". The currency field
        // must be set, since its sign is read without a null check.
        LabelAp res = new LabelAp();
        res.setKey(sameKindGoods.getGoodsId() + "price");
        res.setId(sameKindGoods.getGoodsId() + "price");
        res.setWidth(new LocaleString("80%"));
        res.setForeColor("#ff5f1f");
        DynamicObject currency = (DynamicObject) getModel().getValue(CURRENCY);
        BigDecimal price = sameKindGoods.getPrice();
        String priceText = "0";
        if (null != price && price.compareTo(BigDecimal.ZERO) != 0) {
            priceText = price.stripTrailingZeros().toPlainString();
        }
        String keyName = currency.getString("sign") + " " + priceText + "/" + sameKindGoods.getUnitName() + " ";
        res.setName(new LocaleString(keyName));
        res.setFontSize(14);
        return res;
    }

    /**
     * 生成平高低label
     */
    private LabelAp createSignLabel(MalSameKindGoods sameKindGoods, MalGoods malGoods) {
        // Compares this goods' tax price with the offer's price to tag the offer: equal shows the
        // even tag, ours lower shows the higher tag, ours higher shows the saving tag. Example:
        // ours 100 against an offer at 90 compares greater than zero, so the offer gets the green
        // saving tag.
        BigDecimal price = malGoods.getTaxPrice();
        BigDecimal sameKindPrice = sameKindGoods.getPrice();
        LabelAp res = new LabelAp();
        res.setKey(sameKindGoods.getGoodsId() + "sign");
        res.setId(sameKindGoods.getGoodsId() + "sign");
        res.setLabelStyle("1");
        Style style = new Style();
        Border border = new Border();
        Margin margin = new Margin();
        margin.setLeft("5px");
        style.setMargin(margin);

        // 边框颜色
        if (price.compareTo(sameKindPrice) == 0) {
            res.setForeColor("#ff5f1f");
            border.setBottom("1px_solid_#ff5f1f");
            border.setTop("1px_solid_#ff5f1f");
            border.setLeft("1px_solid_#ff5f1f");
            border.setRight("1px_solid_#ff5f1f");
            res.setName(new LocaleString(ResManager.loadKDString("平", "MalNewProductDetailPlugin_24", "scm-mal-formplugin")));
        }
        if (price.compareTo(sameKindPrice) < 0) {
            res.setForeColor("#fb2323");
            border.setBottom("1px_solid_#fb2323");
            border.setTop("1px_solid_#fb2323");
            border.setLeft("1px_solid_#fb2323");
            border.setRight("1px_solid_#fb2323");
            res.setName(new LocaleString(ResManager.loadKDString("高", "MalNewProductDetailPlugin_25", "scm-mal-formplugin")));
        }
        if (price.compareTo(sameKindPrice) > 0) {
            res.setForeColor("#1ba854");
            border.setBottom("1px_solid_#1ba854");
            border.setTop("1px_solid_#1ba854");
            border.setLeft("1px_solid_#1ba854");
            border.setRight("1px_solid_#1ba854");
            res.setName(new LocaleString(ResManager.loadKDString("省", "MalNewProductDetailPlugin_26", "scm-mal-formplugin")));
        }
        style.setBorder(border);
        res.setStyle(style);
        return res;
    }

    /**
     * 创建供应商lable
     */
    private LabelAp createSupplierLabel(MalSameKindGoods sameKindGoods) {
        // Supplier name of the offer at 60% width and font size 14, sharing the row with the price
        // panel.
        LabelAp res = new LabelAp();
        res.setKey(sameKindGoods.getGoodsId() + "supplier");
        res.setId(sameKindGoods.getGoodsId() + "supplier");
        res.setName(new LocaleString(sameKindGoods.getSupplierName()));
        res.setFontSize(14);
        res.setWidth(new LocaleString("60%"));
        return res;
    }


    /**
     * 加载商品图片
     */
    private void setImages(MalGoods malGoods) {

        // The main image and the first thumbnail both show the thumbnail picture; extra pictures 1
        // to 4 go to thumbnails 2 to 5, and each blank one hides its slot.
        Image image = this.getView().getControl("imageap");
        Image image1 = this.getView().getControl(DETAIL_IMAGEAP1);
        Image image2 = this.getView().getControl(DETAIL_IMAGEAP2);
        Image image3 = this.getView().getControl(DETAIL_IMAGEAP3);
        Image image4 = this.getView().getControl(DETAIL_IMAGEAP4);
        Image image5 = this.getView().getControl(DETAIL_IMAGEAP5);
        image.setUrl(malGoods.getThumbnail());
        image1.setUrl(malGoods.getThumbnail());

        if (StringUtils.isNotBlank(malGoods.getPicture1())) {
            image2.setUrl(malGoods.getPicture1());
        } else {
            getView().setVisible(false, new String[] {DETAIL_IMAGEAP2});
        }
        if (StringUtils.isNotBlank(malGoods.getPicture2())) {
            image3.setUrl(malGoods.getPicture2());
        } else {
            getView().setVisible(false, new String[] {"imageap3"});
        }
        if (StringUtils.isNotBlank(malGoods.getPicture3())) {
            image4.setUrl(malGoods.getPicture3());
        } else {
            getView().setVisible(false, new String[] {"imageap4"});
        }
        if (StringUtils.isNotBlank(malGoods.getPicture4())) {
            image5.setUrl(malGoods.getPicture4());
        } else {
            getView().setVisible(false, new String[] {"imageap5"});
        }
    }


    /**
     * 点击图片替换大图
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches by source type and key, in order: thumbnails, cart container, supplier,
        // compare entry, auto compare, generated attribute labels, then video buttons. Most
        // branches return; the thumbnail branch does not, but its keys never match a generated
        // label or a video button.
        super.click(evt);
        Button button = null;
        Container container = null;
        String clickKey = StringUtils.EMPTY;
        if (evt.getSource() instanceof Button) {
            button = (Button) evt.getSource();
            clickKey = button.getKey();
        }
        if (evt.getSource() instanceof Container) {
            container = (Container) evt.getSource();
        }
        // The literal "imageap5" equals DETAIL_IMAGEAP5, so all five thumbnails enter this branch
        // and swap the main picture while hiding the video.
        if (null != button && (DETAIL_IMAGEAP1.equals(clickKey) || DETAIL_IMAGEAP2.equals(clickKey)
                || DETAIL_IMAGEAP3.equals(clickKey) || DETAIL_IMAGEAP4.equals(clickKey) || "imageap5".equals(clickKey))) {
            MalGoods malGoods = getMalGoods();
            Image image = this.getView().getControl(DETAIL_IMAGEAP);
            if (null != malGoods) {
                if (DETAIL_IMAGEAP1.equals(clickKey)) {
                    image.setUrl(malGoods.getThumbnail());
                }
                if (DETAIL_IMAGEAP2.equals(clickKey)) {
                    image.setUrl(malGoods.getPicture1());
                }
                if (DETAIL_IMAGEAP3.equals(clickKey)) {
                    image.setUrl(malGoods.getPicture2());
                }
                if (DETAIL_IMAGEAP4.equals(clickKey)) {
                    image.setUrl(malGoods.getPicture3());
                }
                if (DETAIL_IMAGEAP5.equals(clickKey)) {
                    image.setUrl(malGoods.getPicture4());
                }
                getView().setVisible(Boolean.FALSE, new String[] {"videoap"});
                getView().setVisible(Boolean.TRUE, new String[] {"imageap"});
            }
        }
        if (null != container && MYCART_FLEX.equals(container.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mal_newshopcart");
            showParameter.setAppId("mal");
            showParameter.setCustomParam("opentype", ShowType.NewWindow);
            showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            this.getView().showForm(showParameter);
            return;
        }
        // 打开供应商商品
        if (null != button && DETAIL_SUPPLIER.equals(button.getKey())) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalNewSearchKey());
            showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
            Map<String, Object> searchParamMap = new HashMap<>();
            searchParamMap.put("searchText", getMalGoods().getSupplierName());
            // 供应商搜索
            searchParamMap.put("searchfield", "suppliername|like");
            searchParamMap.put("opentype", ShowType.NewWindow);
            showParameter.setCustomParams(searchParamMap);
            this.getView().showForm(showParameter);
            return;
        }

        // 进入对比列表
        if (null != button && "entercomparelabel".equals(button.getKey())) {
            // 打开选品列表
            MalGoods malGoods = getMalGoods();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FormShowParameter showParameter = new FormShowParameter();
            // Pick-goods origin opens the pick-goods list; every other origin opens the configured
            // new search form.
            if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(this.getView().getFormShowParameter().getCustomParams().get("origin"))) {
                showParameter.setFormId("mal_pickgoods_v1");
            } else {
                showParameter.setFormId(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalNewSearchKey());
            }
            GoodsSameRule goodsSameRule = (GoodsSameRule) DispatchServiceHelper.invokeBizService("scm", "pmm", "IPmmGoodsSameRuleService",
                    "getSameGoodsRuleEsFilterByGoodsId", new Object[] {Long.parseLong(String.valueOf(malGoods.getProductId())), malGoods.getProductSource()});
            // The same-goods rule supplies the ES filter and sort for the list; with no rule
            // nothing opens, but the click is still consumed.
            if (null != goodsSameRule) {
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                Map<String, Object> searchParamMap = new HashMap<>();
                searchParamMap.put("esfilter", SerializationUtils.toJsonString(goodsSameRule.getEsFilterFields()));
                searchParamMap.put("orderby", goodsSameRule.getSort());
                searchParamMap.put("firstgoodsid", malGoods.getProductId());
                searchParamMap.put("source", MAL_NEWPRODUCTDETAIL);
                searchParamMap.put("purchase_org", customParams.get("purchase_org"));
                searchParamMap.put("origin", customParams.get(JUMP_ORIGIN));
                searchParamMap.put("opentype", ShowType.NewWindow);
                showParameter.setCustomParams(searchParamMap);
                this.getView().showForm(showParameter);
            }
            return;
        }

        // 开始自动选品
        if (null != button && "autocompare".equals(button.getKey())) {
            MalGoods malGoods = getMalGoods();
            List<MalSameKindGoods> malSameKindGoods = malGoods.getMalSameKindGoods();
            Set<Long> goodsIds = new HashSet<>(1024);
            // The set starts with this goods and adds same-kind ids until it holds ten. Example:
            // this goods plus fifteen same-kind offers stops at ten ids; repeated ids are counted
            // once. The user's compare records are deleted before these are added.
            goodsIds.add(Long.parseLong(malGoods.getProductId()));
            for (MalSameKindGoods sameGoods : malSameKindGoods) {
                goodsIds.add(sameGoods.getGoodsId());
                if (goodsIds.size() == 10) {
                    break;
                }
            }
            DomainServiceFactory.serviceOf(IMalCompareService.class).deleteCompareRecords(null, RequestContext.get().getCurrUserId());
            DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecords(goodsIds, RequestContext.get().getCurrUserId(), 0);

            this.getModel().setValue(COMPARE_NUM, goodsIds.size());
            this.getView().invokeOperation("start_compare");
            return;
        }


        // 相似属性按钮
        String attrValueLabelKeys = this.getPageCache().get(ATTR_VALUE_LABEL_KEYS);
        if (StringUtils.isNotEmpty(attrValueLabelKeys)) {
            StringBuilder logStr = new StringBuilder();
            MalGoods malGoods = getMalGoods();
            List<MalSimilarGoods> malSimilarGoodsList = malGoods.getMalSimilarGoodsList();

            String clickAttrValueLabelKey = StringUtils.EMPTY;
            // 查到点击的Key
            for (String attrValueLabelKey : attrValueLabelKeys.split(COMMA)) {
                if (null != button && StringUtils.equals(attrValueLabelKey, button.getKey())) {
                    clickAttrValueLabelKey = attrValueLabelKey;
                }
            }
            if (StringUtils.isNotBlank(clickAttrValueLabelKey)) {
                String[] attrValueLabelKeySplit = clickAttrValueLabelKey.split(SPLIT);
                int dim = Integer.parseInt(attrValueLabelKeySplit[attrValueLabelKeySplit.length - 2]);
                String saleAttrName = keyReverse(attrValueLabelKeySplit[attrValueLabelKeySplit.length - 1]);

                for (MalSimilarGoods malSimilarGoods : malSimilarGoodsList) {
                    if (dim == malSimilarGoods.getDim()) {
                        for (MalSaleAttr malSaleAttr : malSimilarGoods.getMalSaleAttrs()) {
                            if (StringUtils.equals(malSaleAttr.getSaleValue(), saleAttrName) && malSaleAttr.isSelected()) {
                                return;
                            }
                        }
                    }
                }
                logStr.append("kd.scm.mal.formplugin.MalNewProductDetailPlugin#getSimilarSku.dim:").append(dim).append(",saleAttrName:").append(saleAttrName).append(System.lineSeparator());
                String similarSku = malGoods.getSimilarSku(dim, saleAttrName);
                if (StringUtils.isNotBlank(similarSku)) {
                    toSimilarPage(similarSku);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("不存在对应相似商品。", "MalNewProductDetailPlugin_15", "scm-mal-formplugin"));
                }
            }
            log.info(logStr.toString());
        }
        // Replays the video from the URL cached by setVideo; without a cached URL the buttons do
        // nothing.
        if (null != button && ("beforevideobtn".equals(button.getKey()) || "aftervideobtn".equals(button.getKey()))) {
            // 播放缓存中的视频
            String videosrc = getPageCache().get("videosrc");
            if (!StringUtils.isEmpty(videosrc)) {
                Object autoplay = this.getModel().getValue("autoplay");
                Video videoCtl = this.getView().getControl("videoap");
                videoCtl.setSrc(videosrc);
                this.getView().setVisible(Boolean.FALSE, new String[] {"imageap"});
                this.getView().setVisible(Boolean.TRUE, new String[] {"videoap"});
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("autoPlay", Boolean.parseBoolean(String.valueOf(autoplay)));
                dataMap.put("k", "videoap");
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.addAction("u", dataMap);
            }
        }
    }

    /**
     * Switches the page to a similar sku. Dropping the label keys and the goods id makes the next
     * render and lookup start afresh. Self-operated skus are goods ids and go straight into the id
     * cache; other sources store the sku as product number, so getGoodsId resolves the id by
     * lookup.
     */
    private void toSimilarPage(String similarSku) {
        // 清空属性缓存，页面会重新生成Label对象，而不是使用缓存的值
        this.getPageCache().remove(ATTR_VALUE_LABEL_KEYS);
        // 替换缓存中的GoodsId
        this.getPageCache().remove(CACHE_MALGOODS_ID);
        String source = this.getView().getPageCache().get(CACHE_SOURCE);
        if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(source)) {
            this.getPageCache().put(CACHE_MALGOODS_ID, similarSku);
        } else {
            this.getPageCache().put(CACHE_PRODUCTNUMBER, similarSku);
        }

        doRefresh();
    }

    /**
     * Negative counts from the compare service are stored as zero.
     */
    private void updateCompareNum(int compareNum) {
        this.getModel().setValue(COMPARE_NUM, Math.max(compareNum, 0));
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The remove link in the compare grid asks the recommended child view to refresh its
        // compare check marks, then sends that view's pending actions to the client; it needs the
        // child page id cached by jumpRecommendedGoods and a current session.
        if (COMPARE_DELETE.equals(event.getFieldName())) {
            String recommendedPageid = this.getPageCache().get("recommended_pageid");
            SessionManager sm = SessionManager.getCurrent();
            if (Objects.nonNull(recommendedPageid) && Objects.nonNull(sm)) {
                IFormView formView = sm.getView(recommendedPageid);
                formView.invokeOperation("update_compare_checkstatus");
                this.getView().sendFormAction(formView);
            }
        }
    }

    /**
     * 确认框回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // A Yes on the stock confirmations calls addCart or addPurchase directly, skipping the
        // stock check. A Yes on the monitor notice stores the continue flag and re-invokes direct
        // buy; checkPlaceOrder only tests whether the flag exists, so the stored "false" text
        // plays no part.
        if ("add_cart".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            addCart();
        }
        if ("add_purchase".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            addPurchase();
        }
        if ("notifymsg".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("continue", "false");
            this.getView().invokeOperation("directbuy");
        }
    }


    /**
     * 校验库存
     */
    private void checkStock(String operateKey, MalGoods malGoods) {
        // Runs the operation when stock is sufficient. Otherwise self-operated goods with limited
        // inventory only get a tip; other sources block direct buy with a tip and ask for
        // confirmation before adding to the cart or the purchase selection. Self-operated goods
        // with unlimited inventory fall through and run the operation anyway.
        MalStockService malStockService = MalBusinessFactory.serviceOf(MalStockService.class);
        if (!malStockService.validGoodsStock(malGoods, CommonUtil.getBigDecimalPro(this.getModel().getValue("addqty")))) {
            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())
                    && !MalOrderParamUtil.isSelfInventoryUnlimited()) {
                if (operateKey.equals("addcart")) {
                    this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入购物车。", "MalNewProductDetailPlugin_27", "scm-mal-formplugin"));
                } else if (operateKey.equals(ADD_PURCHASE)) {
                    this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法加入选购。", "MalNewProductDetailPlugin_28", "scm-mal-formplugin"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法直接购买。", "MalNewProductDetailPlugin_38", "scm-mal-formplugin"));
                }

                return;
            }

            if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getPlatform())) {
                if (operateKey.equals("directbuy")) {
                    this.getView().showTipNotification(ResManager.loadKDString("商品库存不足，无法直接购买。", "MalNewProductDetailPlugin_38", "scm-mal-formplugin"));
                    return;
                }
                ConfirmCallBackListener confirmCallBacks;
                String confirmTip;
                if (operateKey.equals("addcart")) {
                    confirmCallBacks = new ConfirmCallBackListener("add_cart", this);
                    confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入购物车吗？", "MalNewProductDetailPlugin_9", "scm-mal-formplugin");
                } else {
                    confirmCallBacks = new ConfirmCallBackListener("add_purchase", this);
                    confirmTip = ResManager.loadKDString("该商品库存不足，确定要加入选购吗？", "MalNewProductDetailPlugin_10", "scm-mal-formplugin");
                }
                this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
        }
        if (operateKey.equals("addcart")) {
            addCart();
        } else if (operateKey.equals(ADD_PURCHASE)) {
            addPurchase();
        } else {
            directBuy();
        }
    }

    /**
     * The minimum quantity check throws a business exception on failure, so the order form opens
     * only when the quantity passes.
     */
    private void directBuy() {
        MalGoods malGoods = getMalGoods();
        minOrderQtyCheck(false);
        openPlaceOrder(malGoods);
    }

    /**
     * 添加到选购方案
     */
    private void addPurchase() {
        // After a successful validation the goods id is returned to the parent form and this page
        // closes.
        if (checkGoodsValid()) {
            MalGoods malGoods = getMalGoods();
            this.getView().returnDataToParent(malGoods.getId());
            this.getView().close();
        }
    }

    /**
     * 加入购物车
     */
    private void addCart() {
        // The minimum quantity check runs before the try block, so its exception is not turned
        // into a notification and the cart is not touched. The cart entry uses the user's current
        // division, and the cart count is refreshed only on success; the org and address are reset
        // to the user's values either way.
        MalGoods malGoods = getMalGoods();
        minOrderQtyCheck(true);
        BigDecimal addQty = (BigDecimal) this.getModel().getValue("addqty");
        MalAdminDivisionInfo userCurrentAdminDivision = getAdminDivisionInfo();
        List<MalAddCartParam> malAddCartParams = new ArrayList<>(2);
        MalAddCartParam malAddCartParam = new MalAddCartParam();
        malAddCartParam.setPlatform(malGoods.getPlatform());
        malAddCartParam.setGoodsNumber("");
        malAddCartParam.setGoodsId(malGoods.getId());
        malAddCartParam.setQty(addQty);
        malAddCartParam.setDivisionInfo(userCurrentAdminDivision);
        malAddCartParams.add(malAddCartParam);
        try {
            MalShopCartService malShopCartService = MalBusinessFactory.serviceOf(MalShopCartService.class);
            malShopCartService.batchAddToCart(malAddCartParams);
            this.getView().showSuccessNotification(malGoods.getProductName() + "\t" + ResManager.loadKDString("添加购物车成功。", "MalNewProductDetailPlugin_3", "scm-mal-formplugin"));
            updateShopCartNum(getOrgId());
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
        }
        refreshOrgAndAddressInfo(userCurrentAdminDivision.getAdminDivisionId());
    }

    private void refreshOrgAndAddressInfo(Long addressId) {
        // Values set between beginInit and endInit do not trigger propertyChanged, so resetting
        // org and address here does not start doRefresh; the two controls are then redrawn
        // explicitly.
        getModel().beginInit();
        getModel().setValue("header_admindivision", addressId);
        getModel().setValue(ADMINDIVISIONFIELD, addressId);
        // 将页面组织更新为用户的组织
        getModel().setValue("header_org", RequestContext.get().getOrgId());
        getModel().endInit();

        this.getView().updateView("header_admindivision");
        this.getView().updateView("header_org");
    }

    private void updateShopCartNum(Long orgId) {
        // Shows the cart quantity for the given org without trailing zeros, such as 3.00 displayed
        // as "3"; nothing happens when the page has no cart number label.
        if (Objects.nonNull(this.getControl("cartno"))) {
            Label cartNo = this.getControl("cartno");
            MalSelfAddToCart malSelfAddToCart = new MalSelfAddToCart();
            BigDecimal currNo = malSelfAddToCart.getShopCartNum(orgId);
            if (cartNo != null) {
                cartNo.setText(currNo.stripTrailingZeros().toPlainString());
            }
        }
    }

    /**
     * 最小起订量校验
     */
    private void minOrderQtyCheck(boolean addCart) {
        // Reads the check switch from the detail entity's default value and the minimum quantity
        // from the entity. Example: quantity 3 with minimum 5 throws, with the cart message when
        // addCart is true and the order message otherwise; quantity 5 passes.
        DynamicObject malProductDetailObj = this.getModel().getDataEntity();
        MalProductDetail malProductDetail = new MalProductDetail(malProductDetailObj);
        Boolean checkMinOrderQty = (Boolean) malProductDetail.getDefValue(CHECKMINORDERQTY);
        BigDecimal addQty = (BigDecimal) this.getModel().getValue("addqty");
        if (checkMinOrderQty) {
            BigDecimal minOrderQty = malProductDetailObj.getBigDecimal(MINORDERQTY);
            if (addQty.subtract(minOrderQty).compareTo(BigDecimal.ZERO) < 0) {
                if (addCart) {
                    throw new KDBizException(ResManager.loadKDString("未达到最小订货量要求，添加购物车失败。", "MalNewProductDetailPlugin_7", "scm-mal-formplugin"));
                }
                throw new KDBizException(ResManager.loadKDString("下单数量小于最小订货量，购买失败。", "MalNewProductDetailPlugin_39", "scm-mal-formplugin"));
            }
        }
    }

    /**
     * 打开下单页面下单
     */
    private void openPlaceOrder(MalGoods malGoods) {
        // Orders the quantity on the page (addqty).
        MalGoodsInfo goodsInfo = malGoods.getGoodsInfo();
        // The goods id and number come from the goods info, while the order's department org is
        // the request org, not the page's header org. The order request form replaces the
        // place-order form when order requests are enabled.
        MalToPlaceOrderParam malToPlaceOrderParam = new MalToPlaceOrderParam();
        MalToPlaceOrderItem malToPlaceOrderItem = new MalToPlaceOrderItem();
        List<MalToPlaceOrderItem> malToPlaceOrderItems = new ArrayList<>(1);
        malToPlaceOrderItem.setGoodsId(Long.valueOf(goodsInfo.getProductId()));
        malToPlaceOrderItem.setGoodsNumber(goodsInfo.getProductNumber());
        malToPlaceOrderItem.setPlatform(goodsInfo.getProductSource());
        malToPlaceOrderItem.setQty(CommonUtil.getBigDecimalPro(this.getModel().getValue(ADDQTY)));
        malToPlaceOrderItems.add(malToPlaceOrderItem);

        malToPlaceOrderParam.setDptOrgId(RequestContext.get().getOrgId());
        malToPlaceOrderParam.setMalToPlaceOrderItemList(malToPlaceOrderItems);
        FormShowParameter parameter = new FormShowParameter();
        if (MalSysParamUtil.enableOrderRequest()) {
            parameter.setFormId("mal_orderrequest");
        } else {
            parameter.setFormId("mal_placeorder");
        }
        parameter.setCustomParam("MAL_TO_PLACEORDER_PARAM", JSON.toJSONString(malToPlaceOrderParam));
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        parameter.setShowTitle(false);
        this.getView().showForm(parameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // getMalGoods runs once before the switch for every operation, so a goods that cannot be
        // built stops all operations here.
        super.afterDoOperation(args);
        MalGoods malGoods = getMalGoods();
        switch (args.getOperateKey()) {
            case "updateview":
                doRefresh();
                break;
            case "compare_clear":
                String recommendedPageid = this.getPageCache().get("recommended_pageid");
                SessionManager sm = SessionManager.getCurrent();
                if (Objects.nonNull(recommendedPageid) && Objects.nonNull(sm)) {
                    IFormView formView = sm.getView(recommendedPageid);
                    formView.invokeOperation("compare_clear");
                    this.getView().sendFormAction(formView);
                }
                break;
            case "add_compare":
                // Under the EC search origin a goods without an id is synced first to obtain one;
                // the new id is written into both the id cache and the cached info JSON, so later
                // getMalGoods calls and the compare record use it.
                if (MAL_ECSEARCH_V1.equals(this.getView().getFormShowParameter().getCustomParam(JUMP_ORIGIN)) &&
                        (malGoods.getId() == null || malGoods.getId() == 0L)) {
                    Map<String, Long> sku2IdMap = MalGoods.ecSync(Collections.singletonList(malGoods.getNumber()), malGoods.getPlatform());

                    if (!sku2IdMap.isEmpty()) {
                        Long goodsId = new ArrayList<>(sku2IdMap.values()).get(0);
                        this.getPageCache().put(CACHE_MALGOODS_ID, String.valueOf(goodsId));
                        malGoods.getGoodsInfo().setProductId(String.valueOf(goodsId));
                        this.getPageCache().put(CACHE_GOODSINFO, JSON.toJSONString(malGoods.getGoodsInfo()));
                    }
                }
                if (checkGoodsValid()) {
                    try {
                        // The compare list is refreshed after both success and a business
                        // exception, so it reflects whatever the service stored.
                        updateCompareNum(DomainServiceFactory.serviceOf(IMalCompareService.class).addCompareRecord(Long.valueOf(malGoods.getProductId()), RequestContext.get().getCurrUserId(), 0));
                        this.getView().invokeOperation("refresh_compare");
                    } catch (KDBizException exception) {
                        this.getView().showErrorNotification(exception.getMessage());
                        this.getView().invokeOperation("refresh_compare");
                    }
                }
                break;
            case "wechat":
                // Customer chat is offered only for self-operated sources; other sources get a
                // message and the method returns.
                if (!EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    this.getView().showMessage(ResManager.loadKDString("第三方商城暂不支持发起客服沟通。", "MalNewProductDetailPlugin_2", "scm-mal-formplugin"));
                    return;
                }
                MalProductDetailUtil.weChat(this.getView(), malGoods.getId().toString());
                break;
            case "addcart":
                checkStock(args.getOperateKey(), malGoods);
                break;

            case "directbuy":
                checkStock(args.getOperateKey(), malGoods);
                break;

            case "entercart":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("mal_newshopcart");
                showParameter.setAppId("mal");
                showParameter.setCustomParam("opentype", ShowType.NewWindow);
                showParameter.getOpenStyle().setShowType(ShowType.NewWindow);
                this.getView().showForm(showParameter);
                break;

            case ADD_2_OFTENBUY:
                // The page quantity for this goods is sent as a one-entry map, and the result
                // decides between the success and failure notifications.
                BigDecimal addQty = (BigDecimal) this.getModel().getValue("addqty");
                Map<Long, BigDecimal> goodsId2QtyMap = new HashMap<>(1);
                goodsId2QtyMap.put(malGoods.getId(), addQty);
                boolean success = MalAddToOftenBuyUtil.add(goodsId2QtyMap);
                if (success) {
                    this.getView().showSuccessNotification(malGoods.getProductName() + "\t" +
                            ResManager.loadKDString("商品添加我的常买成功。", "MalNewProductDetailPlugin_5", "scm-mal-formplugin"));
                } else {
                    this.getView().showErrorNotification(malGoods.getProductName() + "\t" +
                            ResManager.loadKDString("商品添加我的常买失败。", "MalNewProductDetailPlugin_6", "scm-mal-formplugin"));
                }
                break;

            case ADD_PURCHASE:
                checkStock(args.getOperateKey(), malGoods);
                break;
            case QUERYHISTORYPRICE:
                showPriceTrend();
                break;
            case ASYNC_EC_AYNC:
                MalGoods.asyncEcSync(Collections.singletonList(malGoods.getNumber()), malGoods.getPlatform());
                break;
            default:
                break;

        }

    }

    /**
     * Validates the goods for the selection and compare paths: a fresh goods is built with zero
     * quantity and the user's current division, checked by the place-order service with default
     * options, and all error texts are joined into one notification. The page org and address are
     * reset to the user's values whether or not validation passed.
     */
    private boolean checkGoodsValid() {
        boolean valid = true;
        // 校验商品是否可用
        MalGoods malGoods = getMalGoods();
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>();
        malMatGoodsInitParams.add(MalMatGoodsInitParam.buildGeneralParamWithSku(malGoods.getId(), StringUtils.EMPTY, malGoods.getPlatform(),
                BigDecimal.ZERO, String.valueOf(getAdminDivisionInfo().getAdminDivisionId()), getOrgId()));

        MalPlaceOrderValidateOption malPlaceOrderValidateOption = new MalPlaceOrderValidateOption();
        // 所选地址
        MalAdminDivisionInfo malAdminDivisionInfo = getAdminDivisionInfo();

        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, false, false);
        List<MalPlaceOrderValidateParam> malPlaceOrderValidateParams = new ArrayList<>(malGoodsMap.size());
        for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
            MalPlaceOrderValidateParam malPlaceOrderValidateParam = new MalPlaceOrderValidateParam();
            malPlaceOrderValidateParam.setGoodsId(entry.getKey());
            malPlaceOrderValidateParam.setMalGoods(entry.getValue());
            malPlaceOrderValidateParam.setOrgId(RequestContext.get().getOrgId());
            malPlaceOrderValidateParam.setMalAdminDivisionInfo(malAdminDivisionInfo);
            malPlaceOrderValidateParams.add(malPlaceOrderValidateParam);
        }
        MalPlaceOrderValidateResult malPlaceOrderValidateResult = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).validateGoods(malPlaceOrderValidateParams, malPlaceOrderValidateOption);
        if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
            valid = false;
            this.getView().showErrorNotification(String.join(";" + System.lineSeparator(), malPlaceOrderValidateResult.getErrorInfos()));
        }
        refreshOrgAndAddressInfo(getAdminDivisionInfo().getAdminDivisionId());
        return valid;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // The price trend form reports hasData "false" when no records exist within its window;
        // the trend container is hidden after every close.
        if (actionId.equals(SHOWHISTORYPRICE)) {
            if (closedCallBackEvent.getReturnData() != null) {
                Map<String, String> returnData = (Map) closedCallBackEvent.getReturnData();
                String hasData = returnData.get("hasData");
                if ("false".equals(hasData)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("仅支持查看半年内商品的购买记录和供应商调价信息，暂无相关记录。",
                                    "MalNewProductDetailPlugin_8", "scm-mal-formplugin"));
                }
            }
            this.getView().setVisible(Boolean.FALSE, new String[] {HISTORYTRENDCONTAINER});
            this.getView().updateView(HISTORYTRENDCONTAINER);
        }
        // TAB_SAMECLASS equals the close callback id set in sameClassGoodsView, so a goods chosen
        // there is passed to this page's parent and this page closes.
        if (actionId.equals(TAB_SAMECLASS)) {

            if (closedCallBackEvent.getReturnData() != null) {
                Long pk = Long.parseLong(String.valueOf(closedCallBackEvent.getReturnData()));
                this.getView().returnDataToParent(pk);
                this.getView().close();
            }

        }
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // In pick-goods mode a choice from the same-goods form or a nested detail page is handed
        // straight to the parent.
        if (DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalPickGoodsKey().equals(customParams.get("origin")) && (actionId.equals("samegoods") || actionId.equals(MAL_NEWPRODUCTDETAIL))) {
            if (closedCallBackEvent.getReturnData() != null) {
                this.getView().returnDataToParent(closedCallBackEvent.getReturnData());
                this.getView().close();
            }

        }
        // After a nested detail page closes, the recommended child and the compare list are
        // refreshed, since the user may have changed compare entries there.
        if (actionId.equals("mal_newproductdetail")) {
            String recommendedPageid = this.getPageCache().get("recommended_pageid");
            SessionManager sm = SessionManager.getCurrent();
            if (Objects.nonNull(recommendedPageid) && Objects.nonNull(sm)) {
                IFormView formView = sm.getView(recommendedPageid);
                formView.invokeOperation("update_compare_checkstatus");
                this.getView().sendFormAction(formView);
            }

            this.getView().invokeOperation("refresh_compare");

            // 返回搜索页面
            if ("mal_addcomparegoods".equals(DomainServiceFactory.serviceOf(MalVersionSwitchService.class).getMalAddCompareGoodsKey())) {
                this.getView().setVisible(Boolean.TRUE, new String[] {"scmsearch"});
            }
        }

    }

    /**
     * 显示历史价格趋势
     */
    private void showPriceTrend() {
        // Splits the price-monitor tab setting on commas and drops empty parts: "a,,b" yields [a,
        // b]. The modal's close callback id is SHOWHISTORYPRICE, which closedCallBack handles.
        Object pricemonitortab = this.getModel().getValue("pricemonitortab");
        List<String> invisibletabs = new ArrayList<>(16);
        if (null != pricemonitortab) {
            String[] tabs = String.valueOf(pricemonitortab).split(",");

            for (String tab : tabs) {
                if (!StringUtils.isEmpty(tab)) {
                    invisibletabs.add(tab);
                }
            }
        }


        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("mal_pricemonitordetail");
        MalGoods malGoods = getMalGoods();
        fsp.setCustomParam("goodsId", malGoods.getProductId());
        fsp.setCustomParam("source", malGoods.getPlatform());
        fsp.setCustomParam("org", getOrgId());
        fsp.setCustomParam("addressId", getAdminDivisionInfo().getAdminDivisionId());
        fsp.setCustomParam("invisibletabs", SerializationUtils.toJsonString(invisibletabs));
        fsp.setCustomParam("sourceForm", MAL_NEWPRODUCTDETAIL);
        fsp.setCustomParam("purchase_org", this.getView().getFormShowParameter().getCustomParams().get("purchase_org"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, SHOWHISTORYPRICE));
        this.getView().showForm(fsp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Pre-checks several operations. Ladder price viewing opens the ladder price form only for
        // self-operated goods. Price history is cancelled when the monitor service finds no data,
        // so showPriceTrend in afterDoOperation runs only after it passes. Direct buy may be
        // cancelled by checkPlaceOrder before checkStock ever runs.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (StringUtils.equals(operate.getOperateKey(), "viewladderprice")) {
            String goodsId = this.getPageCache().get(CACHE_PRODUCTID);
            String goodsSource = this.getPageCache().get(CACHE_SOURCE);

            if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(goodsSource)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("pbd_ladderprice");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> detailParamMap = new HashMap<>();
                detailParamMap.put("status", "1");
                detailParamMap.put("goodsId", goodsId);
                detailParamMap.put("orgId", getOrgId());
                showParameter.setCustomParams(detailParamMap);
                this.getView().showForm(showParameter);
            }
        }
        if (StringUtils.equals(operate.getOperateKey(), QUERYHISTORYPRICE)) {
            Object pricemonitortab = this.getModel().getValue("pricemonitortab");
            List<String> invisibletabs = new ArrayList<>(16);
            if (null != pricemonitortab) {
                String[] tabs = String.valueOf(pricemonitortab).split(",");

                for (String tab : tabs) {
                    if (!StringUtils.isEmpty(tab)) {
                        invisibletabs.add(tab);
                    }
                }
            }
            MalPriceMonitorService service = new MalPriceMonitorService();
            if (!service.checkIsShowPriceMonitorForm(getNoDeatialMalGoods(), invisibletabs)) {
                this.getView().showTipNotification(ResManager.loadKDString("价格监控相关数据为空。", "MalNewProductDetailPlugin_31", "scm-mal-formplugin"));
                args.setCancel(true);
            }
        }
        if (StringUtils.equals(operate.getOperateKey(), "directbuy")) {
            checkPlaceOrder(args);
        }
        if (StringUtils.equals(operate.getOperateKey(), "customerservice")) {
            customerServiceOp();
        }

    }

    private void customerServiceOp() {
        // Logs in to the platform's customer service with this goods' sku through the STANDARD
        // service implementation; success opens the returned URL and failure shows the result
        // message.
        MalGoods malGoods = getMalGoods();
        List<String> skuIds = new ArrayList<>(1);
        skuIds.add(malGoods.getSku());
        MalEcCustomerServiceLoginParam malEcCustomerServiceLoginParam = new MalEcCustomerServiceLoginParam();
        malEcCustomerServiceLoginParam.setPlatform(malGoods.getPlatform());
        malEcCustomerServiceLoginParam.setSkuIds(skuIds);
        MalEcCustomerServiceService malEcCustomerServiceService = MalBusinessFactory.serviceOf(MalEcCustomerServiceService.class, "STANDARD");
        MalEcCustomerServiceLoginResult malEcCustomerServiceLoginResult = malEcCustomerServiceService.customerServiceLogin(malEcCustomerServiceLoginParam);
        if (malEcCustomerServiceLoginResult.isSuccess()) {
            this.getView().openUrl(malEcCustomerServiceLoginResult.getUrl());
        } else {
            this.getView().showTipNotification(malEcCustomerServiceLoginResult.getResultMessage());
        }
    }

    /**
     * 对结算校验, 有需要用户确认也直接取消此次操作
     */
    private void checkPlaceOrder(BeforeDoOperationEventArgs event) {
        // 用户确认继续下单时跳过校验
        if (null != getPageCache().get("continue")) {
            // Set by confirmCallBack after the user agreed to the monitor notice; it is removed
            // here, so it skips exactly one round of checks.
            getPageCache().remove("continue");
            return;
        }
        // Rebuilds the goods for the page quantity, user division and org, then runs three checks
        // in order: EC sku limit, goods validation, monitor rules. The first failure cancels the
        // operation. A monitor notice also cancels and asks for confirmation; the Yes path
        // re-invokes direct buy with the continue flag set.
        String addressId = String.valueOf(getAdminDivisionInfo().getAdminDivisionId());
        MalGoods malGoods = getMalGoods();
        MalGoodsInfo goodsInfo = malGoods.getGoodsInfo();
        Map<String, List<String>> sourceCartsGoodsIdMap = new HashMap<>(8);
        // The map holds one source with one id, so the sku limit check fails only when that
        // source's limit is 0.
        List<String> sourceCartGoodsIdList = sourceCartsGoodsIdMap.computeIfAbsent(goodsInfo.getProductSource(), s -> new ArrayList<>());
        sourceCartGoodsIdList.add(goodsInfo.getProductId());
        Map<Long, BigDecimal> goodsIdToQtyMap = new HashMap<>();
        List<MalMatGoodsInitParam> malMatGoodsInitParams = new ArrayList<>(16);
        BigDecimal qty = CommonUtil.getBigDecimalPro(this.getModel().getValue(ADDQTY));
        MalMatGoodsInitParam param = MalMatGoodsInitParam.buildGeneralParam(Long.valueOf(goodsInfo.getProductId()), goodsInfo.getProductSource(), qty, addressId, getOrgId());
        param.setCompareId(0L);
        malMatGoodsInitParams.add(param);
        goodsIdToQtyMap.put(Long.valueOf(goodsInfo.getProductId()), qty);
        // Rebuilds the goods from its stored id and source, for the quantity on the page, independent of the
        // page-cache copy, so validation sees current data.
        Map<Long, MalGoods> malGoodsMap = MalGoods.batchInstance(malMatGoodsInitParams, true, false);
        // 校验电商商品数限制
        if (!validateEcSkuLimitNum(sourceCartsGoodsIdMap)) {
            event.setCancel(true);
            return;
        }
        // 校验下单商品
        if (!validateGoods(malGoodsMap, goodsIdToQtyMap)) {
            event.setCancel(true);
            return;
        }
        // 校验商品监控
        if (!validateMalGoodsMonitorRule(malGoodsMap)) {
            event.setCancel(true);
        }
    }

    /**
     * 校验商品,并提示信息
     */
    private boolean validateGoods(Map<Long, MalGoods> malGoodsMap, Map<Long, BigDecimal> goodsIdToQtyMap) {
        // 获取默认地址
        MalAdminDivisionInfo userCurrentAdminDivision = getAdminDivisionInfo();

        // 根据地址更新页面
        refreshOrgAndAddressInfo(userCurrentAdminDivision.getAdminDivisionId());
        // 校验存在风险就直接返回,无需用户确认
        MalPlaceOrderValidateOption malPlaceOrderValidateOption = new MalPlaceOrderValidateOption();
        // The page org and address are first reset to the user's values. Validation then ignores
        // the minimum quantity, which minOrderQtyCheck handles, checks stock against the quantity
        // per goods id and allows at most ten suppliers; any error shows a general message with
        // the joined details and returns false.
        malPlaceOrderValidateOption.setValidateMinOrderQty(false);
        malPlaceOrderValidateOption.setValidateStock(true);
        malPlaceOrderValidateOption.setMaxSupplierCount(10);

        List<MalPlaceOrderValidateParam> malPlaceOrderValidateParams = new ArrayList<>(malGoodsMap.size());
        for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
            MalPlaceOrderValidateParam malPlaceOrderValidateParam = new MalPlaceOrderValidateParam();
            malPlaceOrderValidateParam.setGoodsId(entry.getKey());
            malPlaceOrderValidateParam.setMalGoods(entry.getValue());
            malPlaceOrderValidateParam.setOrgId(RequestContext.get().getOrgId());
            malPlaceOrderValidateParam.setQty(goodsIdToQtyMap.get(entry.getKey()));
            malPlaceOrderValidateParam.setMalAdminDivisionInfo(userCurrentAdminDivision);
            malPlaceOrderValidateParams.add(malPlaceOrderValidateParam);
        }
        MalPlaceOrderValidateResult malPlaceOrderValidateResult = MalBusinessFactory.serviceOf(MalPlaceOrderService.class).validateGoods(malPlaceOrderValidateParams, malPlaceOrderValidateOption);
        if (!malPlaceOrderValidateResult.getErrorInfos().isEmpty()) {
            String msg = ResManager.loadKDString("您所选择的商品状态异常，无法结算。", "MalNewProductDetailPlugin_40", "scm-mal-formplugin");
            this.getView().showMessage(msg, String.join(";" + System.lineSeparator(), malPlaceOrderValidateResult.getErrorInfos()), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Collects product ids, plus product pool ids for self-operated goods, and reads their monitor
     * logs. A disable message blocks the order outright. A notify message shows a confirmation
     * whose Yes button is renamed to continue ordering and also returns false; confirmCallBack
     * picks up the Yes through the notifymsg id.
     */
    private boolean validateMalGoodsMonitorRule(Map<Long, MalGoods> malGoodsMap) {
        List<String> goodIds = new ArrayList<>(16);
        List<Long> goodsPoolIds = new ArrayList<>(16);
        for (Map.Entry<Long, MalGoods> entry : malGoodsMap.entrySet()) {
            MalGoods malGoods = entry.getValue();
            if (null != malGoods) {
                goodIds.add(malGoods.getProductId());
                if (EcPlatformEnum.ECPLATFORM_SELF.getVal().equals(malGoods.getProductSource())) {
                    goodsPoolIds.add(Long.valueOf((malGoods.getGoodsInfo().getProdPoolId())));
                }
            }
        }

        if (goodIds.size() > 0) {
            MalGoodsMonitorLogService malGoodsMonitorLogService = new MalGoodsMonitorLogService();
            Collection<GoodsMonitorLog> goodsMonitorLogs = malGoodsMonitorLogService.getGoodsMonitorLogs(goodIds, goodsPoolIds);
            if (goodsMonitorLogs != null && goodsMonitorLogs.size() > 0) {
                // 禁采
                String disableDeatialMsg = malGoodsMonitorLogService.getDisableDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(disableDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，禁止下单，请重新选择。 详情可联系企业商城运营人员或查询商品监控日志", "MalNewProductDetailPlugin_41", "scm-mal-formplugin");
                    this.getView().showMessage(msg, disableDeatialMsg, MessageTypes.Default);
                    return false;
                }
                // 通知
                String notifyDeatialMsg = malGoodsMonitorLogService.getNotifyDetailMsg(goodsMonitorLogs);
                if (!StringUtils.isEmpty(notifyDeatialMsg)) {
                    String msg = ResManager.loadKDString("部分商品超出了企业规定的监控阈值，请谨慎操作。详情可联系企业商城运营人员或查询商品监控日志。", "MalNewProductDetailPlugin_42", "scm-mal-formplugin");
                    Map<Integer, String> btnNameMaps = new HashMap<>(16);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("继续下单", "MalNewProductDetailPlugin_43", "scm-mal-formplugin"));

                    this.getView().showConfirm(msg, notifyDeatialMsg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("notifymsg", this), btnNameMaps);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the number of goods per source with that source's configured limit; sources without
     * a limit pass. Example: limit 0 and one goods gives 0 < 1, so a line with the platform name,
     * limit and count is added. Any line shows the message and returns false; an empty limit map
     * passes.
     */
    private boolean validateEcSkuLimitNum(Map<String, List<String>> sourceCartsGoodsIdMap) {
        Map<String, Integer> ecSkuNumLimitMap = MalEcAdmit.getEcSkuLimitNum();
        if (!ecSkuNumLimitMap.isEmpty()) {
            StringBuilder tipMsg = new StringBuilder();
            for (Map.Entry<String, List<String>> entry : sourceCartsGoodsIdMap.entrySet()) {
                String source = entry.getKey();
                Integer limit = ecSkuNumLimitMap.get(source);
                if (limit != null && limit < entry.getValue().size()) {
                    // The placeholders are the platform name as {0}, the limit as {1} and the
                    // count as {2}, matching the argument order below.
                    tipMsg.append(MessageFormat.format(ResManager.loadKDString(
                                    "{0}结算商品数不能超过电商限制数。（结算商品数：{2}；电商限制数：{1}）",
                                    "MalNewProductDetailPlugin_44", "scm-mal-formplugin"),
                            EcPlatformEnum.fromVal(source).getName(),
                            ecSkuNumLimitMap.get(source),
                            entry.getValue().size())).append(System.lineSeparator());
                }
            }
            if (tipMsg.length() > 0) {
                tipMsg.append(ResManager.loadKDString("请重新选择结算商品或联系管理员处理。",
                        "MalNewProductDetailPlugin_45", "scm-mal-formplugin"));
                this.getView().showMessage(tipMsg.toString());
                return false;
            }
        }
        return true;
    }


}
