/*
 * Runs the passenger side of the Servicio screen against the live backend while a
 * ServicioOtroEquipo socket client plays the driver's device. Each test opens the app through
 * abre, which also captures the GoogleMap, and then drives one stage of a service. The stages are
 * picking a taxi, confirming the pickup in promptReferencia, acceptance or rejection, waiting
 * routes and arrival alerts, boarding, rating, cancellation, and the block after repeated
 * cancellations. Server state is prepared and checked with post, and the map is read through
 * marcador and ruta, which compare coordinates exactly.
 */
package com.teltafen.taxiamigogl;

import static com.teltafen.taxiamigogl.DeviceHost.texto;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_PASAJERO1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_TAXISTA1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.aviso;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The tracking screen played as the passenger pasajero1 (id 1001); the test is the driver
 * taxista1 (id 101) with its own socket client and the HTTP calls its app makes.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicioPasajeroTest {

    /**
     * The passenger's own position, used both as the device location and as the pickup in
     * creaServicio.
     */
    private static final LatLng AQUI = new LatLng(19.4330, -99.1325);
    /**
     * TAXI1 is driver 101's position, as its card and the routes show; TAXI2 is a second nearby
     * taxi.
     */
    private static final LatLng TAXI1 = new LatLng(19.4326, -99.1332);
    private static final LatLng TAXI2 = new LatLng(19.4350, -99.1310);

    /**
     * A fresh driver client is created in setUp for each test and closed in tearDown.
     */
    private ServicioOtroEquipo taxista;
    /**
     * Set by abre; every test that uses marcador, ruta or visible must call abre first.
     */
    private MainActivity main;
    private View pantalla;
    private GoogleMap mapa;

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    @Before
    public void setUp() throws Exception {
        taxista = new ServicioOtroEquipo(IMEI_TAXISTA1);
    }

    @After
    public void tearDown() {
        taxista.close();
    }

    @Test
    public void taxisCercanosEnElMapaYFichaDelTaxi() {
        abre();
        assertTrue(DeviceHost.waitFor(() -> marcador(TAXI1) != null && marcador(TAXI2) != null, 15000));

        // Clicking TAXI1's marker opens the DialogInfoTaxista card for that driver, with Continuar
        // as its button.
        mapa.clickMarker(marcador(TAXI1));
        View ficha = ficha().getView();
        assertEquals("Ra\u00fal Medina Soto", texto(ficha, R.id.txtDialogInfoTaxistaNombre));
        assertEquals("Unidad: TX-101", texto(ficha, R.id.txtDialogInfoTaxistaTaxi));
        assertEquals("Estatus: Libre", texto(ficha, R.id.txtDialogInfoTaxistaEstatus));
        assertEquals(4.5f, ((RatingBar) ficha.findViewById(R.id.rtbDialogInfoTaxistaRating)).getRating(), 0f);
        assertEquals("Continuar", texto(ficha, R.id.btnDialogInfoTaxistaOK));
    }

    @Test
    public void solicitudAlMasCercanoAceptadaCreaElServicio() throws Exception {
        abre();
        assertTrue(DeviceHost.waitFor(() -> marcador(TAXI1) != null && marcador(TAXI2) != null, 15000));
        // Solicitar, rather than a marker, sends the request to the nearest taxi; the driver
        // client must then see code 1010 from passenger 1001.
        pantalla.findViewById(R.id.imgBtnSolicitar).performClick();
        confirma();
        JSONObject solicitud = taxista.espera(1010, 30000);
        assertEquals(1001, solicitud.getInt("idOri"));

        // Acceptance (1011) brings up an alert; dismissing it lets the app create the service,
        // which the driver sees as 1020 carrying the new id.
        taxista.envia(1011, 1001, 0);
        aviso("Servicio fue aceptado", 15000).findViewById(R.id.btnAceptarDialog).performClick();

        int id = taxista.espera(1020, 30000).getInt("_IdServicio");
        // VALIDA_STATUS returns the passenger's open service, whose _id and idTaxista must match
        // what was created.
        JSONObject abierto = post(UrlServicios.VALIDA_STATUS, "IMEI", IMEI_PASAJERO1);
        assertEquals(id, abierto.getInt("_id"));
        assertEquals(101, abierto.getInt("idTaxista"));
        assertTrue(DeviceHost.waitFor(() -> visible(R.id.imgBtnCancelar) && !visible(R.id.imgBtnSolicitar), 15000));
    }

    @Test
    public void losTaxisCercanosSeQuitanAlPasarALaEspera() throws Exception {
        abre();
        pideTaxi1();
        taxista.espera(1010, 30000);
        taxista.envia(1011, 1001, 0);
        aviso("Servicio fue aceptado", 15000).findViewById(R.id.btnAceptarDialog).performClick();
        // A position tick asks for the nearby taxis while the service is being created; they come after it.
        LocalBroadcastManager.getInstance(main).sendBroadcastSync(new Intent("TrackingFragment-setPosicion")
                .putExtra("bOnlyPosition", false).putExtra("getLatitude", AQUI.latitude).putExtra("getLongitude", AQUI.longitude));
        // The synchronous broadcast starts a nearby-taxi request during service creation, so TAXI2
        // is still drawn when the cancel button first shows; the next assertion waits for a redraw
        // to remove it.
        taxista.espera(1020, 30000);
        assertTrue(DeviceHost.waitFor(() -> visible(R.id.imgBtnCancelar) && marcador(TAXI2) != null, 15000));

        // The next redraw of the waiting screen takes them off the map.
        assertTrue(DeviceHost.waitFor(() -> marcador(TAXI2) == null, 15000));
    }

    @Test
    public void rechazoDelTaxistaTerminaLaEspera() throws Exception {
        abre();
        pideTaxi1();
        taxista.espera(1010, 30000);
        // While the request awaits an answer, a ProgressDialog is showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());

        taxista.envia(1012, 1001, 0);
        aviso("Servicio fue rechazado", 15000).findViewById(R.id.btnAceptarDialog).performClick();
        // A short wait lets the dismissal run before every shown dialog is checked; none may be a
        // ProgressDialog still showing.
        DeviceHost.waitFor(() -> false, 300);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
        assertTrue(visible(R.id.imgBtnSolicitar));
        // An _id of 0 means the passenger has no open service, so the rejection left nothing
        // behind on the server.
        assertEquals(0, post(UrlServicios.VALIDA_STATUS, "IMEI", IMEI_PASAJERO1).getInt("_id"));
    }

    @Test
    public void esperaConRutasYAvisosDeLlegada() throws Exception {
        // The service exists before the app opens, so the screen starts directly in the waiting
        // state.
        int id = creaServicio();
        abre();
        List<LatLng> camino = Arrays.asList(TAXI1, AQUI);
        // Two routes from TAXI1 to AQUI are required, blue at width 9 and green at width 11, each
        // compared point by point, plus markers at both ends.
        assertTrue("routes", DeviceHost.waitFor(() -> ruta(Color.BLUE, 9, camino) && ruta(Color.rgb(64, 146, 0), 11, camino)
                && marcador(TAXI1) != null && marcador(AQUI) != null, 10000));
        assertTrue(visible(R.id.imgBtnCancelar));
        assertFalse(visible(R.id.imgBtnAbordar));

        // The near alert comes from 1042 and the arrival alert from 1041; each one is dismissed
        // before the next message is sent.
        taxista.envia(1042, 1001, id);
        aviso("La unidad se encuentra cerca de usted", 15000).findViewById(R.id.btnAceptarDialog).performClick();
        taxista.envia(1041, 1001, id);
        aviso("La unidad a llegado a su ubicaci\u00e7on", 15000).findViewById(R.id.btnAceptarDialog).performClick();
        // The next position update redraws the waiting screen with the boarding button.
        assertTrue(DeviceHost.waitFor(() -> visible(R.id.imgBtnAbordar), 15000));
    }

    @Test
    public void abordoTerminoYCalificacion() throws Exception {
        int id = creaServicio();
        // Recording the unit as in place before the app opens makes the boarding button appear
        // without any arrival message.
        post(UrlServicios.ACTUALIZA_FECHA_EN_LUGAR, "_id", id);
        abre();
        assertTrue(DeviceHost.waitFor(() -> visible(R.id.imgBtnAbordar), 15000));

        pantalla.findViewById(R.id.imgBtnAbordar).performClick();
        // Boarding sends 1032 with this service's id; the screen then shows Llegue and a purple
        // route holding only TAXI1's point, and the server reports Status 2.
        assertEquals(id, taxista.espera(1032, 30000).getInt("_IdServicio"));
        assertTrue(DeviceHost.waitFor(() -> visible(R.id.imgBtnLlegue)
                && ruta(Color.rgb(128, 0, 128), 11, Arrays.asList(TAXI1)) && marcador(TAXI1) != null, 15000));
        assertEquals(2, post(UrlServicios.VALIDA_STATUS, "IMEI", IMEI_PASAJERO1).getInt("Status"));

        pantalla.findViewById(R.id.imgBtnLlegue).performClick();
        taxista.espera(1060, 30000);
        // Ending the trip (the driver sees 1060) asks for a rating; accepting reuses the
        // DialogInfoTaxista card under a rating title.
        aviso("\u00bfDesea calificar al conductor?", 15000).findViewById(R.id.btnAceptarDialog).performClick();
        View ficha = ficha().getView();
        assertEquals("Calificar al Conductor", texto(ficha, R.id.lblTitulo));
        ((RatingBar) ficha.findViewById(R.id.rtbDialogInfoTaxistaRating)).setRating(4);
        ficha.findViewById(R.id.btnDialogInfoTaxistaOK).performClick();
        aviso(" Calificaci\u00f3n enviada", 15000);
        // 25 ratings averaging 46 (4.6 stars), then 4 stars sent as 40.
        assertEquals((46 * 25 + 40) / 26.0, post(UrlServicios.TAXISTA_POR_ID, "_id", 101).getDouble("Raiting"), 1e-9);
        // After rating, the passenger has no open service.
        assertEquals(0, post(UrlServicios.VALIDA_STATUS, "IMEI", IMEI_PASAJERO1).getInt("_id"));
    }

    @Test
    public void cancelacionDelPasajero() throws Exception {
        int id = creaServicio();
        abre();
        assertTrue(DeviceHost.waitFor(() -> visible(R.id.imgBtnCancelar), 15000));

        pantalla.findViewById(R.id.imgBtnCancelar).performClick();
        // Cancelling sends 1031 carrying this service's id, with the passenger 1001 as origin.
        JSONObject cancelado = taxista.espera(1031, 30000);
        assertEquals(id, cancelado.getInt("_IdServicio"));
        assertEquals(1001, cancelado.getInt("idOri"));
        assertTrue(DeviceHost.waitFor(() -> visible(R.id.imgBtnSolicitar) && !visible(R.id.imgBtnCancelar), 15000));
        assertEquals(0, post(UrlServicios.VALIDA_STATUS, "IMEI", IMEI_PASAJERO1).getInt("_id"));
    }

    @Test
    public void pasajeroBloqueadoNoPuedeSolicitar() throws Exception {
        for (int i = 0; i < 3; i++) {
            // Creates three services and cancels each one as this passenger, so the block alert is
            // expected on opening.
            post(UrlServicios.ACTUALIZA_FECHA_CANCELACION, "_id", creaServicio(), "IMEI", IMEI_PASAJERO1);
        }
        abre();
        AlertCustoms bloqueo = aviso("Su cuenta ha sido bloqueda por exceso de cancelaciones.\n\nSer\u00e1 restaurada en ", 15000);
        // The oldest cancellation ages out an hour after it was made.
        assertTrue(texto(bloqueo, R.id.lblMensaje), texto(bloqueo, R.id.lblMensaje).matches("(?s).* en (1 hrs, 0|59) min\\."));
        // While blocked, the request button stays hidden.
        assertFalse(visible(R.id.imgBtnSolicitar));
    }

    // The passenger's device, already known to the server, opens the app on the Servicio screen.
    private void abre() {
        DeviceHost.prepare(IMEI_PASAJERO1, AQUI.latitude, AQUI.longitude);
        main = DeviceHost.abreApp();
        pantalla = DeviceHost.esperaServicio(main).getView();
        ((MapView) pantalla.findViewById(R.id.mapgoogle)).getMapAsync(m -> mapa = m);
        // getMapAsync delivers the map through a callback, so this waits up to 2 s for mapa to be
        // set.
        DeviceHost.waitFor(() -> mapa != null, 2000);
    }

    // Taps taxista1's marker, "Continuar" in its card, and confirms the pickup.
    private void pideTaxi1() {
        assertTrue(DeviceHost.waitFor(() -> marcador(TAXI1) != null, 10000));
        mapa.clickMarker(marcador(TAXI1));
        // Here the card's OK button is Continuar, which leads on to the confirm dialog.
        ficha().getView().findViewById(R.id.btnDialogInfoTaxistaOK).performClick();
        confirma();
    }

    // Types the pickup in the confirm dialog and sends the request.
    private void confirma() {
        // The confirm dialog is a fragment tagged promptReferencia; its address and reference
        // fields are filled before the request is sent.
        assertTrue(DeviceHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("promptReferencia") != null, 15000));
        View confirma = main.getSupportFragmentManager().findFragmentByTag("promptReferencia").getView();
        ((EditText) confirma.findViewById(R.id.txtConfirmarDireccion)).setText("Madero 10");
        ((EditText) confirma.findViewById(R.id.txtConfirmarReferencia)).setText("Frente al banco");
        confirma.findViewById(R.id.btnConfirmarServicio).performClick();
    }

    // A service of pasajero1 with taxista1 waiting at AQUI, as the passenger's app records it.
    private static int creaServicio() throws Exception {
        // The backend replies with a bare number, which post wraps as {"r": ...}, so getInt("r")
        // is the new service id.
        return post(UrlServicios.GUARDAR_SERVICIO, "IMEIPasajero", IMEI_PASAJERO1, "LatitudOrigenPasajero", AQUI.latitude,
                "LongitudOrigenPasajero", AQUI.longitude, "idTaxista", 101, "Referencia", "", "Direccion", "Madero 10",
                "CampoClave", "pasajero1").getInt("r");
    }

    private DialogInfoTaxista ficha() {
        // The card is shown asynchronously after the click, so its tag is polled before the
        // fragment is returned.
        assertTrue(DeviceHost.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("dialogInfoTaxista") != null, 15000));
        return (DialogInfoTaxista) main.getSupportFragmentManager().findFragmentByTag("dialogInfoTaxista");
    }

    private Marker marcador(LatLng punto) {
        // Matches only exact latitude and longitude; returns null when no marker has them.
        for (Marker m : mapa.getMarkers()) {
            if (m.getPosition().latitude == punto.latitude && m.getPosition().longitude == punto.longitude) return m;
        }
        return null;
    }

    private boolean ruta(int color, float ancho, List<LatLng> puntos) {
        for (Polyline p : mapa.getPolylines()) {
            // A polyline counts only with the same color, width and point count; then each point
            // must match in order, and the first full match returns true.
            if (p.getColor() == color && p.getWidth() == ancho && p.getPoints().size() == puntos.size()) {
                boolean iguales = true;
                for (int i = 0; i < puntos.size(); i++) {
                    iguales &= p.getPoints().get(i).latitude == puntos.get(i).latitude
                            && p.getPoints().get(i).longitude == puntos.get(i).longitude;
                }
                if (iguales) return true;
            }
        }
        return false;
    }

    private boolean visible(int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not visible.
        return pantalla.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
