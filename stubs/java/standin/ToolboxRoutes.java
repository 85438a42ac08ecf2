package standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The stand-in server's toolbox routes: records the toolbox's probe reports. */
public final class ToolboxRoutes {
    /** The report bodies received, in order. */
    public final List<JSONObject> reports = new CopyOnWriteArrayList<>();

    void register(HttpServer http) {
        http.createContext("/api/toolbox/report-recommendation", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StandInServer.reply(exchange, 405, "text/plain", new byte[0]);
                return;
            }
            JSONObject report;
            try {
                report = new JSONObject(StandInServer.body(exchange));
            } catch (JSONException e) {
                StandInServer.reply(exchange, 400, "application/json; charset=utf-8",
                        ("{\"code\":1,\"msg\":" + JSONObject.quote(e.getMessage()) + "}").getBytes(StandardCharsets.UTF_8));
                return;
            }
            reports.add(report);
            try {
                StandInServer.json(exchange, new JSONObject().put("code", 0).put("reportNo", reports.size())
                        .put("recommendedSpeedMode", report.optString("recommendedSpeedMode")));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
