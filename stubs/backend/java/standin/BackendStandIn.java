/*
 * Stand-in for the app's backend (not the real server): the HTTP API under /MVC/ on
 * 127.0.0.1:8082 and the Socket.IO relay on 127.0.0.1:8084, sharing one set of in-memory data.
 * Started on its own by main (see the README) or in-process from tests by ensureStarted().
 */
package standin;

import com.corundumstudio.socketio.SocketIOServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BackendStandIn {

    public static final String HOST = "127.0.0.1";
    public static final int PUERTO_API = 8082;
    public static final int PUERTO_SOCKET = 8084;

    private static HttpServer http;
    private static SocketIOServer relay;
    private static volatile Datos datos;

    private BackendStandIn() {
    }

    public static void main(String[] args) throws IOException {
        ensureStarted();
        System.out.println("Backend stand-in: http://" + HOST + ":" + PUERTO_API + "/MVC/ and Socket.IO on " + HOST + ":" + PUERTO_SOCKET);
    }

    /** Starts the API and the relay once per JVM, with the seed data; later calls do nothing until stop. */
    public static synchronized void ensureStarted() throws IOException {
        if (http != null) return;
        datos = Datos.cargar();
        HttpServer servidor = HttpServer.create(new InetSocketAddress(HOST, PUERTO_API), 0);
        servidor.createContext("/", BackendStandIn::atender);
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
        if (relay == null) relay = Relay.iniciar(HOST, PUERTO_SOCKET);
        http = servidor;
    }

    /** Stops the HTTP API, as a server that does not answer (the relay keeps running); ensureStarted starts it again. */
    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        http = null;
    }

    /** Drops everything the app has made and goes back to the seed data. */
    public static synchronized void reset() {
        datos = Datos.cargar();
    }

    static Datos datos() {
        return datos;
    }

    private static void atender(HttpExchange x) throws IOException {
        try (x) {
            String ruta = x.getRequestURI().getPath();
            byte[] cuerpo = null;
            String tipo = "application/json; charset=UTF-8";
            if (ruta.startsWith("/MVC/media/")) {
                cuerpo = media(ruta);
                tipo = "image/jpeg";
            } else if (ruta.startsWith("/MVC/")) {
                List<String> partes = new ArrayList<>(Arrays.asList(ruta.substring(5).split("/")));
                if (partes.size() >= 2) {
                    String accion = partes.get(0) + "/" + partes.get(1);
                    Map<String, String> form = formulario(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    Datos d = datos;
                    String r;
                    synchronized (d) {
                        r = Api.responder(d, accion, partes.subList(2, partes.size()), form);
                    }
                    if (r != null) cuerpo = r.getBytes(StandardCharsets.UTF_8);
                }
            }
            if (cuerpo == null) {
                x.sendResponseHeaders(404, -1);
                return;
            }
            x.getResponseHeaders().set("Content-Type", tipo);
            x.sendResponseHeaders(200, cuerpo.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(cuerpo);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            x.sendResponseHeaders(500, -1);
        }
    }

    /** The trip image of an existing service, or a photo that the data names; null otherwise. */
    private static byte[] media(String ruta) throws IOException {
        String archivo = null;
        Datos d = datos;
        synchronized (d) {
            if (ruta.matches("/MVC/media/images/IMAGE_\\d+\\.jpg")
                    && Datos.porId(d.servicios, Integer.parseInt(ruta.replaceAll("\\D", ""))) != null) {
                archivo = "/standin/viaje.jpg";
            } else {
                for (var lista : List.of(d.taxistas, d.usuariosAdmin))
                    for (var e : lista)
                        if (String.valueOf(Datos.s(e.getAsJsonObject(), "Foto")).endsWith(":" + PUERTO_API + ruta))
                            archivo = "/standin/foto.jpg";
            }
        }
        if (archivo == null) return null;
        try (InputStream in = BackendStandIn.class.getResourceAsStream(archivo)) {
            return in.readAllBytes();
        }
    }

    private static Map<String, String> formulario(String cuerpo) {
        Map<String, String> campos = new HashMap<>();
        for (String par : cuerpo.split("&")) {
            if (par.isEmpty()) continue;
            int igual = par.indexOf('=');
            String clave = igual < 0 ? par : par.substring(0, igual);
            String valor = igual < 0 ? "" : par.substring(igual + 1);
            campos.put(URLDecoder.decode(clave, StandardCharsets.UTF_8), URLDecoder.decode(valor, StandardCharsets.UTF_8));
        }
        return campos;
    }
}
