// Stand-in for the host platform: an entity of the design metadata (the bill head or an entry) and its fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, I> {
    private final String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public Entity(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
