/*
 * Stand-in for the app's settings and feedback server, which can't be had here. An HTTP server on
 * this machine: a GET of the config path answers with the given config JSON file, and a POST to the
 * feedback path keeps the mail and content it receives, decoded, and answers "ok". The app reaches
 * it through the JVM's http.proxyHost and http.proxyPort settings, whatever host its URLs name, and
 * its HTTPS URLs through https.proxyHost and getTlsPort(): a CONNECT tunnel to the same paths over
 * TLS, with a certificate for service.example made by the JDK's keytool at start. A client trusts
 * that certificate through getSslContext().
 * Run: java -cp target/classes settings.server.SettingsServer PORT CONFIG_JSON_FILE
 */
package settings.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SettingsServer {
    public static final String CONFIG_PATH = "/lock4whatsapp/get_config";
    public static final String FEEDBACK_PATH = "/lock4whatsapp/feedback";

    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private final HttpServer mServer;
    private final HttpsServer mTlsServer;
    private final ServerSocket mTunnel;
    private final SSLContext mSslContext;
    private final String mConfigFile;
    public volatile String mail;
    public volatile String content;

    public SettingsServer(int port, String configFile) throws IOException, GeneralSecurityException, InterruptedException {
        mConfigFile = configFile;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mSslContext = makeSslContext();
        mTlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mTlsServer.setHttpsConfigurator(new HttpsConfigurator(mSslContext));
        mTunnel = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        for (HttpServer server : new HttpServer[]{mServer, mTlsServer}) {
            addContexts(server);
            server.start();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                tunnel();
            }
        }).start();
    }

    private void addContexts(HttpServer server) {
        server.createContext(CONFIG_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, Files.readAllBytes(Paths.get(mConfigFile)));
            }
        });
        server.createContext(FEEDBACK_PATH, new HttpHandler() {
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
    }

    private static SSLContext makeSslContext() throws IOException, GeneralSecurityException, InterruptedException {
        File store = File.createTempFile("stand-in", ".p12");
        store.delete();
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.getPath(), "-storepass", new String(STORE_PASSWORD),
                "-keyalg", "RSA", "-dname", "CN=service.example", "-ext", "SAN=dns:service.example")
                .inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance(store, STORE_PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    /**
     * Answers each CONNECT request, whatever host it names, and then passes the bytes both ways
     * between the client and the TLS server.
     */
    private void tunnel() {
        try {
            while (true) {
                Socket client = mTunnel.accept();
                InputStream in = client.getInputStream();
                for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; ) {
                    last = (last << 8) | c;
                }
                Socket server = new Socket("127.0.0.1", mTlsServer.getAddress().getPort());
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(client, server);
                pipe(server, client);
            }
        } catch (IOException e) {
            // the tunnel socket was closed by stop()
        }
    }

    private static void pipe(final Socket from, final Socket to) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    from.getInputStream().transferTo(to.getOutputStream());
                    to.shutdownOutput();
                } catch (IOException e) {
                    // either side went away
                }
            }
        }).start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public int getTlsPort() {
        return mTunnel.getLocalPort();
    }

    public SSLContext getSslContext() {
        return mSslContext;
    }

    public void stop() throws IOException {
        mServer.stop(0);
        mTlsServer.stop(0);
        mTunnel.close();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws Exception {
        SettingsServer server = new SettingsServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("settings server on port " + server.getPort() + ", TLS tunnel on port " + server.getTlsPort());
    }
}
