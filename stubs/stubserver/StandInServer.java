package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the content server and the global purchase server, on loopback (127.0.0.1) only.
 * GET serves the files under a content dir by path (query string ignored). Any path holding
 * "/services/<group>/<method>" is the purchase server: purchase/checkPurchase answers
 * {"result":"ok","paid":[...]} with the editions a test marked paid for the request's ident
 * (markPaid; nothing else marks anything paid), every other call answers a refusal
 * {"result":"refused"} with HTTP 200, admin/getNoAuth answers a token text. A path holding
 * "/interstitial/" answers a small JSON. The last path and each method's last body are kept for
 * tests.
 */
public class StandInServer {

    private static final Pattern SERVICE = Pattern.compile("/services/([^/]+)/([^/]+)");
    private static final Pattern IDENT = Pattern.compile("\"ident\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;
    private final ExecutorService executor;
    private final File contentDir;
    private final Map<String, List<String>> paid = new ConcurrentHashMap<>();
    private final Map<String, String> lastBodies = new ConcurrentHashMap<>();
    private volatile String lastPath;

    private StandInServer(int port, File contentDir) throws IOException {
        this.contentDir = contentDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static StandInServer start(int port, File contentDir) throws IOException {
        return new StandInServer(port, contentDir);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Lets the purchase check answer this edition as paid for this ident. Only tests call it. */
    public void markPaid(String ident, String edition) {
        paid.computeIfAbsent(ident, k -> new CopyOnWriteArrayList<>()).add(edition);
    }

    /** The path of the last request. */
    public String lastPath() {
        return lastPath;
    }

    /** The body of the last request to .../services/<group>/<method>, or null. */
    public String lastBody(String method) {
        return lastBodies.get(method);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            lastPath = path;
            byte[] body = readAll(ex.getRequestBody());
            Matcher m = SERVICE.matcher(path);
            if (m.find()) {
                String text = new String(body, StandardCharsets.UTF_8);
                lastBodies.put(m.group(2), text);
                send(ex, 200, service(m.group(1), m.group(2), text).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/interstitial/")) {
                send(ex, 200, "{\"interstitials\":[]}".getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("..")) {
                send(ex, 403, "forbidden".getBytes(StandardCharsets.UTF_8));
            } else {
                File f = new File(contentDir, path);
                if (f.isFile())
                    send(ex, 200, Files.readAllBytes(f.toPath()));
                else
                    send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private String service(String group, String method, String body) {
        if (group.equals("purchase") && method.equals("checkPurchase")) {
            Matcher m = IDENT.matcher(body);
            List<String> editions = m.find() ? paid.get(m.group(1)) : null;
            StringBuilder sb = new StringBuilder("{\"result\":\"ok\",\"paid\":[");
            if (editions != null) {
                for (int i = 0; i < editions.size(); i++)
                    sb.append(i > 0 ? "," : "").append('"').append(editions.get(i)).append('"');
            }
            return sb.append("]}").toString();
        }
        if (group.equals("admin") && method.equals("getNoAuth"))
            return "stand-in-no-auth-token";
        return "{\"result\":\"refused\"}";
    }

    private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
        // -1: no body; HttpServer takes 0 as "chunked"
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8800);
        File content = new File(System.getProperty("stub.content", "stubs/content"));
        StandInServer s = start(port, content);
        System.out.println("Stand-in server: http://localhost:" + s.getPort() + "/ serving " + content.getAbsolutePath());
    }
}
