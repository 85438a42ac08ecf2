package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * The stand-in server's translation backend routes under /api/translation, computed from the
 * glossary data file (Chinese source to targets) read at start and from what clients reported.
 */
public final class TranslationRoutes {
    static final String BASE = "/api/translation";
    static final String GLOSSARY = "stubs/data/translation-glossary.json";

    final JSONObject glossary;
    /** Whether the capture config lets the SDK auto-translate; tests may switch it. */
    public volatile boolean autoTranslateEnabled;
    /** Bodies of the patch checks and term reports received, in order. */
    public final List<JSONObject> patchChecks = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> termReports = Collections.synchronizedList(new ArrayList<>());
    /** Fingerprints of the image captures uploaded. */
    public final Set<String> imageCaptures = Collections.synchronizedSet(new HashSet<>());
    private final byte[] font;

    TranslationRoutes() {
        try {
            glossary = new JSONObject(new String(Files.readAllBytes(Paths.get(GLOSSARY)), StandardCharsets.UTF_8));
            autoTranslateEnabled = glossary.getJSONObject("capture").optBoolean("autoTranslateEnabled", true);
            font = findFont(glossary.getJSONObject("font").getString("file"));
        } catch (Exception e) {
            throw new IllegalStateException("glossary " + GLOSSARY + ": " + e.getMessage(), e);
        }
    }

    void register(HttpServer http) {
        http.createContext(BASE + "/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath().substring(BASE.length());
                Map<String, String> query = query(exchange.getRequestURI());
                switch (path) {
                    case "/languages":
                        StandInServer.json(exchange, new JSONObject().put("code", 0)
                                .put("languages", glossary.getJSONArray("languages")));
                        break;
                    case "/patch/check":
                        StandInServer.json(exchange, patchCheck(request(exchange)));
                        break;
                    case "/patch/file":
                        file(exchange, patch(query.get("targetLanguage")));
                        break;
                    case "/terms/report":
                        termReports.add(request(exchange));
                        StandInServer.json(exchange, new JSONObject().put("code", 0));
                        break;
                    case "/terms/translate-batch":
                        StandInServer.json(exchange, translateBatch(request(exchange)));
                        break;
                    case "/capture/config":
                        StandInServer.json(exchange, captureConfig(request(exchange)));
                        break;
                    case "/font/check":
                        StandInServer.json(exchange, fontCheck(request(exchange)));
                        break;
                    case "/font/file":
                        file(exchange, hasFont(query.get("targetLanguage")) ? font : null);
                        break;
                    case "/image-patches":
                        StandInServer.json(exchange, imagePatches(request(exchange)));
                        break;
                    case "/image/file":
                        file(exchange, placeholderPng(query.get("targetLanguage"), query.get("sourcePath")));
                        break;
                    case "/image-captures/check":
                        StandInServer.json(exchange, checkCaptures(request(exchange)));
                        break;
                    case "/image-captures/upload":
                        StandInServer.json(exchange, uploadCaptures(query, exchange.getRequestBody()));
                        break;
                    default:
                        StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
                }
            } catch (Exception e) {
                StandInServer.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    /** The targets the glossary has (its languages list). */
    boolean isTarget(String language) throws Exception {
        JSONArray languages = glossary.getJSONArray("languages");
        for (int i = 0; i < languages.length(); i++) {
            if (languages.getJSONObject(i).getString("code").equals(language)) return true;
        }
        return false;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }

    JSONObject patchCheck(JSONObject request) throws Exception {
        patchChecks.add(request);
        byte[] patch = patch(request.optString("targetLanguage"));
        int version = glossary.getInt("version");
        boolean update = patch != null && request.optInt("currentPatchVersion") < version;
        JSONObject reply = new JSONObject().put("code", 0).put("hasUpdate", update);
        if (update) {
            reply.put("version", version).put("md5", md5(patch))
                    .put("downloadUrl", "/patch/file?targetLanguage=" + request.getString("targetLanguage"));
        }
        return reply;
    }

    /** The patch file of a target in the project's structured format, or null. */
    byte[] patch(String language) throws Exception {
        if (!isTarget(language)) return null;
        JSONArray entries = new JSONArray();
        JSONObject terms = glossary.getJSONObject("terms");
        for (Iterator<String> keys = terms.keys(); keys.hasNext(); ) {
            String source = keys.next();
            String target = terms.getJSONObject(source).optString(language, "");
            if (!target.isEmpty()) entries.put(new JSONObject().put("source", source).put("target", target));
        }
        JSONArray ignored = glossary.getJSONArray("ignored");
        for (int i = 0; i < ignored.length(); i++) {
            entries.put(new JSONObject().put("source", ignored.getString(i)).put("target", ignored.getString(i))
                    .put("status", "ignored"));
        }
        return new JSONObject().put("version", glossary.getInt("version")).put("targetLanguage", language)
                .put("entries", entries).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Each source: its glossary target (a digit run matches a {num} term), "ignored", or a miss. */
    JSONObject translateBatch(JSONObject request) throws Exception {
        String language = request.getString("targetLanguage");
        JSONObject terms = glossary.getJSONObject("terms");
        JSONArray sources = request.getJSONArray("sources");
        JSONArray items = new JSONArray();
        for (int i = 0; i < sources.length(); i++) {
            String source = sources.getString(i);
            JSONObject term = terms.optJSONObject(source);
            if (term == null) term = terms.optJSONObject(source.replaceAll("[0-9]+", "{num}"));
            String target = term == null ? "" : term.optString(language, "");
            String status = contains(glossary.getJSONArray("ignored"), source) ? "ignored" : target.isEmpty() ? "missing" : "hit";
            items.put(new JSONObject().put("source", source).put("target", "ignored".equals(status) ? source : target)
                    .put("status", status));
        }
        return new JSONObject().put("code", 0).put("items", items);
    }

    JSONObject captureConfig(JSONObject request) throws Exception {
        JSONObject capture = glossary.getJSONObject("capture");
        String engine = request.optString("engineType");
        boolean supported = contains(capture.getJSONArray("autoCaptureEngines"), engine);
        return new JSONObject().put("code", 0)
                .put("runtimeCaptureEnabled", capture.optBoolean("runtimeCaptureEnabled"))
                .put("autoTranslateEnabled", autoTranslateEnabled)
                .put("autoCaptureEnabled", supported).put("supported", supported)
                .put("collector", engine.toLowerCase());
    }

    boolean hasFont(String language) throws Exception {
        return font != null && contains(glossary.getJSONObject("font").getJSONArray("languages"), language);
    }

    JSONObject fontCheck(JSONObject request) throws Exception {
        String language = request.optString("targetLanguage");
        if (!hasFont(language)) return new JSONObject().put("code", 0).put("hasFont", false);
        return new JSONObject().put("code", 0).put("hasFont", true).put("version", 1)
                .put("family", glossary.getJSONObject("font").getString("family")).put("md5", md5(font))
                .put("downloadUrl", "/font/file?targetLanguage=" + language);
    }

    JSONObject imagePatches(JSONObject request) throws Exception {
        JSONObject images = glossary.getJSONObject("images");
        String language = request.optString("targetLanguage");
        JSONArray items = new JSONArray();
        JSONArray paths = images.getJSONArray("sourcePaths");
        for (int i = 0; isTarget(language) && i < paths.length(); i++) {
            String path = paths.getString(i);
            items.put(new JSONObject().put("fingerprint", md5(path.getBytes(StandardCharsets.UTF_8)))
                    .put("sourcePath", path).put("md5", md5(placeholderPng(language, path)))
                    .put("downloadUrl", "/image/file?targetLanguage=" + language + "&sourcePath=" + path));
        }
        return new JSONObject().put("code", 0).put("captureEnabled", images.getBoolean("captureEnabled"))
                .put("uploadToken", uploadToken(request.optString("packageName")))
                .put("unmeteredOnly", images.getBoolean("unmeteredOnly")).put("version", 1).put("items", items);
    }

    JSONObject checkCaptures(JSONObject request) throws Exception {
        if (!uploadToken(request.optString("packageName")).equals(request.optString("uploadToken"))) {
            return new JSONObject().put("code", 401);
        }
        JSONArray known = new JSONArray();
        JSONArray missing = new JSONArray();
        JSONArray fingerprints = request.getJSONArray("fingerprints");
        for (int i = 0; i < fingerprints.length(); i++) {
            String fingerprint = fingerprints.getString(i);
            (imageCaptures.contains(fingerprint) ? known : missing).put(fingerprint);
        }
        return new JSONObject().put("code", 0).put("known", known).put("missing", missing);
    }

    /** Takes the raw/<fingerprint>.gttex entries of the zip: new ones accepted, seen ones duplicate. */
    JSONObject uploadCaptures(Map<String, String> query, InputStream zip) throws Exception {
        if (!uploadToken(query.get("packageName")).equals(query.get("uploadToken"))) {
            return new JSONObject().put("code", 401);
        }
        JSONArray accepted = new JSONArray();
        JSONArray duplicate = new JSONArray();
        try (ZipInputStream in = new ZipInputStream(zip)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (name.startsWith("raw/") && name.endsWith(".gttex")) {
                    String fingerprint = name.substring(4, name.length() - 6);
                    (imageCaptures.add(fingerprint) ? accepted : duplicate).put(fingerprint);
                }
            }
        }
        return new JSONObject().put("code", 0).put("accepted", accepted).put("duplicate", duplicate);
    }

    private static String uploadToken(String packageName) throws Exception {
        return md5(("upload:" + packageName).getBytes(StandardCharsets.UTF_8));
    }

    /** A plain PNG in a colour taken from the language and path. */
    static byte[] placeholderPng(String language, String sourcePath) throws IOException {
        if (language == null || sourcePath == null) return null;
        BufferedImage image = new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB);
        int colour = 0xFF000000 | ((language + sourcePath).hashCode() & 0xFFFFFF);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, colour);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The named font from the machine's fonts, else Robolectric's copy on the class path, else null. */
    private static byte[] findFont(String name) throws IOException {
        Path fonts = Paths.get("/usr/share/fonts");
        if (Files.isDirectory(fonts)) {
            try (Stream<Path> files = Files.walk(fonts)) {
                Path found = files.filter(p -> p.getFileName().toString().equals(name)).findFirst().orElse(null);
                if (found != null) return Files.readAllBytes(found);
            }
        }
        try (InputStream in = TranslationRoutes.class.getClassLoader().getResourceAsStream("fonts/DroidSans.ttf")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static JSONObject request(HttpExchange exchange) throws Exception {
        return new JSONObject(StandInServer.body(exchange));
    }

    private static void file(HttpExchange exchange, byte[] data) throws IOException {
        if (data == null) StandInServer.reply(exchange, 404, "text/plain", new byte[0]);
        else StandInServer.reply(exchange, 200, "application/octet-stream", data);
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        String raw = uri.getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
