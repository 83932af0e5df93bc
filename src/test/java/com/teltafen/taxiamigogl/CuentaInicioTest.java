/*
 * Robolectric tests of app start from SplashActivity. They check which login screen and drawer a
 * device gets from its IMEI, which welcome sound loads, and that the socket service starts. They
 * also check that the welcome player is released, that a missing player does not stop startup, and
 * that denying location closes the app. dispositivo prepares the device through DeviceHost and
 * installs a media-info provider that records every sound loaded into SONIDOS; the other static
 * helpers are reused by the other account tests.
 */
package com.teltafen.taxiamigogl;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.teltafen.taxiamigogl.servicios.SocketIOService;
import com.teltafen.taxiamigogl.utilerias.PlaySound;
import com.teltafen.taxiamigogl.utilerias.Util;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_TAXISTA1;
import static com.teltafen.taxiamigogl.DeviceHost.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start from the splash: device type by IMEI, welcome sound, socket service, main screen. */
@RunWith(RobolectricTestRunner.class)
public class CuentaInicioTest {

    /**
     * Fixed position handed to DeviceHost.prepare for every device these tests create.
     */
    static final double LAT = 19.4330, LON = -99.1325;

    /** The sounds the app has loaded to play, as media data sources. */
    static final List<DataSource> SONIDOS = new ArrayList<>();

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    /** The device's part, recording each sound the app loads. */
    static void dispositivo(String imei) {
        DeviceHost.prepare(imei, LAT, LON);
        SONIDOS.clear();
        // Each loaded source is recorded, and its player gets a 200 ms track with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            SONIDOS.add(ds);
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
    }

    static DataSource sonido(int raw) {
        // Builds the resource URI of a raw sound so that it compares equal to what SONIDOS
        // recorded for it.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                Uri.parse("android.resource://com.teltafen.taxiamigogl/" + raw));
    }

    static Fragment pantalla(MainActivity main) {
        // The screen currently shown is the fragment in content_frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static Dialog dialogo() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void unTelefonoDeTaxistaAbreElLoginDeTaxistaConSuSonidoYElSocket() {
        RuntimeEnvironment.setQualifiers("+land");
        dispositivo(IMEI_TAXISTA1);

        MainActivity main = DeviceHost.abreApp();

        assertTrue(pantalla(main) instanceof RegistroLoginFragment);
        assertNotNull(main.findViewById(R.id.lblCLUF));
        assertNull(main.findViewById(R.id.txtRegistrarme));
        // Before a driver logs in, the drawer holds only Cerrar.
        assertEquals(List.of("Cerrar"), CuentaPerfilTest.filas(CuentaPerfilTest.menu(main), R.id.txtNombre));
        assertEquals(List.of(sonido(R.raw.taxista)), SONIDOS);
        // DeviceHost.SERVICIOS is looked up by service class, and the entry must be a
        // SocketIOService.
        assertTrue(DeviceHost.SERVICIOS.get(SocketIOService.class) instanceof SocketIOService);
    }

    @Test
    public void elSonidoDeBienvenidaSueltaSuReproductorAlTerminar() throws Exception {
        dispositivo("350000000000079");
        SplashActivity splash = DeviceHost.abre(SplashActivity.class, null);
        MediaPlayer[] reproductor = new MediaPlayer[1];
        // Waits until the splash holds a player that has moved past PREPARED, which means playback
        // began.
        assertTrue(DeviceHost.waitFor(() -> (reproductor[0] = reproductor(splash)) != null
                && shadowOf(reproductor[0]).getState() != ShadowMediaPlayer.State.PREPARED, 15000));

        // 300 ms outlasts the 200 ms track the provider gave, so completion runs and the player
        // ends up released (END).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(reproductor[0]).getState());
    }

    @Test
    public void sinReproductorParaElSonidoDeBienvenidaElInicioSigue() {
        dispositivo("350000000000079");
        // With no media info for any source the player cannot prepare, yet startup must still
        // reach the login.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> null);

        assertTrue(pantalla(DeviceHost.abreApp()) instanceof RegistroLoginFragment);
    }

    /** The welcome sound's player as the splash holds it, null before it plays. */
    private static MediaPlayer reproductor(SplashActivity splash) throws Exception {
        // Reads the splash's private _Utilerias field and then the _playSound field inside it,
        // since the player is reachable no other way.
        Field util = SplashActivity.class.getDeclaredField("_Utilerias");
        util.setAccessible(true);
        Field sonido = Util.class.getDeclaredField("_playSound");
        sonido.setAccessible(true);
        PlaySound playSound = (PlaySound) sonido.get(util.get(splash));
        return playSound == null ? null : playSound.getSound();
    }

    @Test
    public void unTelefonoNuevoAbreElLoginDePasajeroConSusTresEnlaces() {
        dispositivo("350000000000077");

        MainActivity main = DeviceHost.abreApp();

        assertTrue(pantalla(main) instanceof RegistroLoginFragment);
        // The agreement label appears only on the driver's login, and the three passenger links
        // only on the passenger's.
        assertNull(main.findViewById(R.id.lblCLUF));
        for (int enlace : new int[]{R.id.txtRegistrarme, R.id.txtRestablecer, R.id.txtSoyTaxista}) {
            assertTrue(main.findViewById(enlace).isShown());
        }
        assertEquals(List.of(sonido(R.raw.pasajero)), SONIDOS);
        assertTrue(DeviceHost.SERVICIOS.containsKey(SocketIOService.class));
    }

    @Test
    public void sinElPermisoDeUbicacionLaAppSeCierra() {
        dispositivo("350000000000079");
        // Denied up front so that the splash has to request the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SplashActivity splash = DeviceHost.abre(SplashActivity.class, null);
        ShadowActivity.PermissionsRequest pedido = shadowOf(splash).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);

        // the user denies it
        splash.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});

        // The denial ends the splash activity.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void soyTaxistaMuestraElImeiDelTelefono() {
        dispositivo("350000000000078");
        MainActivity main = DeviceHost.abreApp();

        main.findViewById(R.id.txtSoyTaxista).performClick();

        assertEquals("Como ser Taxista", texto(dialogo(), R.id.lblTitulo));
        // The message carries the device's IMEI on a line of its own.
        assertTrue(texto(dialogo(), R.id.lblMensaje).contains("\n350000000000078\n"));
    }
}
