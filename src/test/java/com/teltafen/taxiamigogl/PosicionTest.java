/*
 * Plays a driver's device to check the position service from both ends. A destination is set by
 * local broadcast and a GPS fix is injected. The test then reads the distance that the service
 * broadcasts back to the tracking screen. It also polls the backend's nearby-taxis query until
 * driver 101 appears at the new coordinates. posicionDelTaxista parses that query's features,
 * whose coordinates are ordered longitude first.
 */
package com.teltafen.taxiamigogl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.teltafen.taxiamigogl.ServicioOtroEquipo.api;
import static org.junit.Assert.*;

/** PositionService: a driver's GPS fixes go to the server, and each fix tells the screen its distance to the destination. */
@RunWith(RobolectricTestRunner.class)
public class PosicionTest {

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    /** Where the server has driver 101, read as the app reads nearby taxis: [lon, lat]. */
    static JSONArray posicionDelTaxista(double lat, double lon) throws Exception {
        String r = api("PasajeroController/xhrObtenTaxistasCercanos/" + lat + "/" + lon + "/");
        JSONArray rasgos = new JSONObject(r).getJSONArray("features");
        for (int i = 0; i < rasgos.length(); i++) {
            // Matches on properties._id and returns geometry.coordinates, for example [-99.135,
            // 19.435].
            if (rasgos.getJSONObject(i).getJSONObject("properties").getInt("_id") == 101) {
                return rasgos.getJSONObject(i).getJSONObject("geometry").getJSONArray("coordinates");
            }
        }
        // Null when 101 is not among the features; the caller treats it as not stored yet and
        // keeps polling.
        return null;
    }

    @Test
    public void lasPosicionesSeGuardanYMidenLaDistanciaAlDestino() throws Exception {
        // The driver screen runs in landscape, so the qualifier is set before the app opens.
        RuntimeEnvironment.setQualifiers("+land");
        DeviceHost.prepare(ServicioOtroEquipo.IMEI_TAXISTA1, 19.4330, -99.1325);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");

        Context app = RuntimeEnvironment.getApplication();
        // Starts at -1, the same default used when the extra is missing; only a real broadcast can
        // bring it within 1 m of the expected distance, which is several hundred metres.
        double[] distancia = {-1};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                distancia[0] = intent.getDoubleExtra("nDistance", -1);
            }
        }, new IntentFilter("TrackingFragment-setPosicion"));
        Intent destino = new Intent("PositionService-SetDestino");
        destino.putExtra("getLatitude", 19.4400);
        destino.putExtra("getLongitude", -99.1400);
        // The destination has to be known before the fix arrives, since the distance in the next
        // broadcast is measured to this point.
        LocalBroadcastManager.getInstance(app).sendBroadcast(destino);

        DeviceHost.moveTo(19.4350, -99.1350);
        float[] esperada = new float[1];
        // The expected value comes from the platform's own distanceBetween, so only a 1 m
        // difference is allowed.
        Location.distanceBetween(19.4350, -99.1350, 19.4400, -99.1400, esperada);
        assertTrue(DeviceHost.waitFor(() -> Math.abs(distancia[0] - esperada[0]) < 1, 3000));
        assertTrue(DeviceHost.waitFor(() -> {
            JSONArray c = posicionDelTaxista(19.4350, -99.1350);
            // Exact comparison with index 1 as latitude and index 0 as longitude; the wider 12 s
            // budget allows for the server update coming after the local broadcast.
            return c != null && c.getDouble(1) == 19.4350 && c.getDouble(0) == -99.1350;
        }, 12000));
    }
}
