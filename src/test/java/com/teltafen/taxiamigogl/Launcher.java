package com.teltafen.taxiamigogl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import standin.BackendStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app in Robolectric from SplashActivity, the manifest's launcher, doing
 * only what the phone and its user do. Not part of the test run; the README's start command runs
 * it with -Drol=pasajero|taxista, -Dusuario=NAME (a seeded user; a new passenger registers when
 * none is given) and -Dsegundos=N (how long it keeps running for the other role's socket
 * messages). It writes target/launcher-ROL.png of the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    private static final double LATITUD = 19.4330;
    private static final double LONGITUD = -99.1325;

    @Test
    public void inicia() throws Exception {
        String rol = System.getProperty("rol", "pasajero");
        boolean taxista = rol.equals("taxista");
        String nombre = System.getProperty("usuario", taxista ? "taxista1" : "");
        long segundos = Long.parseLong(System.getProperty("segundos", "0"));

        if (!responde(BackendStandIn.HOST, BackendStandIn.PUERTO_API)) {
            BackendStandIn.ensureStarted();
        }
        JsonObject sembrado = buscaEnSemilla(taxista ? "taxistas" : "pasajeros", nombre);
        String imei = sembrado != null ? sembrado.get("IMEI").getAsString()
                : "35" + String.valueOf(System.currentTimeMillis()).substring(0, 13);
        if (taxista) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        DeviceHost.prepare(imei, LATITUD, LONGITUD);

        MainActivity main = DeviceHost.abreApp();

        if (sembrado != null && main.findViewById(R.id.txtUsuario) == null) {
            // a known passenger device is signed in by the splash itself
            DeviceHost.esperaServicio(main);
        } else if (sembrado != null) {
            DeviceHost.iniciaSesion(main, nombre, sembrado.get("Password").getAsString());
        } else {
            DeviceHost.llenaRegistro(main, "pasajero" + imei.substring(imei.length() - 6));
            main.findViewById(R.id.btnGuardar).performClick();
            DeviceHost.esperaServicio(main);
        }
        DeviceHost.waitFor(() -> false, 3000);

        File png = new File("target/launcher-" + rol + ".png");
        captura(main, png);
        // the map stand-in draws nothing: say what stands on it
        final int[] marcadores = new int[1];
        ((com.google.android.gms.maps.MapView) main.findViewById(R.id.mapgoogle))
                .getMapAsync(mapa -> marcadores[0] = mapa.getMarkers().size());
        DeviceHost.waitFor(() -> false, 200);
        System.out.println("Launcher: " + rol + " en " + main.getTitle() + ", " + marcadores[0]
                + " marcador(es) en el mapa (su posición y los taxis cercanos); pantalla en " + png.getAbsolutePath());
        DeviceHost.waitFor(() -> false, segundos * 1000);
    }

    private static boolean responde(String host, int puerto) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, puerto), 300);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static JsonObject buscaEnSemilla(String lista, String usuario) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(
                Launcher.class.getResourceAsStream("/standin/seed.json"), StandardCharsets.UTF_8)) {
            for (JsonElement e : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray(lista)) {
                if (e.getAsJsonObject().get("Usuario").getAsString().equals(usuario)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static void captura(Activity activity, File png) throws Exception {
        View raiz = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
