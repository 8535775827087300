package kd.scm.mal.domain.model.productdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 商品详情页的数据
 */
public class MalProductDetail {
    private final DynamicObject detailEntity;

    public MalProductDetail(DynamicObject detailEntity) {
        this.detailEntity = detailEntity;
    }

    /**
     * 字段在元数据中的默认值（如 checkminorderqty 是否校验最小起订量）；没有此字段时为 null
     */
    public Object getDefValue(String prop) {
        IDataEntityProperty property = detailEntity.getDataEntityType().getProperty(prop);
        return property instanceof DynamicProperty ? ((DynamicProperty) property).getDefaultValue() : null;
    }
}
