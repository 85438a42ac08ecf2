package standin;

import com.sun.net.httpserver.HttpServer;

/** The stand-in server's translation routes. */
public final class TranslationRoutes {
    void register(HttpServer http) {
    }
}
