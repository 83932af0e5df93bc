/*
 * Robolectric tests that show the route selection, level selection and alert dialogs from a bare
 * FragmentActivity, then check what each one reports to its listener. Each dialog goes through
 * muestra, which shows it and drains the main looper so its views exist. Spinner choices go
 * through elige, which drains the looper again so selection callbacks run before the next
 * assertion. Listener results land in one-element arrays, since a lambda cannot reassign a local.
 */
package com.teltafen.taxiamigogl;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltafen.taxiamigogl.enumeradores.DialogResult;
import com.teltafen.taxiamigogl.enumeradores.TipoAlertCustoms;
import com.teltafen.taxiamigogl.model.TarifaUbicacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The selection dialogs and AlertCustomsFragment, opened by a caller's activity as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class ComponentesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity, already taken
     * through create, start and resume.
     */
    private final ActivityController<FragmentActivity> pantalla = Robolectric.buildActivity(FragmentActivity.class).setup();
    private final FragmentActivity caller = pantalla.get();

    private Dialog muestra(DialogFragment dialogo) {
        dialogo.show(caller.getSupportFragmentManager(), "dialogo");
        shadowOf(Looper.getMainLooper()).idle();
        return dialogo.getDialog();
    }

    private void elige(Dialog dialogo, int spinner, int posicion) {
        ((Spinner) dialogo.findViewById(spinner)).setSelection(posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void seleccionUbicacionEntregaLaTarifaDeLaRutaElegida() {
        // Each entry reads origin|destination|cost. From the positions used below, the origin
        // spinner lists Centro then Polanco and the destination spinner lists Aeropuerto then
        // Polanco, so Polanco to Polanco has no fare.
        DialogSeleccionUbicacion seleccion = DialogSeleccionUbicacion.getInstance(new ArrayList<>(Arrays.asList(
                "Centro|Aeropuerto|250.5", "Polanco|Aeropuerto|300", "Centro|Polanco|120")));
        TarifaUbicacion[] elegida = new TarifaUbicacion[1];
        seleccion.setIListenerSeleccionarUbicacion(t -> elegida[0] = t);
        Dialog dialogo = muestra(seleccion);

        elige(dialogo, R.id.spOrigenes, 1); // Polanco
        elige(dialogo, R.id.spDestinos, 1); // Polanco: no fare
        assertEquals("No se encuentra configurada la Ruta.", ((TextView) dialogo.findViewById(R.id.txtCosto)).getText().toString());
        dialogo.findViewById(R.id.btnConfirmarServicio).performClick();
        // Confirming without a fare only shows this toast; the listener is not called.
        assertEquals("Debe seleccionar una Ruta con Costo.", ShadowToast.getTextOfLatestToast());
        assertNull(elegida[0]);

        elige(dialogo, R.id.spDestinos, 0); // Aeropuerto
        // back from another app, the selected fare still shows its cost
        pantalla.pause().stop().restart().start().resume();
        // Drains the callbacks that the lifecycle replay posted before the cost text is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The cost shows as a space, a dollar sign and the amount, left-aligned in 12 characters
        // with two decimals: 300.0 gives " $300.00" followed by six spaces.
        assertEquals(" $" + String.format("%-12.2f", 300.0), ((TextView) dialogo.findViewById(R.id.txtCosto)).getText().toString());
        dialogo.findViewById(R.id.btnConfirmarServicio).performClick();
        assertEquals("Polanco", elegida[0].getOrigen());
        assertEquals("Aeropuerto", elegida[0].getDestino());
        assertEquals(300, elegida[0].getCosto(), 0);
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void seleccionNivelEntregaLaPosicionElegida() {
        DialogSeleccionNivel seleccion = DialogSeleccionNivel.getInstance(new ArrayList<>(Arrays.asList("Estandar", "Ejecutivo", "Lujo")));
        // Starts at -5, which is no spinner position, so the assertion proves that the listener
        // wrote the chosen position.
        int[] nivel = {-5};
        seleccion.setIListenerSeleccionarNivel(n -> nivel[0] = n);
        Dialog dialogo = muestra(seleccion);

        // The spinner has one entry for each level name passed to getInstance.
        assertEquals(3, ((Spinner) dialogo.findViewById(R.id.spNiveles)).getCount());
        elige(dialogo, R.id.spNiveles, 2);
        dialogo.findViewById(R.id.btnConfirmarServicio).performClick();
        assertEquals(2, nivel[0]);
        assertFalse(dialogo.isShowing());
    }

    @Test
    public void alertCustomsFragmentMuestraElTextoYEntregaElBotonPulsado() {
        AlertCustomsFragment alerta = AlertCustomsFragment.getInstance();
        alerta.setTipoAlertCustoms(TipoAlertCustoms.AceptarCancelar);
        alerta.setTitulo("Aviso");
        alerta.setMensaje("¿Desea continuar?");
        DialogResult[] resultado = new DialogResult[1];
        alerta.setListenerResult(r -> resultado[0] = r);
        Dialog dialogo = muestra(alerta);

        assertEquals("Aviso", ((TextView) dialogo.findViewById(R.id.lblTitulo)).getText().toString());
        assertEquals("¿Desea continuar?", ((TextView) dialogo.findViewById(R.id.lblMensaje)).getText().toString());
        dialogo.findViewById(R.id.btnCancelarDialog).performClick();
        assertEquals(DialogResult.Cancelar, resultado[0]);
        assertFalse(dialogo.isShowing());
    }
}
