package com.teltafen.taxiamigogl;

import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_PASAJERO1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.IMEI_TAXISTA1;
import static com.teltafen.taxiamigogl.ServicioOtroEquipo.aviso;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tracking screen played as the driver taxista1 (id 101, in landscape as the launcher runs
 * it); the test is the passenger pasajero1 (id 1001) with its own socket client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class ServicioTaxistaTest {

    private ServicioOtroEquipo pasajero;

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    @Before
    public void setUp() throws Exception {
        pasajero = new ServicioOtroEquipo(IMEI_PASAJERO1);
    }

    @After
    public void tearDown() {
        pasajero.close();
    }

    @Test
    public void solicitudSinRespuestaSeRechazaALos15Segundos() throws Exception {
        DeviceHost.prepare(IMEI_TAXISTA1, 19.4326, -99.1332);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.iniciaSesion(main, "taxista1", "taxi101");
        // Free and online: the free/busy switch shows.
        assertTrue(DeviceHost.waitFor(() -> main.findViewById(R.id.imgBtnStatus).getVisibility() == View.VISIBLE, 15000));

        pasajero.envia(1010, 101, 0);
        AlertCustoms solicitud = aviso("Solicitud de servicio", 15000);
        assertEquals("Aceptar", ((Button) solicitud.findViewById(R.id.btnAceptarDialog)).getText().toString());
        assertEquals("Rechazar", ((Button) solicitud.findViewById(R.id.btnCancelarDialog)).getText().toString());
        long llegada = System.currentTimeMillis();

        JSONObject rechazo = pasajero.espera(1012, 25000);
        assertTrue(System.currentTimeMillis() - llegada > 13000);
        assertEquals(101, rechazo.getInt("idOri"));
        assertFalse(solicitud.isShowing());
    }
}
