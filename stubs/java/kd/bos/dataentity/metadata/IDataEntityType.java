// Stand-in for the host platform: the type of a data entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty getPrimaryKey();

    /** The type this one is an entry of, or null. */
    IDataEntityType getParent();

    /** The key the type is known by on its form (an entry's key). */
    default String getExtendName() {
        return getName();
    }
}
