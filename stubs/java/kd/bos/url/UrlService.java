// Stand-in for the host platform: addresses of the running site, from the setting "mal.domainUrl".
package kd.bos.url;

public class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("mal.domainUrl", "http://localhost:8080/ierp");
    }

    /** The address of a stored image (a path in the file service) or the address given. */
    public static String getImageFullUrl(String path) {
        return path.startsWith("http") ? path : getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }
}
