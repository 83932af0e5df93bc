/*
 * Tests the drawer and toolbar menu actions of MainActivity against the seeded backend, driving
 * the UI the way a user would. Each test opens the app as a taxi driver or a passenger through the
 * TaxistaTrackingTest helpers, then taps, types and reads while DeviceHost.waitFor turns the main
 * looper. Results are checked on screen (rows, toasts, menu icons, drawer state) or through api,
 * which reads the backend directly. The small helpers here wait before reading, because lists,
 * menus and toasts only fill in after looper turns.
 */
package com.teltafen.taxiamigogl;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.teltafen.taxiamigogl.ServicioOtroEquipo.api;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_TAXISTA1;
import static com.teltafen.taxiamigogl.TaxistaTrackingTest.LON;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_PASAJERO1;
import static com.teltafen.taxiamigogl.TaxistaTrackingTest.LAT;
import static com.teltafen.taxiamigogl.TaxistaTrackingTest.abrePasajero;
import static com.teltafen.taxiamigogl.TaxistaTrackingTest.abreTaxista;
import static com.teltafen.taxiamigogl.TaxistaTrackingTest.dialogo;
import static com.teltafen.taxiamigogl.TaxistaTrackingTest.statusMensaje;
import static com.teltafen.taxiamigogl.TaxistaTrackingTest.toca;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer and menu actions of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MenuDrawerTest {

    /**
     * Before each test the backend is running with its seed restored, so a password or message
     * status changed by one test is back to its seeded value in the next. After each test the
     * app's services are ended.
     */
    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    /**
     * JUnit runs this before the rule's after(), so cierra acts while the screens and services are
     * still alive.
     */
    @After
    public void tearDown() {
        TaxistaTrackingTest.cierra();
    }

    /** The row of a list shown in a dialog, laid out as the user sees it. */
    static View fila(Dialog d, int lista, int posicion) {
        // The row is the ListView's laid-out child, so this index equals the adapter position only
        // while the list is unscrolled. If it is not laid out within 3 s, getChildAt returns null
        // and the caller's findViewById throws.
        ListView l = (ListView) d.findViewById(lista);
        DeviceHost.waitFor(() -> l.getChildCount() > posicion, 3000);
        return l.getChildAt(posicion);
    }

    /**
     * The dialog must hold both txtString and btnOK; the text is set first so that the tap on OK
     * reads it.
     */
    static void escribe(Dialog d, String texto) {
        ((EditText) d.findViewById(R.id.txtString)).setText(texto);
        d.findViewById(R.id.btnOK).performClick();
    }

    static void esperaToast(String texto) {
        // waitFor only reports a timeout and does not fail the test, so the assertion below turns
        // a timeout into a failure that shows the expected and the actual text. Only the latest
        // toast is compared, so a matching toast hidden behind a later one is missed.
        DeviceHost.waitFor(() -> texto.equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals(texto, ShadowToast.getTextOfLatestToast());
    }

    /** The toolbar's menu item, as the user taps it. */
    static MenuItem opcion(MainActivity main, int id) {
        // The item may not be inflated yet, hence the wait. performIdentifierAction dispatches it
        // as a tap, and the item is returned so the test can then check its icon.
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        DeviceHost.waitFor(() -> menu.findItem(id) != null, 3000);
        menu.performIdentifierAction(id, 0);
        return menu.findItem(id);
    }

    @Test
    public void bandejaDeEntradaMarcaElMensajeLeido() throws Exception {
        MainActivity main = abreTaxista();
        toca(main, "Buz\u00f3n");
        // Aceptar on this prompt opens the inbox; Cancelar on the same prompt (below) opens the
        // outbox.
        dialogo(R.id.lblMensaje, "Seleccione tipo de bandeja").findViewById(R.id.btnAceptarDialog).performClick();
        Dialog bandeja = dialogo(R.id.lblTitulo, "Bandeja de Entrada");
        View fila = fila(bandeja, R.id.listViewMensajes, 0);
        TextView enterado = (TextView) fila.findViewById(R.id.txtEnterado);
        assertEquals("*Pendiente", enterado.getText().toString());

        ListView l = (ListView) bandeja.findViewById(R.id.listViewMensajes);
        // Marking the row read changes its label at once, while the backend's status for message 1
        // follows later, which is why it is polled before the assert.
        l.performItemClick(fila, 0, 0);
        assertEquals("*Enterado", enterado.getText().toString());
        dialogo(R.id.lblMensaje, "Pase a la central por su tarjet\u00f3n actualizado.").findViewById(R.id.btnAceptarDialog).performClick();
        // The wait lets the backend catch up; the assert repeats the check so that a timeout fails
        // with the value actually found.
        DeviceHost.waitFor(() -> statusMensaje(1) == 3, 10000);
        assertEquals(3, statusMensaje(1));
    }

    @Test
    public void mensajeALaCentralQuedaEnLaBandejaDeSalida() throws Exception {
        MainActivity main = abreTaxista();
        toca(main, "Mensajes");
        Dialog usuarios = dialogo(R.id.txtNombre, "Laura");
        ListView l = (ListView) usuarios.findViewById(R.id.listViewUsuariosAdmin);
        l.performItemClick(fila(usuarios, R.id.listViewUsuariosAdmin, 0), 0, 0);
        escribe(dialogo(R.id.lblTitulo, "Enviar Mensaje"), "Llanta ponchada en Reforma");
        esperaToast("Mensaje enviado correctamente");

        toca(main, "Buz\u00f3n");
        dialogo(R.id.lblMensaje, "Seleccione tipo de bandeja").findViewById(R.id.btnCancelarDialog).performClick();
        View fila = fila(dialogo(R.id.lblTitulo, "Bandeja de Salida"), R.id.listViewMensajes, 0);
        assertEquals("Llanta ponchada en Reforma", ((TextView) fila.findViewById(R.id.txtCuerpoMensaje)).getText().toString());
        assertEquals("Laura R\u00edos Mena", ((TextView) fila.findViewById(R.id.txtNombreDeUsuario)).getText().toString());
    }

    @Test
    public void sugerenciaDelPasajero() throws Exception {
        MainActivity main = abrePasajero();
        toca(main, "Sugerencias");
        escribe(dialogo(R.id.lblTitulo, "Sugerencias"), "Más unidades en la noche");
        esperaToast("Mensaje enviado correctamente");
        // The suggestion is read back from the backend with these parameters, and the first entry
        // must be the one just sent, with the subject the app gave it.
        JSONArray enviados = new JSONArray(api("MensajeController/xhrObtieneBandejaDeEntrada/",
                "IMEI", IMEI_PASAJERO1, "Tipo", "2", "TipoDeUsuario", "1"));
        assertEquals("Más unidades en la noche", enviados.getJSONObject(0).getString("Mensaje"));
        assertEquals("Sugerencia", enviados.getJSONObject(0).getString("Asunto"));
    }

    @Test
    public void cambiaLaContraseniaDelTaxista() throws Exception {
        MainActivity main = abreTaxista();
        toca(main, "Contrase\u00f1a");
        escribe(dialogo(R.id.lblTitulo, "Cambiar Contrase\u00f1a"), "nueva77");
        esperaToast("Contrase\u00f1a de taxista1 actualizada");
        // Signing in with the new password must return the driver's _id 101, which proves the
        // change was stored and not only announced.
        assertEquals("101", new JSONObject(api("PasajeroController/xhrAutenticar/", "Usuario", "taxista1",
                "Password", "nueva77", "IMEI", IMEI_TAXISTA1, "TipoDeUsuario", "2")).getString("_id"));
    }

    @Test
    public void cerrarDesconectaYVuelveAlLogin() throws Exception {
        MainActivity main = abreTaxista();
        toca(main, "Cerrar");
        assertTrue(DeviceHost.waitFor(main::isFinishing, 10000));
        // After closing, driver 101 must be missing from the nearby taxis around the seed point
        // (19.433, -99.1325).
        JSONArray cercanos = new JSONObject(api("PasajeroController/xhrObtenTaxistasCercanos/19.433/-99.1325/"))
                .getJSONArray("features");
        for (int k = 0; k < cercanos.length(); k++)
            assertTrue(cercanos.getJSONObject(k).getJSONObject("properties").getInt("_id") != 101);

        // The old screens and services are ended first, so the fresh start from the splash shows
        // the login fragment only if the session really ended.
        TaxistaTrackingTest.cierra();
        MainActivity otra = DeviceHost.abreApp();
        assertTrue(otra.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof RegistroLoginFragment);
    }

    @Test
    public void sinPosicionElSOSLoAvisaYCerrarTerminaLaSesion() throws Exception {
        // This test uses the same landscape qualifier as the Launcher's taxi-driver role and signs
        // in by hand.
        RuntimeEnvironment.setQualifiers("+land");
        DeviceHost.prepare(IMEI_TAXISTA1, LAT, LON);
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // This comes after prepare because prepare's moveTo enables the GPS provider; switched off
        // here, S.O.S. cannot get a position.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");

        toca(main, "S.O.S");
        esperaToast("No se pudo obtener su posici\u00f3n");
        toca(main, "Cerrar");
        assertTrue(DeviceHost.waitFor(main::isFinishing, 10000));
    }

    @Test
    public void mapaFijoNoSigueAlGps() throws Exception {
        MainActivity main = abrePasajero();
        // After this first tap the icon is toggle_free and the map must ignore new fixes. The 1.5
        // s pause has a condition that is always false, since it waits for something not to
        // happen.
        MenuItem fijo = opcion(main, R.id.menu_item_cambiar_ubicacion);
        assertEquals(R.drawable.toggle_free, shadowOf(fijo.getIcon()).getCreatedFromResId());
        DeviceHost.moveTo(19.44, -99.14);
        DeviceHost.waitFor(() -> false, 1500);
        TrackingFragmentMap mapa = (TrackingFragmentMap) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertEquals(LAT, mapa.getPosicionMapa().latitude, 1e-9);

        // The second tap switches following back on, so the next fix to 19.44 must move the map
        // within 6 s.
        opcion(main, R.id.menu_item_cambiar_ubicacion);
        DeviceHost.moveTo(19.44, -99.14);
        DeviceHost.waitFor(() -> mapa.getPosicionMapa().latitude == 19.44, 6000);
        assertEquals(19.44, mapa.getPosicionMapa().latitude, 1e-9);
    }

    @Test
    public void taxisCercanosEnElMenuDerecho() throws Exception {
        MainActivity main = abrePasajero();
        opcion(main, R.id.menu_item_taxistas_cercanos);
        ListView derecho = (ListView) main.findViewById(R.id.list_view_right);
        DeviceHost.waitFor(() -> derecho.getAdapter() != null && derecho.getAdapter().getCount() == 2, 10000);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The frames of the drawer's slide: Robolectric draws nothing, so nothing else calls computeScroll.
        for (int k = 0; k < 60; k++) {
            // 60 frames of 16 ms advance about 960 ms of looper time, enough for the slide to
            // settle so that isDrawerOpen reports true.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertTrue(drawer.isDrawerOpen(derecho));
        // The row is built fresh from the adapter with no convertView, so the check does not
        // depend on the drawer's own layout.
        View primero = derecho.getAdapter().getView(0, null, derecho);
        assertEquals("Ra\u00fal Medina Soto", ((TextView) primero.findViewById(R.id.txtNombre)).getText().toString());
    }
}
