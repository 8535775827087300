// Stand-in for the host platform: the version of the platform's data, named in exported files.
package kd.bos.entity;

public class DBVersion {
    private DBVersion() {
    }

    public static String getVer() {
        return "1.0.0";
    }
}
