// Stand-in for the avatar renderer the plugin downloads portraits from: a blank PNG on this machine.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * A small HTTP server on 127.0.0.1 that answers GET /head/&lt;name&gt; and GET /full/&lt;name&gt;
 * with a blank, transparent PNG and anything else with 404. It keeps the path of every request.
 * One server runs per JVM, on daemon threads; the host points the plugin's avatar settings at it.
 */
public final class AvatarService {
    private static AvatarService running;

    private final HttpServer server;
    private final byte[] head = blankPng(64, 64);
    private final byte[] full = blankPng(64, 128);
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private AvatarService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-avatar-service");
            t.setDaemon(true);
            return t;
        }));
        // The server's dispatcher thread takes its daemon flag from the thread that starts it, so
        // starting it from a daemon thread lets the host's JVM end when the host is done.
        Thread starter = new Thread(server::start, "standin-avatar-service-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while starting the avatar service", e);
        }
    }

    /** Starts the server on first use and returns the running one afterwards. */
    public static synchronized AvatarService start() throws IOException {
        if (running == null) {
            running = new AvatarService();
        }
        return running;
    }

    /** The address the plugin's rpgleveling.avatarServiceUrl setting should hold. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Paths requested so far, oldest first, e.g. "/head/Steve". */
    public List<String> getRequests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        byte[] body = null;
        if ("GET".equals(exchange.getRequestMethod())) {
            if (path.startsWith("/head/") && path.length() > "/head/".length()) {
                body = head;
            } else if (path.startsWith("/full/") && path.length() > "/full/".length()) {
                body = full;
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] blankPng(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
