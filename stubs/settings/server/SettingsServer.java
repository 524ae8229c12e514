/*
 * Stand-in for the app's settings and feedback server, which can't be had here. An HTTP server on
 * this machine: a GET of the config path answers with the given config JSON file, and a POST to the
 * feedback path keeps the mail and content it receives, decoded, and answers "ok". The app reaches
 * it through the JVM's http.proxyHost and http.proxyPort settings, whatever host its URLs name.
 * Run: java -cp target/classes settings.server.SettingsServer PORT CONFIG_JSON_FILE
 */
package settings.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SettingsServer {
    public static final String CONFIG_PATH = "/lock4whatsapp/get_config";
    public static final String FEEDBACK_PATH = "/lock4whatsapp/feedback";

    private final HttpServer mServer;
    private final String mConfigFile;
    public volatile String mail;
    public volatile String content;

    public SettingsServer(int port, String configFile) throws IOException {
        mConfigFile = configFile;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext(CONFIG_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, Files.readAllBytes(Paths.get(mConfigFile)));
            }
        });
        mServer.createContext(FEEDBACK_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String pair : body.split("&")) {
                    String[] field = pair.split("=", 2);
                    String value = field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "";
                    if ("mail".equals(field[0])) {
                        mail = value;
                    } else if ("content".equals(field[0])) {
                        content = value;
                    }
                }
                answer(exchange, "ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        SettingsServer server = new SettingsServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("settings server on port " + server.getPort());
    }
}
