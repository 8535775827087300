// Stand-in for the host platform: a listener of clicks on list rows (no event the project handles).
package kd.bos.list.events;

public interface ListRowClickListener {
}
