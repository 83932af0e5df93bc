/*
 * Drives the passenger's Mi Viaje screen end to end against the live backend and relay. A service
 * is created and marked as boarded over HTTP, then the app opens on the passenger's device and the
 * drawer entry is clicked. The test checks the driver card, the trip image, the on-board route,
 * zooming and sharing. A ServicioOtroEquipo socket client then plays the driver, whose end-of-trip
 * message must bring up the rating prompt and, once declined, return the map to requesting. The
 * espera helper advances the main looper's clock on each poll so that delayed work can land.
 */
package com.teltafen.taxiamigogl;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.teltafen.taxiamigogl.model.DrawerItem;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.Callable;

import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_PASAJERO1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_TAXISTA1;
import static com.teltafen.taxiamigogl.DeviceHost.texto;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.api;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Mi Viaje: the passenger's view of the current service, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class MiViajeTest {

    /**
     * Outline color of the route drawn while the passenger is on board; rutas counts polylines by
     * exactly this color.
     */
    static final int A_BORDO = Color.rgb(128, 0, 128);

    /**
     * Created only near the end of the test, so cierra checks for null in case the test fails
     * before that point.
     */
    private ServicioOtroEquipo taxista;

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    @After
    public void cierra() {
        if (taxista != null) taxista.close();
    }

    /** Like DeviceHost.waitFor, letting the clock run too (Volley hands its images over after a delay). */
    static boolean espera(Callable<Boolean> condicion) {
        return DeviceHost.waitFor(() -> {
            // Each poll first advances the paused main looper by 100 ms, so callbacks posted with
            // a delay get to run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condicion.call();
        }, 10000);
    }

    private static long rutas(MapView mapa, int color) {
        // Counts only overlays that are Polylines whose outline paint has this exact color;
        // markers and routes of other colors are ignored, so 1 means a single route of that kind.
        return mapa.getOverlays().stream().filter(o -> o instanceof Polyline && ((Polyline) o).getOutlinePaint().getColor() == color).count();
    }

    @Test
    public void muestraElViajeYSigueElServicio() throws Exception {
        // Passenger 1001 rides with driver 101; he opens Mi Viaje from the drawer.
        String id = api("ServicioController/xhrGuardar", "IMEIPasajero", IMEI_PASAJERO1, "LatitudOrigenPasajero", "19.4335",
                "LongitudOrigenPasajero", "-99.1330", "idTaxista", "101", "Referencia", "Esquina", "Direccion", "Centro", "CampoClave", "pasajero1");
        // Storing the boarding time puts the service in the on-board state, which is why the
        // screen must draw the A_BORDO route.
        api("ServicioController/xhrActualizarFechaDeAbordo", "_id", id);
        DeviceHost.prepare(IMEI_PASAJERO1, 19.4335, -99.1330);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.esperaServicio(main);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Clicks every drawer item named Mi Viaje, passing its position as both position and id;
        // the loop does not stop at the first match.
        for (int i = 0; i < drawer.getCount(); i++) {
            if (((DrawerItem) drawer.getItemAtPosition(i)).getName().equals("Mi Viaje")) drawer.performItemClick(null, i, i);
        }
        // The fragment swap happens asynchronously, so the content frame is polled for up to 3 s
        // before its view is read.
        assertTrue(DeviceHost.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MiViajeFragment, 3000));
        View v = main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        ImageView foto = v.findViewById(R.id.FotoMVTraxista), imagen = v.findViewById(R.id.viewImage);
        MapView mapa = v.findViewById(R.id.maptrakin2);

        // The driver's card with his photo (scaled to the card's 56 px; the placeholder is 48), the trip image, the route on board.
        assertTrue(espera(() -> texto(v, R.id.txtMVTaxistaNombre).equals("Raúl Medina Soto")
                && ((BitmapDrawable) foto.getDrawable()).getBitmap().getWidth() == foto.getWidth()
                && imagen.getDrawable() instanceof BitmapDrawable && rutas(mapa, A_BORDO) == 1));
        assertEquals("Unidad: TX-101", texto(v, R.id.txtMVTaxistaTaxi));
        // The trip image must arrive as a bitmap 160 pixels wide.
        assertEquals(160, ((BitmapDrawable) imagen.getDrawable()).getBitmap().getWidth());

        // The zoom is read before the click so that the plus button can be checked as exactly one
        // level in.
        double zoom = mapa.getZoomLevelDouble();
        v.findViewById(R.id.imgBotonMas).performClick();
        assertTrue(espera(() -> mapa.getZoomLevelDouble() == zoom + 1));

        v.findViewById(R.id.btnCompartir).performClick();
        // Sharing goes through a chooser whose EXTRA_INTENT wraps the real SEND intent; that
        // intent's text must end with this service id and operator 101.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).endsWith("?Service=" + id + "&Operator=101"));

        // The driver ends the trip: the passenger is asked to rate him, declines, and the map goes back to requesting.
        api("ServicioController/xhrActualizarFechaDeTermino", "_id", id);
        // The end time is stored on the server first; then the driver's socket sends code 1060
        // from 101 to passenger 1001 for this service, and the app answers with the rating
        // question.
        taxista = new ServicioOtroEquipo(IMEI_TAXISTA1);
        taxista.envia(1060, 1001, Integer.parseInt(id));
        assertTrue(espera(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && "¿Desea calificar al conductor?".equals(texto(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lblMensaje))));
        // Declining closes the prompt without a rating; the map must then hold exactly two
        // overlays and no Polyline at all.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelarDialog).performClick();
        // Its own marker and the nearby taxis, no route.
        assertTrue(espera(() -> mapa.getOverlays().size() == 2 && mapa.getOverlays().stream().noneMatch(o -> o instanceof Polyline)));
    }
}
