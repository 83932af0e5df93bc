package com.teltafen.taxiamigogl;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.teltafen.taxiamigogl.model.DrawerItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.BackendStandIn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Mi Viaje: the passenger's view of the current service, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MiViajeTest {

    static final String IMEI_PASAJERO = "359881030000001";
    static final String IMEI_TAXISTA = "358240051111110";
    static final int A_BORDO = Color.rgb(128, 0, 128);

    private Socket taxista;

    @Before
    public void arranca() throws Exception {
        BackendStandIn.ensureStarted();
        BackendStandIn.reset();
    }

    @After
    public void cierra() {
        if (taxista != null) taxista.disconnect();
        DeviceHost.terminaServicios();
    }

    /** What the driver's app asks of the server: POST a form, read the body. */
    static String post(String accion, String... campos) throws Exception {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < campos.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(campos[i]).append('=').append(URLEncoder.encode(campos[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8082/MVC/" + accion).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The driver's app on the relay, played by the test. */
    static Socket conectaTaxista() throws Exception {
        IO.Options opts = new IO.Options();
        opts.forceNew = true;
        Socket s = IO.socket("http://127.0.0.1:8084", opts);
        CountDownLatch conectado = new CountDownLatch(1);
        s.on(Socket.EVENT_CONNECT, a -> conectado.countDown());
        s.connect();
        assertTrue(conectado.await(10, TimeUnit.SECONDS));
        return s;
    }

    /** A driver's message to passenger 1001, as SocketIOService emits it. */
    static void emite(Socket s, int msg, int idServicio) throws Exception {
        s.emit("solicita", new JSONObject().put("msg", msg).put("IMEI", IMEI_TAXISTA).put("idDes", 1001).put("TipoOri", 1)
                .put("TipoDes", 1).put("_IdServicio", idServicio).put("message", "").put("idMsg", 0).put("extras", ""));
    }

    /** Like DeviceHost.waitFor, letting the clock run too (Volley hands its images over after a delay). */
    static boolean espera(Callable<Boolean> condicion) {
        return DeviceHost.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condicion.call();
        }, 10000);
    }

    private static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static long rutas(MapView mapa, int color) {
        return mapa.getOverlays().stream().filter(o -> o instanceof Polyline && ((Polyline) o).getOutlinePaint().getColor() == color).count();
    }

    @Test
    public void muestraElViajeYSigueElServicio() throws Exception {
        // Passenger 1001 rides with driver 101; he opens Mi Viaje from the drawer.
        String id = post("ServicioController/xhrGuardar", "IMEIPasajero", IMEI_PASAJERO, "LatitudOrigenPasajero", "19.4335",
                "LongitudOrigenPasajero", "-99.1330", "idTaxista", "101", "Referencia", "Esquina", "Direccion", "Centro", "CampoClave", "pasajero1");
        post("ServicioController/xhrActualizarFechaDeAbordo", "_id", id);
        DeviceHost.prepare(IMEI_PASAJERO, 19.4335, -99.1330);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.esperaServicio(main);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((DrawerItem) drawer.getItemAtPosition(i)).getName().equals("Mi Viaje")) drawer.performItemClick(null, i, i);
        }
        assertTrue(DeviceHost.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MiViajeFragment, 3000));
        View v = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ImageView foto = v.findViewById(R.id.FotoMVTraxista), imagen = v.findViewById(R.id.viewImage);
        MapView mapa = v.findViewById(R.id.maptrakin2);

        // The driver's card with his photo (scaled to the card's 56 px; the placeholder is 48), the trip image, the route on board.
        assertTrue(espera(() -> texto(v, R.id.txtMVTaxistaNombre).equals("Raúl Medina Soto")
                && ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() == foto.getWidth()
                && imagen.getDrawable() instanceof BitmapDrawable && rutas(mapa, A_BORDO) == 1));
        assertEquals("Unidad: TX-101", texto(v, R.id.txtMVTaxistaTaxi));
        assertEquals(160, ((BitmapDrawable) imagen.getDrawable()).getBitmap().getWidth());

        double zoom = mapa.getZoomLevelDouble();
        v.findViewById(R.id.imgBotonMas).performClick();
        assertTrue(espera(() -> mapa.getZoomLevelDouble() == zoom + 1));

        v.findViewById(R.id.btnCompartir).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).endsWith("?Service=" + id + "&Operator=101"));

        // The driver ends the trip: the passenger is asked to rate him, declines, and the map goes back to requesting.
        post("ServicioController/xhrActualizarFechaDeTermino", "_id", id);
        taxista = conectaTaxista();
        emite(taxista, 1060, Integer.parseInt(id));
        assertTrue(espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "¿Desea calificar al conductor?".equals(texto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lblMensaje))));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelarDialog).performClick();
        // Its own marker and the nearby taxis, no route.
        assertTrue(espera(() -> mapa.getOverlays().size() == 2 && mapa.getOverlays().stream().noneMatch(o -> o instanceof Polyline)));
    }
}
