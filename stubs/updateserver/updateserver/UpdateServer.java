/*
 * Stand-in for the IKARUS update server, which cannot be reached from this host. The app reaches
 * it through the JVM's HTTP proxy setting (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so
 * the URLs in the code stay as they are. It answers
 *   /cgi-bin/<product>.pl          the main file that MainFileParser reads: full and diff URLs and
 *                                  the highest androidvdbudb<version>.vdb of the data folder;
 *   any other path                 the file of the data folder named by the path's last part,
 *                                  404 where it is absent.
 * Start: java stubs/updateserver/updateserver/UpdateServer.java <data folder> <port>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {
    private static final String BASE_URL = "http://updates.vendor.example/";
    private static final Pattern DATABASE_NAME = Pattern.compile("androidvdbudb(\\d{9})\\.vdb");

    private final HttpServer server;
    private final File dataFolder;

    public UpdateServer(File dataFolder, int port) throws IOException {
        this.dataFolder = dataFolder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The highest database version in the data folder, 0 if it holds none. */
    private int highestVersion() {
        int highest = 0;
        String[] names = dataFolder.list();
        if (names != null) {
            for (String name : names) {
                Matcher matcher = DATABASE_NAME.matcher(name);
                if (matcher.matches()) {
                    highest = Math.max(highest, Integer.parseInt(matcher.group(1)));
                }
            }
        }
        return highest;
    }

    private String mainFile() {
        return "<url>\n"
                + "2.0\thome\t" + BASE_URL + "\n"
                + "2.0\tfull\t" + BASE_URL + "full/\n"
                + "2.0\tdiff\t" + BASE_URL + "diff/\n"
                + "</url>\n"
                + "<up>\n"
                + "2.0\tstatus\t0\n"
                + "2.0\tandroidvdbudb\t" + highestVersion() + "\n"
                + "</up>\n";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.startsWith("/cgi-bin/") && path.endsWith(".pl")) {
            body = mainFile().getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(dataFolder, path.substring(path.lastIndexOf('/') + 1));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java UpdateServer.java <data folder> <port>");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Update server stand-in on 127.0.0.1:" + server.getPort() + ", serving " + args[0]);
    }
}
