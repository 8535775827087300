// Stand-in for the host platform: an index of a table (the primary key's included) and its columns.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

public class IndexInfo {
    private final List<IndexFieldInfo> indexFieldInfo = new ArrayList<>();

    public List<IndexFieldInfo> getIndexFieldInfo() {
        return indexFieldInfo;
    }

    public static class IndexFieldInfo {
        private final String fieldName;

        public IndexFieldInfo(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }
}
