package app.lordaza;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;

/** Plays the web server on this machine, at the port of the server URL in capacitor.config.json:
 *  one path, one answer. */
final class ServidorLocal implements AutoCloseable {
    private final HttpServer http;
    private final Semaphore servidos = new Semaphore(0);

    ServidorLocal(String ruta, int estado, byte[] cuerpo) throws Exception {
        http = HttpServer.create(new InetSocketAddress(origen().getPort()), 0);
        http.createContext(ruta, ex -> {
            ex.sendResponseHeaders(estado, cuerpo.length == 0 ? -1 : cuerpo.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(cuerpo); }
            servidos.release();
        });
        http.start();
    }

    ServidorLocal(String ruta, int estado, String cuerpo) throws Exception {
        this(ruta, estado, cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    /** The server URL of the app's configuration. */
    static URL origen() throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("capacitor.config.json")) {
            return new URL(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("server").getString("url"));
        }
    }

    /** Waits until the path has been served once more, then a moment for the app to handle the answer. */
    void esperarPedido() throws Exception {
        if (!servidos.tryAcquire(15, java.util.concurrent.TimeUnit.SECONDS)) throw new AssertionError("not requested");
        Thread.sleep(300);
    }

    @Override public void close() { http.stop(0); }
}
