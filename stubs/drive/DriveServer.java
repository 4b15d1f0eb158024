// Stand-in for Google Drive's file host: a small local HTTP server serving the files of a folder
// by id (the file name is the id). It answers the two addresses the app opens:
//   /uc?id=<id>&...&export=download  the file's bytes, 404 for an unknown id
//   /file/d/<id>/view                200, or 404 for an unknown id
// start() also routes https://drive.google.com to it over plain http, through a URL stream
// handler factory set once per JVM; every other URL keeps the JDK's own handlers.
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Files;

public class DriveServer {
    // JVM-wide (System properties), so that every class loader sees one route
    private static final String PORT_PROPERTY = "drive.standin.port";
    private static final String INSTALLED_PROPERTY = "drive.standin.installed";

    private final HttpServer server;

    private DriveServer(final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String id = null;
                boolean download = false;
                if (path.equals("/uc")) {
                    id = queryParameter(exchange.getRequestURI().getRawQuery(), "id");
                    download = true;
                } else if (path.startsWith("/file/d/") && path.endsWith("/view")) {
                    id = path.substring("/file/d/".length(), path.length() - "/view".length());
                }
                File file = id == null || id.isEmpty() || id.contains("/") ? null : new File(folder, id);
                if (file == null || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (download) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                    exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
                    OutputStream body = exchange.getResponseBody();
                    body.write(bytes);
                    body.close();
                } else {
                    // Sends an empty body, whereas Drive's view address returns an HTML page.
                    exchange.sendResponseHeaders(200, -1);
                }
                exchange.close();
            }
        });
        server.start();
    }

    private static String queryParameter(String query, String name) throws IOException {
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                }
            }
        }
        return null;
    }

    /** Serves the files of folder and routes https://drive.google.com to them until stop(). */
    public static synchronized DriveServer start(File folder) throws IOException {
        DriveServer driveServer = new DriveServer(folder);
        if (System.getProperty(INSTALLED_PROPERTY) == null) {
            URL.setURLStreamHandlerFactory(new DriveRouting(new URL("https://drive.google.com/")));
            System.setProperty(INSTALLED_PROPERTY, "true");
        }
        System.setProperty(PORT_PROPERTY, String.valueOf(driveServer.getPort()));
        return driveServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty(PORT_PROPERTY);
        server.stop(0);
    }

    /** Hands https URLs of drive.google.com to the running server, all others to the JDK. */
    private static class DriveRouting extends URLStreamHandler implements URLStreamHandlerFactory {
        // made before the factory was set, so it carries the JDK's own https handler
        private final URL jdkHttps;

        DriveRouting(URL jdkHttps) {
            this.jdkHttps = jdkHttps;
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return "https".equals(protocol) ? this : null;
        }

        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            String port = System.getProperty(PORT_PROPERTY);
            if (port != null && "drive.google.com".equalsIgnoreCase(url.getHost())) {
                return new URL("http", InetAddress.getLoopbackAddress().getHostAddress(),
                        Integer.parseInt(port), url.getFile()).openConnection();
            }
            // a URL made against jdkHttps takes over its handler
            return new URL(jdkHttps, url.toExternalForm()).openConnection();
        }
    }
}
