package com.teltafen.taxiamigogl;

import static org.junit.Assert.assertTrue;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.servicios.RequestController;
import com.teltafen.taxiamigogl.utilerias.InfoAplicacion;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The other device of a service, played by the Servicio tests: a Socket.IO client with that
 * device's IMEI that sends "solicita" as SocketIOService does and keeps what reaches msg<IMEI>,
 * and the HTTP calls its app (or the central) makes. Also the alert lookup both sides' tests share.
 */
final class ServicioOtroEquipo implements AutoCloseable {

    static final String IMEI_TAXISTA1 = "358240051111110";
    static final String IMEI_TAXISTA2 = "358240052222220";
    static final String IMEI_PASAJERO1 = "359881030000001";

    private final String imei;
    private final Socket socket;
    private final List<JSONObject> recibidos = new CopyOnWriteArrayList<>();

    ServicioOtroEquipo(String imei) throws Exception {
        this(imei, 10000);
    }

    /** Connects, failing the test unless the relay answers within millisConexion. */
    ServicioOtroEquipo(String imei, long millisConexion) throws Exception {
        this.imei = imei;
        IO.Options opciones = new IO.Options();
        opciones.forceNew = true;
        // the relay offers polling only
        opciones.transports = new String[] {"polling"};
        socket = IO.socket(InfoAplicacion.getUrlSocket(), opciones);
        CountDownLatch conectado = new CountDownLatch(1);
        socket.on(Socket.EVENT_CONNECT, a -> conectado.countDown());
        socket.on("msg" + imei, a -> recibidos.add((JSONObject) a[0]));
        socket.connect();
        assertTrue("relay not reached", conectado.await(millisConexion, TimeUnit.MILLISECONDS));
    }

    /** A service message to the user with id idDes, as this device's SocketIOService emits it. */
    void envia(int msg, int idDes, int idServicio) throws Exception {
        JSONObject o = new JSONObject();
        o.put("msg", msg);
        o.put("IMEI", imei);
        o.put("idDes", idDes);
        o.put("TipoOri", 1);
        o.put("TipoDes", 1);
        o.put("_IdServicio", idServicio);
        o.put("message", "");
        o.put("idMsg", 0);
        o.put("extras", "");
        envia(o);
    }

    /** Any message as this device's app sends it to the relay ("solicita"). */
    void envia(JSONObject mensaje) {
        socket.emit("solicita", mensaje);
    }

    /** What has reached msg<IMEI> so far, in order of arrival. */
    List<JSONObject> recibidos() {
        return recibidos;
    }

    /** Waits, turning the app's main looper, until a message with this code reaches the device. */
    JSONObject espera(int msg, long millis) {
        JSONObject[] hallado = new JSONObject[1];
        assertTrue(msg + " did not reach " + imei, DeviceHost.waitFor(() -> {
            for (JSONObject m : recibidos) {
                if (m.getInt("msg") == msg) hallado[0] = m;
            }
            return hallado[0] != null;
        }, millis));
        return hallado[0];
    }

    @Override
    public void close() {
        socket.off();
        socket.disconnect();
    }

    /** A POST form to the backend, as the app sends it. */
    static JSONObject post(UrlServicios url, Object... campos) throws Exception {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < campos.length; i += 2) {
            params.add(new BasicNameValuePair(campos[i].toString(), campos[i + 1].toString()));
        }
        String r = new RequestController(InfoAplicacion.getUrlApi() + url).postResponse(params);
        return new JSONObject(r.startsWith("{") ? r : "{\"r\":" + r + "}");
    }

    /**
     * The backend as another app or the central calls it: a form POST, or a GET when no fields
     * are given. Returns the body.
     */
    static String api(String accion, String... campos) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(InfoAplicacion.getUrlApi() + accion).openConnection();
        if (campos.length > 0) {
            StringBuilder form = new StringBuilder();
            for (int k = 0; k < campos.length; k += 2)
                form.append(k == 0 ? "" : "&").append(campos[k]).append('=').append(URLEncoder.encode(campos[k + 1], "UTF-8"));
            c.setDoOutput(true);
            try (OutputStream o = c.getOutputStream()) {
                o.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The last AlertCustoms shown whose text starts so, waited for while the main looper turns. */
    static AlertCustoms aviso(String mensaje, long millis) {
        return (AlertCustoms) DeviceHost.esperaDialogo(d -> d instanceof AlertCustoms
                && DeviceHost.texto(d, R.id.lblMensaje).startsWith(mensaje), millis, "no alert \"" + mensaje + "\"");
    }
}
