// Stand-in for the host platform: the temporary file service: files uploaded by the client (kept by their address)
// until they expire or are removed.
package kd.bos.cache;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Set<String> urls = ConcurrentHashMap.newKeySet();

    /** A file uploaded to the temporary store, by its address. */
    public void put(String url) {
        urls.add(url);
    }

    public boolean exists(String url) {
        return urls.contains(url);
    }

    /** The file expired or was removed. */
    public void remove(String url) {
        urls.remove(url);
    }
}
