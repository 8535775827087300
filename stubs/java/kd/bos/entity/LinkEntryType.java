// Stand-in for the host platform: the row type of a link entry (source bill links, table "_lk").
package kd.bos.entity;

public class LinkEntryType extends EntryType {
    public LinkEntryType(String name) {
        super(name);
    }
}
