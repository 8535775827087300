/*
 * Wraps a product detail entity to read field default values from its metadata. It also builds the
 * form parameters that open the product detail page with the goods identity, source and opening
 * details as custom params.
 */
package kd.scm.mal.domain.model.productdetail;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * 商品详情页的数据
 */
public class MalProductDetail {
    /**
     * 商品详情页
     */
    public static final String DETAIL_PAGE = "mal_newproductdetail";

    /**
     * Only its metadata is read, in getDefValue.
     */
    private final DynamicObject detailEntity;

    public MalProductDetail(DynamicObject detailEntity) {
        this.detailEntity = detailEntity;
    }

    /**
     * 字段在元数据中的默认值（如 checkminorderqty 是否校验最小起订量）；没有此字段时为 null
     */
    public Object getDefValue(String prop) {
        IDataEntityProperty property = detailEntity.getDataEntityType().getProperty(prop);
        // Returns null both when the field is missing and when the property is not a
        // DynamicProperty.
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
    }

    /**
     * 打开商品详情页的参数：商品 id（电商商品未同步时可为空或 0）、sku、来源平台、标题、来源页面（origin）、打开方式、
     * 其它自定义参数（可为 null）与关闭回调（可为 null）
     */
    public static FormShowParameter getDetailPageFormShowParam(String productId, String sku, String source, String caption,
            String origin, ShowType showType, Map<String, Object> customParams, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(DETAIL_PAGE);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(showType);
        // Caller params go in first, so the fixed keys set below replace any caller value with the
        // same name.
        if (customParams != null) {
            parameter.getCustomParams().putAll(customParams);
        }
        parameter.setCustomParam("productsource", source);
        // A blank id or "0" sets no productSelfId at all, so the page must then find the goods
        // through productJdSku and productsource.
        if (StringUtils.isNotBlank(productId) && !"0".equals(productId)) {
            parameter.setCustomParam("productSelfId", productId);
        }
        parameter.setCustomParam("productJdSku", sku);
        parameter.setCustomParam("origin", origin);
        // Stores the ShowType value itself, not its name.
        parameter.setCustomParam("opentype", showType);
        // A null callback is passed through as it is.
        parameter.setCloseCallBack(closeCallBack);
        return parameter;
    }
}
