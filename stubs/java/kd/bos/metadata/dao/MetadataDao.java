// Stand-in for the host platform: reads design metadata; an entity's metadata id is its number (its metadata file).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the metadata of a number; null when there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.exists(number) ? number : null;
    }

    /** The run-time metadata of the id: an entity's is its EntityMetadata. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        // The category is ignored: a Form category still gives an EntityMetadata here, unlike the
        // host's form metadata.
        return new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
