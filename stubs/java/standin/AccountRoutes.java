package standin;

import com.sun.net.httpserver.HttpServer;

/** The stand-in server's account routes. */
public final class AccountRoutes {
    void register(HttpServer http) {
    }
}
