// Stand-in for the host platform: a field of an entity's design metadata.
package kd.bos.metadata.entity.commonfield;

public class Field {
    private final String key;

    public Field(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
