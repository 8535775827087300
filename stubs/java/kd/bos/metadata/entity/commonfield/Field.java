// Stand-in for the host platform: a field of an entity's design metadata.
package kd.bos.metadata.entity.commonfield;

public class Field extends kd.bos.metadata.entity.EntityItem<Object> {
}
