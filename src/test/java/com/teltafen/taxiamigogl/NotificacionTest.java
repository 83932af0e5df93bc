/*
 * Checks what the app does when socket messages reach it while its activity is paused and the
 * foreground flag is off. One test plays the driver's device: it receives two requests from a
 * passenger client, and the test times the automatic rejection. The other plays the passenger: a
 * rejection arrives as a system notification, then MainActivity is reopened from that
 * notification's saved intent. The reopened activity must show the stored message and clear the
 * notification. Both tests switch the app's foreground state through DeviceHost.enPrimerPlano.
 */
package com.teltafen.taxiamigogl;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A socket message that arrives while the app is in the background, and its replay when the user comes back. */
@RunWith(RobolectricTestRunner.class)
public class NotificacionTest {

    /**
     * Each test creates only the client it needs, which is why cierra closes whichever one is
     * non-null.
     */
    private ServicioOtroEquipo taxista;
    private ServicioOtroEquipo pasajero;

    @Rule
    public final EntornoDePrueba entorno = new EntornoDePrueba();

    @After
    public void cierra() {
        if (taxista != null) taxista.close();
        if (pasajero != null) pasajero.close();
    }

    @Test
    public void unaSolicitudNuevaEnSegundoPlanSeRechazaALos15SegundosDeLlegar() throws Exception {
        MainActivity main = TaxistaTrackingTest.abreTaxista();
        assertTrue(DeviceHost.waitFor(() -> main.findViewById(R.id.imgBtnStatus).getVisibility() == View.VISIBLE, 15000));

        // The driver leaves the app; the passenger asks, and asks again 8 s later.
        getInstrumentation().callActivityOnPause(main);
        // With the activity paused and the foreground flag off, the incoming request must appear
        // as exactly one system notification rather than as a dialog.
        DeviceHost.enPrimerPlano(false);
        pasajero = new ServicioOtroEquipo(ServicioOtroEquipo.IMEI_PASAJERO1);
        pasajero.envia(1010, 101, 0);
        NotificationManager avisos = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(DeviceHost.waitFor(() -> shadowOf(avisos).size() == 1, 10000));
        // A condition that never holds, used only to let 8 s pass before the second request.
        DeviceHost.waitFor(() -> false, 8000);
        pasajero.envia(1010, 101, 0);
        // The rejection (1012) must come more than 13 s after the second request. Suppose the
        // first request lands at t=0 and the second at t≈8 s. A 15 s timer started by the first
        // would fire at t≈15, only about 7 s after segunda, and the check would fail.
        long segunda = System.currentTimeMillis();

        pasajero.espera(1012, 25000);
        assertTrue(System.currentTimeMillis() - segunda > 13000);
    }

    @Test
    public void mensajeEnSegundoPlanEsNotificacionYSeMuestraAlVolver() throws Exception {
        DeviceHost.prepare(ServicioOtroEquipo.IMEI_PASAJERO1, 19.4335, -99.1330);
        MainActivity main = DeviceHost.abreApp();
        DeviceHost.esperaServicio(main);

        // The passenger leaves the app; meanwhile the driver rejects his request.
        getInstrumentation().callActivityOnPause(main);
        DeviceHost.enPrimerPlano(false);
        taxista = new ServicioOtroEquipo(ServicioOtroEquipo.IMEI_TAXISTA1);
        // The driver's rejection code 1012 addressed to passenger 1001, with no service id.
        taxista.envia(1012, 1001, 0);

        NotificationManager avisos = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(DeviceHost.waitFor(() -> shadowOf(avisos).size() == 1, 10000));
        Notification aviso = shadowOf(avisos).getAllNotifications().get(0);
        // The notification carries the same text that the dialog shows later.
        assertEquals("Servicio fue rechazado", shadowOf(aviso).getContentText().toString());

        // He taps the notification: MainActivity opens, shows the stored message and clears the notification.
        DeviceHost.enPrimerPlano(true);
        // Reopens MainActivity with the intent saved in the notification's PendingIntent, as a tap
        // on it would.
        DeviceHost.abre(MainActivity.class, shadowOf(aviso.contentIntent).getSavedIntent());
        assertTrue(DeviceHost.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.lblMensaje) != null
                    && "Servicio fue rechazado".equals(((TextView) d.findViewById(R.id.lblMensaje)).getText().toString());
        }, 10000));
        // Once the stored message is shown, the notification is removed, leaving none.
        assertTrue(DeviceHost.waitFor(() -> shadowOf(avisos).size() == 0, 3000));
    }
}
