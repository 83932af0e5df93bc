/*
 * Robolectric tests of the passenger account flows that need no login: registering from a new
 * phone through the agreement dialog, changing the password right after, and restoring an account
 * by user name. toast() is shared with the other account tests and waits for any toast. Callers
 * therefore reset ShadowToast first whenever an earlier toast could be returned.
 */
package com.teltafen.taxiamigogl;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.teltafen.taxiamigogl.CuentaInicioTest.dialogo;
import static com.teltafen.taxiamigogl.DeviceHost.escribe;
import static com.teltafen.taxiamigogl.DeviceHost.texto;
import static com.teltafen.taxiamigogl.CuentaInicioTest.dispositivo;
import static com.teltafen.taxiamigogl.CuentaInicioTest.pantalla;
import static com.teltafen.taxiamigogl.CuentaPerfilTest.menu;
import static com.teltafen.taxiamigogl.CuentaPerfilTest.toca;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Passenger registration with the agreement dialog, and restoring an account. */
@RunWith(RobolectricTestRunner.class)
public class CuentaRegistroTest {

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    /** Waits for a toast and returns its text. */
    static String toast() {
        // Returns null if no toast shows before the limit.
        DeviceHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void unTelefonoNuevoRegistraAlPasajeroTrasAceptarElContrato() throws Exception {
        dispositivo("350000000000201");
        MainActivity main = DeviceHost.abreApp();
        // pasajero1 already exists on the server, so the first save must be refused.
        DeviceHost.llenaRegistro(main, "pasajero1");

        main.findViewById(R.id.btnGuardar).performClick();
        // Saving first shows the agreement dialog, with the app's own title and text strings.
        assertEquals(main.getString(R.string.cluf), texto(dialogo(), R.id.lblTitulo));
        assertEquals(main.getString(R.string.cluf_message), texto(dialogo(), R.id.lblMensaje));
        dialogo().findViewById(R.id.btnAceptarDialog).performClick();
        assertEquals("El usuario ya se encuentra registrado, ingrese otro nombre de usuario.", toast());
        // The refusal keeps the user on the registration form.
        assertTrue(pantalla(main) instanceof ProfileFragment);

        escribe(main, R.id.txtUsuario, "anagil");
        main.findViewById(R.id.btnGuardar).performClick();
        DeviceHost.esperaServicio(main);
        // The server now ties this phone's IMEI to the new user name.
        assertTrue(api("ServicioController/xhrObtieneIDPorIMEI/350000000000201/").contains("\"Usuario\":\"anagil\""));
    }

    /** Change password (Perfil, Contraseña) for a passenger registered on this device. */
    @Test
    public void elPasajeroCambiaSuContraseniaSiDaLaActual() {
        dispositivo("350000000000203");
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.llenaRegistro(main, "anagil");
        main.findViewById(R.id.btnGuardar).performClick();
        DeviceHost.esperaServicio(main);
        toca(menu(main), R.id.txtNombre, "Perfil");
        toca((ListView) main.findViewById(R.id.listViewItems), R.id.txtNombre, "Contraseña");

        escribe(main, R.id.txtPassword, "equivocada");
        escribe(main, R.id.txtNewPassword, "nueva1");
        escribe(main, R.id.txtConfirmPassword, "nueva1");
        ShadowToast.reset(); // the registration's own toast is not the answer awaited here
        main.findViewById(R.id.btnGuardar).performClick();
        EditText actual = (EditText) main.findViewById(R.id.txtPassword);
        // Stops at whichever answer comes first; the assert then requires that answer to be the
        // field error.
        DeviceHost.waitFor(() -> actual.getError() != null || ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("El password capturado es incorrecto.", String.valueOf(actual.getError()));

        ShadowToast.reset();
        escribe(main, R.id.txtPassword, "clave1");
        // With the correct current password the change goes through and returns to the Perfil
        // menu.
        main.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Contraseña de anagil actualizada", toast());
        assertTrue(pantalla(main) instanceof PerfilFragment);
    }

    @Test
    public void restablecerCuentaAvisaYVuelveAlLogin() {
        dispositivo("350000000000202");
        MainActivity main = DeviceHost.abreApp();
        main.findViewById(R.id.txtRestablecer).performClick();
        // The restore screen opens asynchronously after the link tap.
        DeviceHost.waitFor(() -> pantalla(main) instanceof RestoreAccountFragment, 2000);

        escribe(main, R.id.txtUsuario, "nadie");
        main.findViewById(R.id.btnEnviar).performClick();
        // An unknown user gets a toast naming it and stays on the restore screen.
        assertEquals("El usuario nadie no existe", toast());
        assertTrue(pantalla(main) instanceof RestoreAccountFragment);

        ShadowToast.reset();
        escribe(main, R.id.txtUsuario, "pasajero1");
        main.findViewById(R.id.btnEnviar).performClick();
        // A known user is told where the password was sent and is then returned to the login.
        assertEquals("Su contraseña fue enviada a sofia.herrera@correo.example", toast());
        DeviceHost.waitFor(() -> pantalla(main) instanceof RegistroLoginFragment, 2000);
        assertTrue(pantalla(main) instanceof RegistroLoginFragment);
    }
}
