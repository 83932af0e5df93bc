/*
 * Robolectric tests that open MainActivity signed in as a taxi driver and check each feature
 * twice: on the screen, and through direct `api` calls to the backend. Each test opens the app
 * with `abreTaxista`, then acts through a button, a drawer entry or a message pushed from a second
 * device (`otroEquipo`). It then waits, with a timeout, for a banner, dialog, toast or map
 * overlay. `otroEquipo` is static state shared between a test and `tearDown`, which runs `cierra`
 * after every test.
 */
package com.teltafen.taxiamigogl;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.teltafen.taxiamigogl.model.DrawerItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_TAXISTA1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_TAXISTA2;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_PASAJERO1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The driver's side of the tracking screen: status switch, balance, position and base banners, SOS, call-center messages. */
@RunWith(RobolectricTestRunner.class)
public class TaxistaTrackingTest {

    /**
     * Start position given to `DeviceHost.prepare`; `recibeSOSYTrazaLaRutaHastaElTaxista` expects
     * the SOS route to begin at `LAT`.
     */
    static final double LAT = 19.4330, LON = -99.1325;
    /**
     * Set only by tests that need a second peer and stays null otherwise, which is why `cierra`
     * checks it.
     */
    static ServicioOtroEquipo otroEquipo;

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    @After
    public void tearDown() {
        // Runs after failing tests too, so a socket or service from one test never reaches the
        // next.
        cierra();
    }

    /** Closes the other device's socket and the app's services while this test's application still holds their receivers. */
    static void cierra() {
        if (otroEquipo != null) otroEquipo.close();
        // Cleared so a later test that opens no peer does not close this one again.
        otroEquipo = null;
        DeviceHost.terminaServicios();
    }

    // ---- shared helpers (also used by MenuDrawerTest) ----

    static MainActivity abreTaxista() {
        // The "+" prefix adds landscape to the current qualifiers; it must happen before `abreApp`
        // creates the activity.
        RuntimeEnvironment.setQualifiers("+land");
        // `prepare` comes before `abreApp` so the app starts with the driver's IMEI and position.
        DeviceHost.prepare(IMEI_TAXISTA1, LAT, LON);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");
        return main;
    }

    static MainActivity abrePasajero() {
        DeviceHost.prepare(IMEI_PASAJERO1, LAT, LON);
        MainActivity main = DeviceHost.abreApp();
        // The splash signs a registered device in by its IMEI.
        DeviceHost.esperaServicio(main);
        return main;
    }

    /**
     * Clicks every entry whose name equals `opcion`, passing the position as the id; no match
     * means no click and no error, so a misspelt option only shows up as a later timeout.
     */
    static void toca(MainActivity main, String opcion) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int k = 0; k < drawer.getAdapter().getCount(); k++)
            if (((DrawerItem) drawer.getAdapter().getItem(k)).getName().equals(opcion)) drawer.performItemClick(null, k, k);
    }

    /** Waits for a shown dialog holding the view and text, and returns it. */
    static Dialog dialogo(int id, String texto) {
        // Checks `isShowing` first, so a dismissed dialog that still holds the text is not
        // matched; the view must be a `TextView` that contains, not equals, `texto`.
        return DeviceHost.esperaDialogo(d -> {
            View v = d.isShowing() ? d.findViewById(id) : null;
            return v instanceof TextView && ((TextView) v).getText().toString().contains(texto);
        }, 15000, "no dialog shows \"" + texto + "\"");
    }

    static String banner(MainActivity main) {
        return ((TextView) main.findViewById(R.id.txtBanner)).getText().toString();
    }

    static void esperaBanner(MainActivity main, String texto) {
        // The result of `waitFor` is ignored; the assertion that follows fails with the banner's
        // actual text as its message.
        DeviceHost.waitFor(() -> banner(main).contains(texto), 15000);
        assertTrue(banner(main), banner(main).contains(texto));
    }

    static GoogleMap mapa(MainActivity main) {
        // A one-slot array lets the callback hand the map out; after the 1 s wait this returns
        // null if the callback has not come.
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) main.findViewById(R.id.mapgoogle)).getMapAsync(g -> m[0] = g);
        DeviceHost.waitFor(() -> m[0] != null, 1000);
        return m[0];
    }

    // ---- jobs ----

    @Test
    public void cambiaLibreOcupado() throws Exception {
        MainActivity main = abreTaxista();
        esperaBanner(main, "Usted Esta Libre");
        ImageButton status = (ImageButton) main.findViewById(R.id.imgBtnStatus);

        // The first click turns the driver busy; the server reports "1" for busy and "2" for free,
        // and while busy the button shows `btnlibre`.
        status.performClick();
        esperaBanner(main, "Usted Esta Ocupado");
        assertEquals("1", api("TaxistaController/xhrObtieneEstatusOcupadoDelTaxista/" + IMEI_TAXISTA1 + "/"));
        assertEquals(R.drawable.btnlibre, shadowOf(status.getDrawable()).getCreatedFromResId());

        status.performClick();
        esperaBanner(main, "Usted Esta Libre");
        assertEquals("2", api("TaxistaController/xhrObtieneEstatusOcupadoDelTaxista/" + IMEI_TAXISTA1 + "/"));
    }

    @Test
    public void avisaSaldoBajoYLoMuestraEnElMenu() throws Exception {
        // Runs 25 charges before the app opens; the test expects the login dialog to show 5
        // services and one more charge to show 4.
        for (int k = 0; k < 25; k++) api("TaxistaController/xhrActualizaSaldoTaxista/", "IMEI", IMEI_TAXISTA1);
        MainActivity main = abreTaxista();
        dialogo(R.id.lblMensaje, "Su saldo es de: 5 servicio(s), \n pase a la central a recargar")
                .findViewById(R.id.btnAceptarDialog).performClick();

        api("TaxistaController/xhrActualizaSaldoTaxista/", "IMEI", IMEI_TAXISTA1);
        // The "Saldos" entry reads the balance again, after the extra charge.
        toca(main, "Saldos");
        dialogo(R.id.lblMensaje, "Su saldo es de: 4 servicio(s)");
    }

    @Test
    public void subeSuPosicionYMuestraSuBase() throws Exception {
        MainActivity main = abreTaxista();
        esperaBanner(main, "Usted Esta Libre");
        // Moves the device into a point the test expects inside a base, so the banner adds the
        // base name and queue place 1.
        DeviceHost.moveTo(19.4361, -99.1419);
        esperaBanner(main, "Usted Esta Libre, En Sitio Alameda Lugar 1");
        // Checks at the same point that the server holds the upload: the first nearby taxi is
        // driver 101 at distance 0.
        JSONObject cercano = new JSONObject(api("PasajeroController/xhrObtenTaxistasCercanos/19.4361/-99.1419/"))
                .getJSONArray("features").getJSONObject(0).getJSONObject("properties");
        assertEquals(101, cercano.getInt("_id"));
        assertEquals(0, cercano.getInt("Distancia"));
    }

    @Test
    public void desconectadoEnElServidorCierraLaApp() throws Exception {
        MainActivity main = abreTaxista();
        esperaBanner(main, "Usted Esta Libre");
        // The disconnection is made on the server, not in the app, so the app must notice it by
        // itself, hide the status button and finish.
        api("TaxistaController/xhrCambiaStatus/", "IMEI", IMEI_TAXISTA1, "Status", "0");
        esperaBanner(main, "Usted Esta Desconectado");
        assertEquals(View.INVISIBLE, main.findViewById(R.id.imgBtnStatus).getVisibility());
        assertTrue(DeviceHost.waitFor(main::isFinishing, 15000));
    }

    @Test
    public void recibeSOSYTrazaLaRutaHastaElTaxista() throws Exception {
        // The alert is created first so its id can travel in the pushed message under "sos".
        int idSOS = Integer.parseInt(api("PasajeroController/xhrEnviarMensajesSOS/",
                "IMEI", IMEI_TAXISTA2, "Latitud", "19.435", "Longitud", "-99.131", "idServicio", "0"));
        MainActivity main = abreTaxista();
        otroEquipo = new ServicioOtroEquipo(IMEI_TAXISTA2);
        JSONObject sos = new JSONObject().put("IMEI", IMEI_TAXISTA2 + "-101").put("idDes", 101).put("msg", 2000)
                .put("message", "Elena Vargas Ruiz ha enviado una alerta de SOS").put("subject", "SOS")
                .put("sender", new JSONObject("{Nombre:'Elena',Apellidos:'Vargas Ruiz',Taxis:[{NumeroEconomico:'TX-102'}],Foto:''}"))
                .put("latitud", 19.435).put("longitud", -99.131).put("TipoOri", 1).put("TipoDes", 1).put("sos", idSOS);
        otroEquipo.envia(sos);

        // The dialog is found by the sender's full name; the taxi line comes from
        // `sender.Taxis[0].NumeroEconomico`.
        Dialog alerta = dialogo(R.id.txtDialogInfoSOSNombre, "Elena Vargas Ruiz");
        assertEquals("Taxi: TX-102", ((TextView) alerta.findViewById(R.id.txtDialogInfoSOSTaxi)).getText().toString());
        alerta.findViewById(R.id.btnDialogInfoSOSSi).performClick();

        GoogleMap mapa = mapa(main);
        // The route polyline appears only after the driver accepts; wait up to 10 s for it.
        DeviceHost.waitFor(() -> !mapa.getPolylines().isEmpty(), 10000);
        Marker marca = null, propia = null;
        // Exact double comparison works because the marker gets the same literals that were sent.
        // Every other marker is taken as the driver's own; if there are several, the last one
        // wins.
        for (Marker m : mapa.getMarkers())
            if (m.getPosition().latitude == 19.435 && m.getPosition().longitude == -99.131) marca = m;
            else propia = m;
        assertTrue("no marker at the SOS position", marca != null);
        Polyline ruta = mapa.getPolylines().get(0);
        assertEquals(Color.RED, ruta.getColor());
        // The route runs from the driver's start position to the SOS point, so its first latitude
        // is `LAT` and its last longitude is -99.131.
        assertEquals(LAT, ruta.getPoints().get(0).latitude, 1e-6);
        assertEquals(-99.131, ruta.getPoints().get(ruta.getPoints().size() - 1).longitude, 1e-6);

        // Tapping the SOS marker ends the alert; the map stays usable afterwards.
        mapa.clickMarker(marca);
        dialogo(R.id.lblMensaje, "Desea cancelar la alerta de S.O.S").findViewById(R.id.btnAceptarDialog).performClick();
        // Confirming removes the route and the SOS marker; the click on the driver's own marker
        // must then go through without error.
        assertTrue(mapa.getPolylines().isEmpty());
        assertTrue(!mapa.getMarkers().contains(marca));
        mapa.clickMarker(propia);
    }

    @Test
    public void enviaSOSALosTaxistasCercanosYLlamaAl911() throws Exception {
        MainActivity main = abreTaxista();
        otroEquipo = new ServicioOtroEquipo(IMEI_TAXISTA2);
        // The test keeps polling this same list, so it must fill as messages reach the second
        // driver.
        List<JSONObject> taxista2 = otroEquipo.recibidos();
        toca(main, "S.O.S");

        assertTrue(DeviceHost.waitFor(() -> !taxista2.isEmpty(), 15000));
        // The first message received is the SOS: code 2000, from driver 101, with the sender's
        // first name.
        JSONObject sos = taxista2.get(0);
        assertEquals(2000, sos.getInt("msg"));
        assertEquals(101, sos.getInt("idOri"));
        assertEquals("Raúl", sos.getJSONObject("sender").getString("Nombre"));
        // The toast counts one unit, the only other driver connected.
        assertEquals("Alerta enviada a 1 unidad(es)", ShadowToast.getTextOfLatestToast());
        // The alert id from the message must exist on the server with one tracking feature.
        JSONArray alerta = new JSONObject(api("EmergenciaController/xhrObtieneTracking/" + sos.getInt("sos") + "/"))
                .getJSONArray("features");
        assertEquals(1, alerta.length());
        // After sending, the app starts a call intent to 911; `getNextStartedActivity` returns the
        // next recorded intent.
        Intent llamada = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, llamada.getAction());
        assertEquals("tel:911", llamada.getDataString());
    }

    @Test
    public void muestraElMensajeDeLaCentralYMarcaSuLectura() throws Exception {
        // Saves a type-1 message for driver 101; its id (`lastId`) then goes into the pushed
        // message with code 1000.
        int id = new JSONArray(api("MensajeController/xhrGuardar/", "idUsuario", "1", "NombreDeUsuario", "Laura Ríos Mena",
                "Mensaje", "Reporte en la base", "Asunto", "Central", "arrayIdTaxistas", "[{\"idTaxista\":101}]", "Tipo", "1"))
                .getJSONObject(0).getInt("lastId");
        MainActivity main = abreTaxista();
        otroEquipo = new ServicioOtroEquipo("central");
        otroEquipo.envia(new JSONObject().put("msg", 1000).put("IMEI", "central").put("idDes", 101).put("TipoOri", 2)
                .put("TipoDes", 1).put("message", "Reporte en la base").put("subject", "Central").put("idMsg", id));

        Dialog aviso = dialogo(R.id.lblMensaje, "Reporte en la base");
        assertEquals("Central", ((TextView) aviso.findViewById(R.id.lblTitulo)).getText().toString());
        // Status goes to 2 once the dialog shows and to 3 after Aceptar; the `assertEquals` calls
        // report the value if a wait times out.
        DeviceHost.waitFor(() -> statusMensaje(id) == 2, 10000);
        assertEquals(2, statusMensaje(id));
        aviso.findViewById(R.id.btnAceptarDialog).performClick();
        DeviceHost.waitFor(() -> statusMensaje(id) == 3, 10000);
        assertEquals(3, statusMensaje(id));
    }

    /** The message's status in the driver's inbox, as the app reads it (2 received, 3 read). */
    static int statusMensaje(int id) throws Exception {
        // Reads the inbox as a driver (`TipoDeUsuario` 2) for type-1 messages; returns -1 when the
        // message is not listed.
        JSONArray bandeja = new JSONArray(api("MensajeController/xhrObtieneBandejaDeEntrada/", "IMEI", IMEI_TAXISTA1, "Tipo", "1", "TipoDeUsuario", "2"));
        for (int k = 0; k < bandeja.length(); k++)
            if (bandeja.getJSONObject(k).getInt("_id") == id) return bandeja.getJSONObject(k).getInt("Status");
        return -1;
    }
}
