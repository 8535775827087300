// Stand-in for the host platform: the settings of the running instance.
package kd.bos.util;

public class SystemProperties {
    private SystemProperties() {
    }

    /** The Java system property of the key, else the environment variable of that name, else null. */
    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
