package standin;

import com.sun.net.httpserver.HttpServer;

/** The stand-in server's toolbox routes. */
public final class ToolboxRoutes {
    void register(HttpServer http) {
    }
}
