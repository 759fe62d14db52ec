/*
 * Stand-in for the firmware update server that fotadl and fotacheck call (".../firmware/3.0/updateservlet?").
 * The real server can't be had here; this one answers from a catalogue folder, computing every answer
 * from the files in it:
 *   <folder>/<model>/                      a known device model (the devicemodel parameter as sent)
 *   <folder>/<model>/<from>.properties     an update from firmware <from>: to, package, level, desc_en,
 *                                          desc_cn, needbackup
 *   <folder>/<model>/<package>             the update package, served at /packages/<model>/<package>
 *   <folder>/reports.log                   one line per action=reportsubmit, appended
 * An error reading the catalogue (an entry whose package is missing) answers 500.
 * Start: java stubs/FotaServer.java <folder> [port]   (port 80 by default; stubs/hosts maps the code's host names
 * to 127.0.0.1 through -Djdk.net.hosts.file).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class FotaServer {
    private final Path catalogue;

    FotaServer(Path catalogue) {
        this.catalogue = catalogue;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/FotaServer.java <catalogue folder> [port]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        FotaServer fota = new FotaServer(Path.of(args[0]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", fota::handle);
        server.start();
        System.out.println("FotaServer: serving " + args[0] + " on port " + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        System.out.println("FotaServer: " + ex.getRequestMethod() + " " + ex.getRequestURI()
                + (ex.getRequestHeaders().containsKey("Range") ? " Range: " + ex.getRequestHeaders().getFirst("Range") : ""));
        try {
            if (path.endsWith("/updateservlet")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String action = q.getOrDefault("action", "");
                if (action.equals("querynewfirmware")) {
                    send(ex, 200, "text/xml", queryNewFirmware(q, ex.getRequestHeaders().getFirst("Host")));
                } else if (action.equals("reportsubmit")) {
                    Files.writeString(catalogue.resolve("reports.log"), ex.getRequestURI().getRawQuery() + "\n",
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    send(ex, 200, "text/plain", "OK");
                } else {
                    send(ex, 400, "text/plain", "unknown action");
                }
            } else if (path.startsWith("/packages/")) {
                servePackage(ex, catalogue.resolve(path.substring("/packages/".length())).normalize());
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IOException e) {
            send(ex, 500, "text/plain", "server error: " + e);
        } finally {
            ex.close();
        }
    }

    private String queryNewFirmware(Map<String, String> q, String host) throws IOException {
        String model = q.getOrDefault("devicemodel", "");
        Path modelDir = catalogue.resolve(model).normalize();
        if (model.isEmpty() || !modelDir.startsWith(catalogue) || !Files.isDirectory(modelDir)) {
            return "<Error><Code>FUS-0101</Code><Message>unknown device model " + model + "</Message></Error>";
        }
        String from = q.getOrDefault("curfirmwarever", "");
        Path entry = modelDir.resolve(from + ".properties").normalize();
        if (from.isEmpty() || !entry.startsWith(modelDir) || !Files.isRegularFile(entry)) {
            return "<firmwareupdate/>";
        }
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(entry)) {
            p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        byte[] pkg = Files.readAllBytes(modelDir.resolve(p.getProperty("package")));
        return "<firmwareupdate>"
                + "<name>" + from + "</name>"
                + "<object_to_name>" + p.getProperty("to") + "</object_to_name>"
                + "<size>" + pkg.length + "</size>"
                + "<md5>" + md5(pkg) + "</md5>"
                + "<downloadurl>http://" + host + "/packages/" + model + "/" + p.getProperty("package") + "</downloadurl>"
                + "<level>" + p.getProperty("level", "1") + "</level>"
                + "<desc_en>" + p.getProperty("desc_en", "") + "</desc_en>"
                + "<desc_cn>" + p.getProperty("desc_cn", "") + "</desc_cn>"
                + "<needbackup>" + p.getProperty("needbackup", "0") + "</needbackup>"
                + "</firmwareupdate>";
    }

    private void servePackage(HttpExchange ex, Path file) throws IOException {
        if (!file.startsWith(catalogue) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "no such package");
            return;
        }
        long length = Files.size(file);
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (from > length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/zip");
        if (from > 0) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (InputStream in = new FileInputStream(file.toFile()); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(from);
            in.transferTo(out);
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
