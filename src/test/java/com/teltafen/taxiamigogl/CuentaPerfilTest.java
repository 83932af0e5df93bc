/*
 * Robolectric tests of a logged-in passenger: the drawer options, the Perfil submenu, the welcome
 * sound toggle, profile editing, and adding then editing a contact, each checked against the
 * server through api. Every test starts from inicia, which opens the app on the pasajero1 phone.
 * filas, fila, toca and menu read and tap list rows the way a user would, and the other account
 * tests share them; every screen change here goes through toca.
 */
package com.teltafen.taxiamigogl;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_PASAJERO1;
import static com.teltafen.taxiamigogl.CuentaInicioTest.SONIDOS;
import static com.teltafen.taxiamigogl.CuentaInicioTest.dispositivo;
import static com.teltafen.taxiamigogl.CuentaInicioTest.pantalla;
import static com.teltafen.taxiamigogl.CuentaInicioTest.sonido;
import static com.teltafen.taxiamigogl.CuentaRegistroTest.toast;
import static com.teltafen.taxiamigogl.DeviceHost.escribe;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.api;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The passenger's drawer, profile menu, profile, password and contacts. */
@RunWith(RobolectricTestRunner.class)
public class CuentaPerfilTest {


    /**
     * Replaced when a test reopens the app.
     */
    private MainActivity main;

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    @Before
    public void inicia() throws Exception {
        // IMEI_PASAJERO1 is the device these tests find already showing the passenger options, so
        // no login step runs.
        dispositivo(IMEI_PASAJERO1);
        main = DeviceHost.abreApp();
        DeviceHost.esperaServicio(main);
    }

    /** The rows of a list as the user sees them: the text of the given view of each row. */
    static List<String> filas(ListView lista, int idTexto) {
        List<String> filas = new ArrayList<>();
        // Goes over every adapter item, not only the rows on screen, so rows scrolled out of view
        // still count.
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            filas.add(((TextView) fila(lista, i).findViewById(idTexto)).getText().toString());
        }
        return filas;
    }

    static View fila(ListView lista, int posicion) {
        // Asks the adapter for a new row with no recycled view, so each call inflates and binds
        // afresh instead of reading the ListView's children.
        return lista.getAdapter().getView(posicion, null, lista);
    }

    /** Taps the row that shows the given text. */
    static View toca(ListView lista, int idTexto, String texto) {
        int posicion = filas(lista, idTexto).indexOf(texto);
        View fila = fila(lista, posicion);
        // The position also serves as the item id passed to performItemClick.
        lista.performItemClick(fila, posicion, posicion);
        // The condition is never true, so this simply waits out the full 200 to let the click's
        // work finish.
        DeviceHost.waitFor(() -> false, 200);
        return fila;
    }

    static ListView menu(MainActivity main) {
        return (ListView) main.findViewById(R.id.left_drawer);
    }

    private void abrePerfil(String opcion) {
        toca(menu(main), R.id.txtNombre, "Perfil");
        toca((ListView) main.findViewById(R.id.listViewItems), R.id.txtNombre, opcion);
    }

    @Test
    public void elMenuDelPasajeroAbreSuPerfilYVuelveAlServicio() {
        assertEquals(List.of("Servicio", "Buzón", "Sugerencias", "S.O.S", "Mi Viaje", "Perfil", "Cerrar"),
                filas(menu(main), R.id.txtNombre));
        // Index 5 is Perfil in the list above.
        assertEquals("Visualiza tu perfil completo", filas(menu(main), R.id.txtDescripcion).get(5));

        toca(menu(main), R.id.txtNombre, "Perfil");
        assertTrue(pantalla(main) instanceof PerfilFragment);

        toca(menu(main), R.id.txtNombre, "Servicio");
        assertTrue(pantalla(main) instanceof TrackingFragmentMap);
    }

    @Test
    public void apagarElSonidoDeBienvenidaLoCallaAlVolverAEntrar() {
        toca(menu(main), R.id.txtNombre, "Perfil");
        ListView opciones = (ListView) main.findViewById(R.id.listViewItems);
        assertEquals(List.of("General", "Contraseña", "Contactos", "Sonido de bienvenida"), filas(opciones, R.id.txtNombre));

        ImageView icono = (ImageView) toca(opciones, R.id.txtNombre, "Sonido de bienvenida").findViewById(R.id.imgOpcion);
        // After the tap, the row's icon is the checkbox-on drawable and the preference holds
        // false. Because the read passes true as its default, false can only come from a write.
        assertEquals(R.drawable.abc_btn_check_to_on_mtrl_000, shadowOf(icono.getDrawable()).getCreatedFromResId());
        assertEquals("false", new UtileriasPreferences(main).ObtienePreferenceStringByKey("SonidoBienvenida", "true"));

        toca(menu(main), R.id.txtNombre, "Cerrar");
        // Cleared so that only sounds loaded by the reopen count.
        SONIDOS.clear();
        main = DeviceHost.abreApp();
        assertFalse(SONIDOS.contains(sonido(R.raw.pasajero)));
    }

    @Test
    public void editarElPerfilLoGuardaEnElServidor() throws Exception {
        abrePerfil("General");
        assertTrue(pantalla(main) instanceof ProfileFragment);
        // The form comes filled with the passenger's stored profile.
        assertEquals("Sofía", ((EditText) main.findViewById(R.id.txtNombre)).getText().toString());

        escribe(main, R.id.txtNumeroTelefono, "5599998888");
        main.findViewById(R.id.btnGuardar).performClick();

        assertEquals("El registro se guardo correctamente.", toast());
        assertTrue(pantalla(main) instanceof PerfilFragment);
        // The server's record for this IMEI now carries the new phone number.
        assertTrue(api("ServicioController/xhrObtieneIDPorIMEI/" + IMEI_PASAJERO1 + "/").contains("\"Telefono\":\"5599998888\""));
    }

    @Test
    public void unContactoSeAgregaYSeEdita() throws Exception {
        abrePerfil("Contactos");
        // A passenger with no contacts gets this toast when the list opens.
        assertEquals("No hay contactos disponibles para el usuario", toast());

        shadowOf(main).clickMenuItem(R.id.add_contacto);
        // The add item switches screens asynchronously, so the test waits for the form.
        DeviceHost.waitFor(() -> pantalla(main) instanceof RegistroContactosFragment, 2000);
        escribe(main, R.id.txtNombreCompleto, "Marta Luna");
        escribe(main, R.id.txtAlias, "Mamá");
        escribe(main, R.id.txtNumeroTelefono, "5511110000");
        escribe(main, R.id.txtCorreoElectronico, "marta@correo.example");
        main.findViewById(R.id.btnGuardar).performClick();
        ListView contactos = esperaContactos();
        assertEquals(List.of("Marta Luna"), filas(contactos, R.id.txtNombreCompleto));
        assertEquals(List.of("Mamá"), filas(contactos, R.id.txtAlias));

        toca(contactos, R.id.txtAlias, "Mamá");
        assertTrue(pantalla(main) instanceof RegistroContactosFragment);
        assertEquals("5511110000", ((EditText) main.findViewById(R.id.txtNumeroTelefono)).getText().toString());
        // When an existing contact is edited, the alias cannot take focus, while the phone number
        // can still be changed.
        assertFalse(main.findViewById(R.id.txtAlias).isFocusable());
        escribe(main, R.id.txtNumeroTelefono, "5522220000");
        main.findViewById(R.id.btnGuardar).performClick();
        assertEquals(List.of("Mamá"), filas(esperaContactos(), R.id.txtAlias));
        // 1001 is the id of pasajero1, whose contacts the server now lists with the updated phone
        // number.
        assertTrue(api("PasajeroController/xhrObtieneListaDeContactos", "_id", "1001")
                .contains("\"Telefono\":\"5522220000\""));
    }

    /** The contacts screen, once it has loaded its list. */
    private ListView esperaContactos() {
        // All three must hold (the right screen, the list view present and its adapter set), since
        // the list fills in only after a server call.
        DeviceHost.waitFor(() -> pantalla(main) instanceof ContactosFragment && main.findViewById(R.id.listViewContactos) != null
                && ((ListView) main.findViewById(R.id.listViewContactos)).getAdapter() != null, 10000);
        return (ListView) main.findViewById(R.id.listViewContactos);
    }
}
