// Stand-in helper shared by the outside servers' stand-ins (stub.chat, stub.search, stub.ecplatform): starts a JDK
// HTTP server on a free port of this machine and points a setting at it.
package stub;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class LocalHttpServer {
    private LocalHttpServer() {
    }

    /**
     * Starts a server on a free port of host (a name or an address of this machine) that hands the requests below path
     * to handler, and sets the setting to its address, http://host:port (an IPv6 address in brackets). Started from a
     * daemon thread, its threads are daemons too and leave the JVM free to end.
     */
    public static HttpServer start(String setting, String host, String path, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, 0), 0);
        server.createContext(path, handler);
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.setProperty(setting, "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + server.getAddress().getPort());
        return server;
    }
}
