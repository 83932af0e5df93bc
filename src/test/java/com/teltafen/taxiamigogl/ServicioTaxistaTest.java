/*
 * Runs the driver side of the Servicio screen, in landscape, against the live backend while a
 * ServicioOtroEquipo socket client plays the passenger. One test leaves a request unanswered and
 * times the automatic rejection. The other walks a full service: acceptance, the passenger
 * creating the service over HTTP and announcing it with 1020, and the waiting map. It continues
 * through a second request being ignored, the pickup card, moving toward the pickup to trigger the
 * near and arrived messages, boarding and finishing. Socket codes, server Status and button
 * visibility are checked at each step.
 */
package com.teltafen.taxiamigogl;

import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_PASAJERO1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_TAXISTA1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.aviso;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;

import org.json.JSONObject;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tracking screen played as the driver taxista1 (id 101, in landscape as the launcher runs
 * it); the test is the passenger pasajero1 (id 1001) with its own socket client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ServicioTaxistaTest {

    /**
     * The passenger client is created in setUp for every test and closed in tearDown.
     */
    private ServicioOtroEquipo pasajero;

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    @Before
    public void setUp() throws Exception {
        pasajero = new ServicioOtroEquipo(IMEI_PASAJERO1);
    }

    @After
    public void tearDown() {
        pasajero.close();
    }

    @Test
    public void solicitudSinRespuestaSeRechazaALos15Segundos() throws Exception {
        DeviceHost.prepare(IMEI_TAXISTA1, 19.4326, -99.1332);
        MainActivity main = DeviceHost.abreApp();
        // After login reaches the tracking screen, the status switch becoming visible is taken as
        // ready to receive requests.
        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");
        // Free and online: the free/busy switch shows.
        assertTrue(DeviceHost.waitFor(() -> main.findViewById(R.id.imgBtnStatus).getVisibility() == View.VISIBLE, 15000));

        pasajero.envia(1010, 101, 0);
        AlertCustoms solicitud = aviso("Solicitud de servicio", 15000);
        assertEquals("Aceptar", ((Button) solicitud.findViewById(R.id.btnAceptarDialog)).getText().toString());
        assertEquals("Rechazar", ((Button) solicitud.findViewById(R.id.btnCancelarDialog)).getText().toString());
        // Timing starts when the alert is seen, so a gap of more than 13 s to the rejection shows
        // that the 15 s timer counts from arrival, with some allowance for polling.
        long llegada = System.currentTimeMillis();

        JSONObject rechazo = pasajero.espera(1012, 25000);
        assertTrue(System.currentTimeMillis() - llegada > 13000);
        // The rejection is sent by the driver, idOri 101.
        assertEquals(101, rechazo.getInt("idOri"));
        // The timer thread posts the dismissal to the main looper and sends the rejection at once.
        assertTrue(DeviceHost.waitFor(() -> !solicitud.isShowing(), 5000));
    }

    @Test
    public void aceptaEsperaAlPasajeroYTerminaElServicio() throws Exception {
        // The pickup lies 0.0074 degrees north of the driver's start at the same longitude, so
        // every later position changes latitude only.
        double lat = 19.4326, lon = -99.1332, latRecogida = 19.4400;
        DeviceHost.prepare(IMEI_TAXISTA1, lat, lon);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");
        View pantalla = main.findViewById(R.id.content_frame);
        GoogleMap[] mapa = new GoogleMap[1];
        ((MapView) pantalla.findViewById(R.id.mapgoogle)).getMapAsync(m -> mapa[0] = m);
        assertTrue(DeviceHost.waitFor(() -> pantalla.findViewById(R.id.imgBtnStatus).getVisibility() == View.VISIBLE, 15000));

        // The request arrives; the driver accepts and waits for the passenger to create the service.
        pasajero.envia(1010, 101, 0);
        aviso("Solicitud de servicio", 15000).findViewById(R.id.btnAceptarDialog).performClick();
        // Accepting answers with 1011 from 101, and a dialog stays showing until the service is
        // created.
        assertEquals(101, pasajero.espera(1011, 15000).getInt("idOri"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The test creates the service over HTTP on the passenger's behalf, then tells the driver
        // with 1020 and the new id.
        int id = post(UrlServicios.GUARDAR_SERVICIO, "IMEIPasajero", IMEI_PASAJERO1, "LatitudOrigenPasajero", latRecogida,
                "LongitudOrigenPasajero", lon, "idTaxista", 101, "Referencia", "Frente al banco", "Direccion", "Madero 10",
                "CampoClave", "pasajero1").getInt("r");
        pasajero.envia(1020, 101, id);

        // Waiting: the passenger's marker, the proposed route (blue) and the service route (green), taxi to pickup.
        Marker[] recogida = new Marker[1];
        assertTrue("waiting screen", DeviceHost.waitFor(() -> {
            for (Marker m : mapa[0].getMarkers())
                if (m.getPosition().latitude == latRecogida && m.getPosition().longitude == lon) recogida[0] = m;
            int rutas = 0;
            for (Polyline p : mapa[0].getPolylines())
                if (p.getPoints().size() == 2 && p.getPoints().get(0).latitude == lat && p.getPoints().get(1).latitude == latRecogida
                        && (p.getColor() == Color.BLUE && p.getWidth() == 9 || p.getColor() == Color.rgb(64, 146, 0) && p.getWidth() == 11)) rutas++;
            // Both routes must run from the driver's latitude to the pickup's, and the accept-time
            // dialog must have closed.
            return recogida[0] != null && rutas == 2 && !ShadowDialog.getLatestDialog().isShowing();
        }, 15000));
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.imgBtnCancelar).getVisibility());
        // While waiting, the cancel button shows and the free/busy switch is hidden.
        assertEquals(View.INVISIBLE, pantalla.findViewById(R.id.imgBtnStatus).getVisibility());

        // A new request while waiting is not offered, and no auto-reject drops the active service.
        pasajero.envia(1010, 101, 0);
        // Waits 16 s, past the 15 s rejection window, then checks that no 1012 came back and that
        // the service is still active.
        DeviceHost.waitFor(() -> false, 16000);
        assertTrue(pasajero.recibidos().stream().noneMatch(m -> m.optInt("msg") == 1012));
        assertEquals(View.VISIBLE, pantalla.findViewById(R.id.imgBtnCancelar).getVisibility());

        // Clicking the pickup marker opens dialogInfoPasajero, which shows the address and
        // reference sent with the service.
        mapa[0].clickMarker(recogida[0]);
        assertTrue(DeviceHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialogInfoPasajero") != null, 5000));
        View ficha = main.getSupportFragmentManager().findFragmentByTag("dialogInfoPasajero").getView();
        assertEquals("Sof\u00eda Herrera Luna", ((TextView) ficha.findViewById(R.id.txtDialogInfoPasajeroNombre)).getText().toString());
        assertEquals("Madero 10", ((TextView) ficha.findViewById(R.id.txtDialogInfoPasajeroDireccionDescripcion)).getText().toString());
        assertEquals("Frente al banco", ((TextView) ficha.findViewById(R.id.txtDialogInfoPasajeroReferenciaDescripcion)).getText().toString());

        // Driving up: within 100 m the passenger hears "near" and the server marks the unit in place; within 30 m, "arrived".
        DeviceHost.moveTo(latRecogida - 0.0007, lon);
        // 0.0007 degrees of latitude is about 78 m (roughly 111 km per degree), inside 100 m but
        // outside 30 m, so only the near message 1042 is expected here.
        assertEquals(id, pasajero.espera(1042, 10000).getInt("_IdServicio"));
        // The server flag is polled on its own, since it may be updated after the socket message
        // arrives.
        assertTrue(DeviceHost.waitFor(() -> post(UrlServicios.VALIDA_STATUS, "IMEI", IMEI_TAXISTA1).getInt("Status") == 0, 5000));
        // The app asks for fixes at least 3 s apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // 0.0001 degrees is about 11 m from the pickup, inside 30 m, so 1041 follows and the
        // boarding button appears.
        DeviceHost.moveTo(latRecogida - 0.0001, lon);
        pasajero.espera(1041, 10000);
        assertTrue(DeviceHost.waitFor(() -> pantalla.findViewById(R.id.imgBtnAbordar).getVisibility() == View.VISIBLE, 10000));

        // The passenger boards from its app; the driver is in service and finishes it.
        post(UrlServicios.ACTUALIZA_FECHA_ABORDO, "_id", id);
        pasajero.envia(1032, 101, id);
        assertTrue(DeviceHost.waitFor(() -> pantalla.findViewById(R.id.imgBtnLlegue).getVisibility() == View.VISIBLE, 10000));
        assertEquals(2, post(UrlServicios.VALIDA_STATUS, "IMEI", IMEI_TAXISTA1).getInt("Status"));
        // Finishing sends 1060 for this service; after the Servicio terminado alert, the driver
        // has no open service and Llegue is hidden again.
        pantalla.findViewById(R.id.imgBtnLlegue).performClick();
        assertEquals(id, pasajero.espera(1060, 10000).getInt("_IdServicio"));
        aviso("Servicio terminado", 10000).findViewById(R.id.btnAceptarDialog).performClick();
        assertEquals(0, post(UrlServicios.VALIDA_STATUS, "IMEI", IMEI_TAXISTA1).getInt("_id"));
        assertTrue(DeviceHost.waitFor(() -> pantalla.findViewById(R.id.imgBtnLlegue).getVisibility() == View.INVISIBLE, 5000));
    }
}
