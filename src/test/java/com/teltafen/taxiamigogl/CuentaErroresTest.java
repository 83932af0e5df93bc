/*
 * Robolectric tests that drive MainActivity against the BackendStandIn server at the edges of the
 * account flows: the server stopped partway through, a phone with no device id, and an SOS sent by
 * a driver who has just logged in. Tests stop the server with BackendStandIn.stop, so the @After
 * method restarts it for the next test. Helpers come from the other account tests and from
 * ServicioOtroEquipo, which also plays a second device.
 */
package com.teltafen.taxiamigogl;

import android.widget.ListView;

import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.BackendStandIn;

import static com.teltafen.taxiamigogl.CuentaInicioTest.dispositivo;
import static com.teltafen.taxiamigogl.CuentaPerfilTest.menu;
import static com.teltafen.taxiamigogl.CuentaPerfilTest.toca;
import static com.teltafen.taxiamigogl.CuentaRegistroTest.toast;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The account paths at their edges: request errors, the fallback device id, the user after login. */
@RunWith(RobolectricTestRunner.class)
public class CuentaErroresTest {

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    @After
    public void cierra() throws Exception {
        BackendStandIn.ensureStarted();
    }

    @Test
    public void sinServidorElLoginYLosContactosMuestranSuError() throws Exception {
        dispositivo("350000000000301");
        MainActivity main = DeviceHost.abreApp();
        // Stopped after the app opens, so startup succeeds and only the login request meets the
        // closed port.
        BackendStandIn.stop();
        DeviceHost.escribe(main, R.id.txtUsuario, "pasajero1");
        DeviceHost.escribe(main, R.id.txtPassword, "pasa1001");
        main.findViewById(R.id.btnIniciarSesion).performClick();
        // The toast text doubles as the failure message.
        assertTrue(toast(), toast().contains("Connection refused"));

        BackendStandIn.ensureStarted();
        DeviceHost.iniciaSesion(main, "pasajero1", "pasa1001");
        toca(menu(main), R.id.txtNombre, "Perfil");
        BackendStandIn.stop();
        // Cleared so that toast() waits for the contacts error instead of returning an earlier
        // toast.
        ShadowToast.reset();
        toca((ListView) main.findViewById(R.id.listViewItems), R.id.txtNombre, "Contactos");
        assertEquals("Ocurrio un error al consultar los contactos.", toast());
    }

    @Test
    public void unTelefonoSinIdentificadorGuardaUnoYLoEnvia() throws Exception {
        // With a null id the app saves its own id in the IMEI preference, which is checked here as
        // 20 lowercase letters followed by 19 digits.
        dispositivo(null);
        MainActivity main = DeviceHost.abreApp();
        String imei = new UtileriasPreferences(main).ObtienePreferenceStringByKey("IMEI", "");
        assertTrue(imei, imei.matches("[a-z]{20}\\d{19}"));

        DeviceHost.iniciaSesion(main, "pasajero1", "pasa1001");
        // Login must send that saved id, since the server then maps it to pasajero1.
        assertTrue(api("ServicioController/xhrObtieneIDPorIMEI/" + imei + "/").contains("\"Usuario\":\"pasajero1\""));
    }

    @Test
    public void elSosDeUnTaxistaRecienEntradoLlevaSuNombreYNoLeAvisaAEl() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        dispositivo(ServicioOtroEquipo.IMEI_TAXISTA1);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");
        ServicioOtroEquipo taxista2 = new ServicioOtroEquipo(ServicioOtroEquipo.IMEI_TAXISTA2, 5000);
        // Messages that the second driver's device receives, filled in as they arrive.
        List<JSONObject> recibidos = taxista2.recibidos();
        try {
            ShadowToast.reset();

            toca(menu(main), R.id.txtNombre, "S.O.S");

            DeviceHost.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("unidad"), 10000);
            assertEquals("Alerta enviada a 1 unidad(es)", ShadowToast.getTextOfLatestToast());
            DeviceHost.waitFor(() -> !recibidos.isEmpty(), 5000);
            // The count of 1 means only the second driver was reached, so the sender is left out,
            // and the message names the sender.
            assertEquals("Raúl Medina Soto ha enviado una alerta de SOS", recibidos.get(0).getString("message"));
        } finally {
            // Closed in finally so the second device disconnects even when an assertion fails.
            taxista2.close();
        }
    }
}
