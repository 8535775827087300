// Stand-in for the host platform: the developer (ISV) the running instance belongs to.
package kd.bos.isv;

public class ISVService {
    private ISVService() {
    }

    public static ISVInfo getISVInfo() {
        // This stub always reports the fixed id dev, whereas the platform's service gives the
        // developer that the running instance is actually registered to.
        return new ISVInfo("dev");
    }
}
