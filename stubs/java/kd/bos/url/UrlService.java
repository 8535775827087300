// Stand-in for the host platform: addresses of the running site, from the setting "mal.domainUrl".
package kd.bos.url;

public class UrlService {
    private UrlService() {
    }

    public static String getDomainContextUrl() {
        return System.getProperty("mal.domainUrl", "http://localhost:8080/ierp");
    }
}
