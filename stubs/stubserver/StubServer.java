/*
 * Replaces the vendor's update and online-config servers (the hosts in stubs/hosts), which can't be
 * had. Listens on 127.0.0.1:80 and answers from its data folder (stubs/data by default):
 *   /checkupdate.php?appver=V    {update, ver, url, changelog[]} from app.properties
 *   /checkupdate.php?ctripver=N  {update, ctripver, ctrippath} from the newest packages/<n>.zip
 *   /app_params.php              [{key, value}] from params.properties
 *   /echo                        stands in for the sites the page's bridge requests go to: answers
 *                                with the request it got, and sets a cookie
 *   any other path               the file of that name in the data folder, or 404
 * Plain sockets, so header names go out exactly as written ("Content-Type").
 * Alone: java -cp <classes and fastjson> stubserver.StubServer [data folder]
 */
package stubserver;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class StubServer {
    public static final int PORT = 80;

    private final File dataDir;
    private final ServerSocket serverSocket;
    private Thread acceptor;

    private StubServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), PORT));
    }

    /** Starts a server on 127.0.0.1:80 answering from dataDir, on a daemon thread. */
    public static StubServer start(File dataDir) throws IOException {
        final StubServer server = new StubServer(dataDir);
        server.acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                server.acceptLoop();
            }
        }, "stub-server");
        server.acceptor.setDaemon(true);
        server.acceptor.start();
        return server;
    }

    /** Closes the port, and returns once it is free again. */
    public void stop() {
        try {
            serverSocket.close();
            acceptor.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) throws Exception {
        File dir = new File(args.length > 0 ? args[0] : "stubs/data");
        start(dir);
        System.out.println("stub server on 127.0.0.1:" + PORT + ", data " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(socket);
                    }
                });
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String[] requestLine = lines[0].split(" ");
            String target = requestLine[1];
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    headers.put(lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim());
                }
            }
            String length = headers.get("Content-Length");
            byte[] body = readFully(in, length == null ? 0 : Integer.parseInt(length));

            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
            OutputStream out = socket.getOutputStream();
            if (path.equals("/checkupdate.php") && query.containsKey("appver")) {
                sendJson(out, appUpdate(query.get("appver")));
            } else if (path.equals("/checkupdate.php")) {
                sendJson(out, packageUpdate(query.get("ctripver"), headers.get("Host")));
            } else if (path.equals("/app_params.php")) {
                sendJson(out, onlineConfig());
            } else if (path.equals("/echo")) {
                byte[] echo = (head + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                send(out, "200 OK", "text/plain; charset=utf-8", "Set-Cookie: echo=1; Path=/\r\n", echo);
            } else {
                File file = new File(dataDir, URLDecoder.decode(path, "UTF-8"));
                if (file.isFile() && file.getCanonicalPath().startsWith(dataDir.getCanonicalPath() + File.separator)) {
                    String type = URLConnection.guessContentTypeFromName(file.getName());
                    send(out, "200 OK", type == null ? "application/octet-stream" : type, "", Files.readAllBytes(file.toPath()));
                } else {
                    send(out, "404 Not Found", "text/plain", "", "not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private Map<String, Object> appUpdate(String appver) throws IOException {
        Properties app = load("app.properties");
        String ver = app.getProperty("ver");
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("update", compareVersions(ver, appver) > 0);
        reply.put("ver", ver);
        reply.put("url", app.getProperty("url"));
        reply.put("changelog", app.getProperty("changelog", "").split("\n"));
        return reply;
    }

    private Map<String, Object> packageUpdate(String ctripver, String host) {
        int newest = 0;
        File[] zips = new File(dataDir, "packages").listFiles();
        if (zips != null) {
            for (File zip : zips) {
                if (zip.getName().matches("\\d+\\.zip")) {
                    newest = Math.max(newest, Integer.parseInt(zip.getName().replace(".zip", "")));
                }
            }
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("update", newest > 0 && compareVersions(String.valueOf(newest), ctripver) > 0);
        reply.put("ctripver", String.valueOf(newest));
        reply.put("ctrippath", "http://" + host + "/packages/" + newest + ".zip");
        return reply;
    }

    private List<Map<String, String>> onlineConfig() throws IOException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(load("params.properties")).entrySet()) {
            Map<String, String> item = new LinkedHashMap<String, String>();
            item.put("key", (String) e.getKey());
            item.put("value", (String) e.getValue());
            list.add(item);
        }
        return list;
    }

    /** Dotted numeric versions; a part that is missing or not a number counts as 0. */
    private static int compareVersions(String a, String b) {
        String[] pa = a == null ? new String[0] : a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int d = Integer.compare(number(pa, i), number(pb, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Properties load(String name) throws IOException {
        Properties p = new Properties();
        Reader reader = new InputStreamReader(new FileInputStream(new File(dataDir, name)), StandardCharsets.UTF_8);
        try {
            p.load(reader);
        } finally {
            reader.close();
        }
        return p;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int c;
        while (last4 != 0x0d0a0d0a && (c = in.read()) != -1) {
            head.write(c);
            last4 = (last4 << 8) | c;
        }
        return new String(head.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return body;
    }

    private static void sendJson(OutputStream out, Object reply) throws IOException {
        send(out, "200 OK", "application/json; charset=utf-8", "", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String status, String type, String extraHeaders, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + "\r\n"
                + "Content-Type: " + type + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                + extraHeaders
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }
}
