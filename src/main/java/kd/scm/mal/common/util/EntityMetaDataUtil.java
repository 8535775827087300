/*
 * Wraps the cached runtime entity type of a form key in a design-time EntityMetadata object, so
 * callers can read design details.
 */
package kd.scm.mal.common.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

/**
 * 实体设计元数据工具
 */
public class EntityMetaDataUtil {
    private EntityMetaDataUtil() {
    }

    /**
     * 按实体（表单）标识取其设计元数据，如下拉字段设计的全部选项
     */
    public static EntityMetadata getEntityMetaData(String entityId) {
        return new EntityMetadata(EntityMetadataCache.getDataEntityType(entityId));
    }
}
