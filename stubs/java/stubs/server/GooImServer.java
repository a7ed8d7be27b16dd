package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Stand-in for goo.im, the file host the recovery download screen (DownloadRecoveryActivity) lists
 * and fetches recovery images from; that host is gone. A small HTTP server on this machine's
 * loopback offers the files under one folder and answers what the app asks:
 * - /json2&action=search&query=WORDS: {"search_result": [{filename, md5, short_url, folder}]} for
 *   each file whose path under the folder holds every word (any case); md5 is taken from the file;
 * - short_url, /FOLDER/NAME: the file's download page, whose script sends the browser on to the file;
 * - /dl/FOLDER/NAME: the file itself, as an attachment.
 * The app finds it through the system property bkrestore.goo.im=HOST:PORT (see host()).
 * Run alone: java stubs.server.GooImServer FOLDER [PORT]
 */
public final class GooImServer implements Closeable {
    private final HttpServer server;
    private final File root;

    public GooImServer(File root, int port) throws IOException {
        this.root = root;
        // Bound to loopback, so unlike the public goo.im host only programs on this machine can
        // reach it.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address to give the app in the bkrestore.goo.im setting. */
    public String host() {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/json2"))
                send(ex, 200, "application/json", search(path).getBytes(StandardCharsets.UTF_8));
            else if (path.startsWith("/dl/") && file(path.substring(3)).isFile()) {
                File f = file(path.substring(3));
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + f.getName() + "\"");
                send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (file(path).isFile())
                send(ex, 200, "text/html", ("<html><body><p>Your download will start in a moment.</p>"
                        + "<script>location.href = '" + url("/dl" + path) + "';</script></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
            else
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The path's "&name=value" pairs after /json2; only query is read. */
    private String search(String path) throws Exception {
        String[] words = new String[0];
        for (String pair : path.split("&"))
            if (pair.startsWith("query="))
                words = pair.substring(6).trim().toLowerCase(Locale.ROOT).split("\\s+");
        StringBuilder json = new StringBuilder("{\"search_result\":[");
        String sep = "";
        for (File f : Files.walk(root.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).sorted().toArray(File[]::new)) {
            String rel = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            boolean all = true;
            for (String w : words)
                all &= rel.toLowerCase(Locale.ROOT).contains(w);
            if (!all) continue;
            json.append(sep).append("{\"filename\":").append(quote(f.getName()))
                    .append(",\"md5\":").append(quote(md5(f)))
                    .append(",\"short_url\":").append(quote(url(rel)))
                    .append(",\"folder\":").append(quote(rel.substring(0, rel.lastIndexOf('/') + 1)))
                    .append('}');
            sep = ",";
        }
        return json.append("]}").toString();
    }

    private File file(String rel) {
        return new File(root, rel);
    }

    private String url(String path) throws Exception {
        return new URI("http", host(), path, null, null).toASCIIString();
    }

    private static String md5(File f) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        GooImServer s = new GooImServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("-Dbkrestore.goo.im=" + s.host());
    }
}
