// Stand-in for the host platform: hears the rendering of entry rows.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
