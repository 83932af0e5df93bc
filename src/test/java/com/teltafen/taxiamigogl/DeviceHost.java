package com.teltafen.taxiamigogl;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part that Robolectric leaves to its host: the device id, the granted permissions,
 * a GPS fix, playable sounds and the app reported as the foreground process. Shared by the tests
 * and the launcher; the app's own code runs unchanged on top of it.
 */
public final class DeviceHost {

    /** The services the system has created for the app, by class. */
    public static final Map<Class<?>, Service> SERVICIOS = new HashMap<>();
    /** The screens the app has opened; their fragments' receivers stay registered until they are destroyed. */
    private static final List<ActivityController<?>> PANTALLAS = new ArrayList<>();
    private static int startId;

    private DeviceHost() {
    }

    public static Application prepare(String imei, double latitud, double longitud) {
        terminaServicios();
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId(imei);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(200, 0));
        enPrimerPlano(true);
        moveTo(latitud, longitud);
        return app;
    }

    /** What Util.isForeground reads: the app's process in front or not. */
    public static void enPrimerPlano(boolean primerPlano) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo proceso = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), new String[]{app.getPackageName()});
        proceso.importance = primerPlano ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(proceso));
    }

    /**
     * Starts the app as the launcher icon does: SplashActivity, then the MainActivity it opens
     * (the backend must answer). Returns MainActivity, resumed.
     */
    public static MainActivity abreApp() {
        SplashActivity splash = abre(SplashActivity.class, null);
        final Intent[] siguiente = new Intent[1];
        if (!waitFor(() -> (siguiente[0] = shadowOf(splash).getNextStartedActivity()) != null, 30000)) {
            throw new AssertionError("SplashActivity did not open MainActivity");
        }
        MainActivity main = abre(MainActivity.class, siguiente[0]);
        // as on a phone, the socket the splash started is connected before anyone writes to it
        if (!waitFor(() -> {
            Service servicio = SERVICIOS.get(com.teltafen.taxiamigogl.servicios.SocketIOService.class);
            if (servicio == null) {
                return false;
            }
            java.lang.reflect.Field campo = servicio.getClass().getDeclaredField("oSocketIO");
            campo.setAccessible(true);
            com.github.nkzawa.socketio.client.Socket socket = (com.github.nkzawa.socketio.client.Socket) campo.get(servicio);
            return socket != null && socket.connected();
        }, 15000)) {
            throw new AssertionError("the app's socket did not connect");
        }
        return main;
    }

    /** Opens a screen with this intent (null: none), resumed; terminaServicios closes it. */
    public static <T extends Activity> T abre(Class<T> pantalla, Intent intent) {
        ActivityController<T> controlador = Robolectric.buildActivity(pantalla, intent).setup();
        PANTALLAS.add(controlador);
        return controlador.get();
    }

    /** The user fills the login form and taps "Iniciar sesión", then accepts any notice it shows. */
    public static void iniciaSesion(MainActivity main, String usuario, String password) {
        escribe(main, R.id.txtUsuario, usuario);
        escribe(main, R.id.txtPassword, password);
        main.findViewById(R.id.btnIniciarSesion).performClick();
        esperaServicio(main);
    }

    /** Accepts each notice (agreement, birthday, licence) until the Servicio screen is shown. */
    public static TrackingFragmentMap esperaServicio(MainActivity main) {
        if (!waitFor(() -> {
            android.app.Dialog dialogo = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (dialogo != null && dialogo.isShowing() && dialogo.findViewById(R.id.btnAceptarDialog) != null) {
                dialogo.findViewById(R.id.btnAceptarDialog).performClick();
            }
            return main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TrackingFragmentMap;
        }, 30000)) {
            throw new AssertionError("the Servicio screen was not reached");
        }
        waitFor(() -> false, 300);
        return (TrackingFragmentMap) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The user opens the registration form from the login screen and fills it, not yet saved. */
    public static void llenaRegistro(MainActivity main, String usuario) {
        main.findViewById(R.id.txtRegistrarme).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof ProfileFragment, 2000);
        escribe(main, R.id.txtUsuario, usuario);
        escribe(main, R.id.txtPassword, "clave1");
        escribe(main, R.id.txtConfirmPassword, "clave1");
        escribe(main, R.id.txtNombre, "Nuevo");
        escribe(main, R.id.txtApellidos, "Pasajero");
        escribe(main, R.id.txtNumeroTelefono, "5500000000");
        escribe(main, R.id.txtCorreoElectronico, usuario + "@correo.example");
    }

    /** The user types the text into the activity's field. */
    public static void escribe(Activity activity, int id, String texto) {
        ((EditText) activity.findViewById(id)).setText(texto);
    }

    /** The text the view with this id shows, below the given view. */
    public static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }

    /** The text the view with this id shows in the dialog. */
    public static String texto(Dialog dialogo, int id) {
        return texto(dialogo.getWindow().getDecorView(), id);
    }

    /**
     * Waits, turning the main looper, for a shown dialog that meets the condition, and returns the
     * last one that does; the test fails with the given message when none does in time.
     */
    public static Dialog esperaDialogo(Predicate<Dialog> condicion, long millis, String mensajeDeFallo) {
        Dialog[] hallado = new Dialog[1];
        assertTrue(mensajeDeFallo, waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (condicion.test(d)) hallado[0] = d;
            }
            return hallado[0] != null;
        }, millis));
        return hallado[0];
    }

    /** A GPS fix at the given point, as last known and as a new update. */
    public static void moveTo(double latitud, double longitud) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowOf(locationManager).simulateLocation(location);
    }

    /**
     * Closes the app's screens and ends its services, as the system does when the app goes away.
     * Call it from @After, while the test's Android still holds their receivers.
     */
    public static void terminaServicios() {
        for (ActivityController<?> pantalla : PANTALLAS) {
            if (!pantalla.get().isDestroyed()) {
                pantalla.pause().stop().destroy();
            }
        }
        PANTALLAS.clear();
        for (Service servicio : SERVICIOS.values()) {
            servicio.onDestroy();
        }
        SERVICIOS.clear();
    }

    /** What the system does with each startService the app has called: create the service once, then deliver the start. */
    @SuppressWarnings("unchecked")
    public static void arrancaServicios() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> clase = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service servicio = SERVICIOS.get(clase);
                if (servicio == null) {
                    servicio = Robolectric.buildService(clase, intent).create().get();
                    SERVICIOS.put(clase, servicio);
                }
                servicio.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Turns the main looper (and lets background requests finish, and starts the services the
     * app asks for) until the condition holds.
     */
    public static boolean waitFor(Callable<Boolean> condicion, long millis) {
        long fin = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            arrancaServicios();
            try {
                if (Boolean.TRUE.equals(condicion.call())) {
                    return true;
                }
                if (System.currentTimeMillis() > fin) {
                    return false;
                }
                Thread.sleep(20);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
