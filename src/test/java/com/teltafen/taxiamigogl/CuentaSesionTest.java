/*
 * Robolectric tests of logging in as a passenger and as a driver, including the driver checks that
 * block the login or show notices first. cambiaTaxista edits the seeded driver records inside
 * BackendStandIn through reflection, and those edits last until BackendStandIn.reset. intenta
 * submits the login form and waits for the first visible answer. The driver tests run in landscape
 * and on the driver's IMEI.
 */
package com.teltafen.taxiamigogl;

import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import standin.BackendStandIn;

import static com.teltafen.taxiamigogl.CuentaInicioTest.dialogo;
import static com.teltafen.taxiamigogl.DeviceHost.texto;
import static com.teltafen.taxiamigogl.CuentaInicioTest.dispositivo;
import static com.teltafen.taxiamigogl.CuentaInicioTest.pantalla;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Login for a passenger and for a driver, with the driver checks on the login path. */
@RunWith(RobolectricTestRunner.class)
public class CuentaSesionTest {

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    /**
     * Changes a seeded driver in the stand-in's data (drivers are registered at a central, so the
     * API has no call for it).
     */
    static void cambiaTaxista(String usuario, String campo, JsonElement valor) throws Exception {
        // Calls the static datos() of BackendStandIn, then reads its taxistas field as a JsonArray
        // of driver objects.
        Method datos = BackendStandIn.class.getDeclaredMethod("datos");
        datos.setAccessible(true);
        Object d = datos.invoke(null);
        Field taxistas = d.getClass().getDeclaredField("taxistas");
        taxistas.setAccessible(true);
        for (JsonElement t : (JsonArray) taxistas.get(d)) {
            // Every driver whose Usuario matches gets the field set; add replaces an existing
            // member, and when nothing matches nothing changes.
            if (usuario.equals(((JsonObject) t).get("Usuario").getAsString())) {
                ((JsonObject) t).add(campo, valor);
            }
        }
    }

    /** Fills the login form and taps "Iniciar sesión"; returns once a toast, a dialog or a field error shows. */
    static void intenta(MainActivity main, String usuario, String password) {
        // Cleared so that an earlier toast cannot end the wait.
        ShadowToast.reset();
        // Remembered so that only a dialog opened by this attempt ends the wait.
        Dialog anterior = dialogo();
        DeviceHost.escribe(main, R.id.txtUsuario, usuario);
        EditText txtPassword = (EditText) main.findViewById(R.id.txtPassword);
        // Set directly with its error cleared, so an error left from a previous attempt cannot end
        // the wait early.
        txtPassword.setText(password);
        txtPassword.setError(null);
        main.findViewById(R.id.btnIniciarSesion).performClick();
        DeviceHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || txtPassword.getError() != null
                || dialogo() != anterior && dialogo().isShowing() && dialogo().findViewById(R.id.lblMensaje) != null, 10000);
    }

    @Test
    public void unPasajeroIniciaSesionDesdeUnTelefonoNuevo() {
        dispositivo("350000000000101");
        MainActivity main = DeviceHost.abreApp();

        DeviceHost.iniciaSesion(main, "pasajero1", "pasa1001");

        // The stored login holds the passenger's id 1001 and the passenger type.
        assertEquals(1001, new UtileriasPreferences(main).ObtieneUsuarioLogin().getId());
        assertEquals(TipoUsuario.Pasajero, new UtileriasPreferences(main).ObtieneUsuarioLogin().getTipoUsuario());
    }

    @Test
    public void unTaxistaIniciaSesionEnSuTelefono() {
        RuntimeEnvironment.setQualifiers("+land");
        dispositivo(ServicioOtroEquipo.IMEI_TAXISTA1);
        MainActivity main = DeviceHost.abreApp();

        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");

        assertEquals(101, new UtileriasPreferences(main).ObtieneUsuarioLogin().getId());
        assertEquals(TipoUsuario.Taxista, new UtileriasPreferences(main).ObtieneUsuarioLogin().getTipoUsuario());
        // After login, the drawer shows the driver options instead of the passenger ones.
        assertEquals(List.of("Saldos", "Buzón", "Mensajes", "S.O.S", "Contraseña", "Cerrar"),
                CuentaPerfilTest.filas(CuentaPerfilTest.menu(main), R.id.txtNombre));
    }

    @Test
    public void unTaxistaInactivoSinUnidadesSuspendidoOSinSaldoNoEntra() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        dispositivo(ServicioOtroEquipo.IMEI_TAXISTA1);
        MainActivity main = DeviceHost.abreApp();

        intenta(main, "taxista1", "otra");
        // A wrong password is reported as an error on the password field, not as a toast.
        assertEquals("La contraseña proporcinada no es correcta",
                ((EditText) main.findViewById(R.id.txtPassword)).getError().toString());

        // Activo 0 gets the deactivated toast.
        cambiaTaxista("taxista1", "Activo", new JsonPrimitive(0));
        intenta(main, "taxista1", "taxi101");
        assertEquals("Su usuario se encuentra desactivado, reportelo a su central", ShadowToast.getTextOfLatestToast());

        cambiaTaxista("taxista1", "Activo", new JsonPrimitive(1));
        // With Activo back at 1, an empty Taxis list gets the no-units toast.
        cambiaTaxista("taxista1", "Taxis", new JsonArray());
        intenta(main, "taxista1", "taxi101");
        assertEquals("Su usuario no tiene unidades activas asignadas", ShadowToast.getTextOfLatestToast());

        // Restores the seeded data so that the empty Taxis list does not carry over into the
        // suspension check.
        BackendStandIn.reset();
        cambiaTaxista("taxista1", "Suspendido", new JsonPrimitive(1));
        // The Motivo text becomes the suspension dialog's message.
        cambiaTaxista("taxista1", "Motivo", new JsonPrimitive("Adeudo con la central"));
        intenta(main, "taxista1", "taxi101");
        assertEquals("Suspendido", texto(dialogo(), R.id.lblTitulo));
        assertEquals("Adeudo con la central", texto(dialogo(), R.id.lblMensaje));
        dialogo().findViewById(R.id.btnAceptarDialog).performClick();

        BackendStandIn.reset();
        // Reset again so that only the zero balance differs from the seeded driver.
        cambiaTaxista("taxista1", "Saldo", new JsonPrimitive(0));
        intenta(main, "taxista1", "taxi101");
        assertEquals("Saldo", texto(dialogo(), R.id.lblTitulo));
        assertTrue(texto(dialogo(), R.id.lblMensaje).startsWith(" Su saldo es de: 0 "));
        dialogo().findViewById(R.id.btnAceptarDialog).performClick();

        // Waits out 300 with no condition, then checks that the user stayed on the login with no
        // stored session (id 0).
        DeviceHost.waitFor(() -> false, 300);
        assertTrue(pantalla(main) instanceof RegistroLoginFragment);
        assertEquals(0, new UtileriasPreferences(main).ObtieneUsuarioLogin().getId());
    }

    @Test
    public void unTaxistaSinVencimientoDeLicenciaEntraSinAviso() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        dispositivo(ServicioOtroEquipo.IMEI_TAXISTA1);
        MainActivity main = DeviceHost.abreApp();
        // A null license expiry must produce no license notice.
        cambiaTaxista("taxista1", "VencimientoLicencia", JsonNull.INSTANCE);

        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");

        assertEquals(101, new UtileriasPreferences(main).ObtieneUsuarioLogin().getId());
    }

    @Test
    public void elCumpleaniosYLaLicenciaAvisanAntesDeEntrar() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");
        dispositivo(ServicioOtroEquipo.IMEI_TAXISTA1);
        MainActivity main = DeviceHost.abreApp();
        // Start of today forty years ago, in epoch seconds, so that today is the birthday.
        cambiaTaxista("taxista1", "FechaDeNacimiento", new JsonPrimitive(LocalDate.now().minusYears(40).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()));
        // Now plus 10 days and an hour, in epoch seconds: 10 × 86400 + 3600 = 867600 seconds
        // ahead, so the days left still read 10 after the time the test itself takes.
        cambiaTaxista("taxista1", "VencimientoLicencia", new JsonPrimitive(System.currentTimeMillis() / 1000 + 10 * 86400 + 3600));

        intenta(main, "taxista1", "taxi101");
        assertEquals("Felicidades", texto(dialogo(), R.id.lblTitulo));
        assertTrue(texto(dialogo(), R.id.lblMensaje).endsWith("le desea un ¡Feliz Cumpleaños!"));
        // Dismissing the birthday notice brings up the license notice.
        dialogo().findViewById(R.id.btnAceptarDialog).performClick();

        assertEquals("Licencia", texto(dialogo(), R.id.lblTitulo));
        assertTrue(texto(dialogo(), R.id.lblMensaje).endsWith("le restan 10 dia(s)"));
        // Both notices show while the login screen is still current, and the app moves on only
        // afterwards.
        assertTrue(pantalla(main) instanceof RegistroLoginFragment);
        DeviceHost.esperaServicio(main);
    }
}
