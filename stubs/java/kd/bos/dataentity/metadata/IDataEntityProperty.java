// Stand-in for the host platform: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    /** The side table (alias + '_' + group) the column lives in, or null for the owner's table. */
    String getTableGroup();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);
}
