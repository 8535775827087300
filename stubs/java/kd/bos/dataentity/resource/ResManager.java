// Stand-in for the host platform: the resource manager; returns the given text with {0}.. filled in.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        // The resourceId and systemType are ignored, so the given text comes back with only {0},
        // {1} and so on filled in; the platform looks the text up by resource id for the current
        // language.
        String s = text;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                s = s.replace("{" + i + "}", String.valueOf(args[i]));
            }
        }
        return s;
    }
}
