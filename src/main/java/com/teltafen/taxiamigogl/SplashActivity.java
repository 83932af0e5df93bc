/*
 * Startup screen that resets the trip and driver status preferences, then asks for storage,
 * phone-state and location permissions one at a time before routing the user. A saved user with a
 * positive id goes straight to MainActivity. Otherwise, if a connection exists, the IMEI and app
 * version are sent to a service whose numeric reply picks a TipoUsuario. A passenger then fetches
 * a profile by IMEI, while a driver gets a placeholder session. Both are saved to preferences
 * before a welcome sound or a one-second wait leads to MainActivity. Missing connection, denied
 * permissions and reported server errors close the splash instead.
 */
package com.teltafen.taxiamigogl;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.Sonidos;
import com.teltafen.taxiamigogl.enumeradores.StatusServicio;
import com.teltafen.taxiamigogl.enumeradores.StatusTaxista;
import com.teltafen.taxiamigogl.enumeradores.TipoUsuario;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.servicios.SocketIOService;
import com.teltafen.taxiamigogl.utilerias.Constantes;
import com.teltafen.taxiamigogl.utilerias.InfoAplicacion;
import com.teltafen.taxiamigogl.utilerias.Util;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Request codes that tell onRequestPermissionsResult which of the three permission prompts it
     * is answering.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_PHONE_STATE = 2;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 3;
    private UtileriasPreferences _UtileriasPreferences;
    private Util _Utilerias;
    private Usuario _Usuario;
    private LinearLayout llySplash;

    //region [ MÉTODOS ]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        llySplash = (LinearLayout)findViewById(R.id.llySplash);
        llySplash.setBackgroundResource(InfoAplicacion.getSplash());

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        _UtileriasPreferences = new UtileriasPreferences(this);
        _Utilerias = new Util(this);
        // These three values are overwritten on every launch, so lock and status values from a
        // previous session never reach the next screens.
        _UtileriasPreferences.GuardarPreferencia("ScreenLocked", "false");
        _UtileriasPreferences.GuardarPreferencia("StatusServicio", StatusServicio.EN_SOLICITAR.toString());
        _UtileriasPreferences.GuardarPreferencia("StatusTaxista", StatusTaxista.LIBRE.toString());

        // Read before the permission prompts; onCreateEnd later uses it to decide whether the
        // server lookup can be skipped.
        _Usuario = _UtileriasPreferences.ObtieneUsuarioLogin();



        // Only the first missing permission is requested here; onRequestPermissionsResult
        // continues the chain in the same order, so onCreateEnd runs only once all three checks
        // pass.
        if (!checkAlmacenamientoPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
        } else if (!checkPhoneStatePermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_PHONE_STATE);
        } else if (!checkUbicacionPermission()) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            onCreateEnd();
        }

    }

    private void onCreateEnd() {
        // Id 0 fails this test, so the id-0 sessions built in IniciaSesionTaxista and for an empty
        // passenger reply lead to another IMEI lookup on a later start.
        if (_Usuario != null && _Usuario.getId() > 0){
            startMainActivity();
        }else {
            if (!_Utilerias.IsConnect()) {
                finish();
            } else {

                final String imei = _Utilerias.GetIMEIPhone();
                String version = _Utilerias.getVersionApp();
                // Petición al servidor que envía el IMEI del dispositivo para identificar el tipo de usuario.
                ServiciosController tipoIIMEI = new ServiciosController(UrlServicios.TIPO_IMEI, RequestMethod.GET);
                tipoIIMEI.setListenerResultMensajeError(new IListenerResultMensajeError() {
                    @Override
                    public void onError(String p_MensajeError) {
                        // Only a message longer than two characters after trimming closes the
                        // splash; a null or shorter message leaves the screen open with no further
                        // step.
                        if (p_MensajeError != null && p_MensajeError.trim().length() > 2) {

                            // The toast goes through runOnUiThread so it can be shown whichever
                            // thread calls onError.
                            SplashActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SplashActivity.this, "No se pudo comunicar con el servidor.", Toast.LENGTH_LONG).show();
                                }
                            });
                            SplashActivity.this.finish();
                        }
                    }
                });
                tipoIIMEI.setListenerResult(new IListenerResult() {
                    @Override
                    public void onProcessFinish(String p_Response) {
                        // The reply is used as an ordinal into TipoUsuario, so "1" selects
                        // values()[1]; non-numeric text or an out-of-range number throws here.
                        // Every type other than Pasajero, None included, takes the driver path.
                        TipoUsuario tipoUsuario = TipoUsuario.values()[Integer.valueOf(p_Response)];
                        if (tipoUsuario == TipoUsuario.Pasajero) {
                            // Obtiene la información del Pasajero al exito del servicio
                            IniciaSesionPasajero(imei);
                        } else {
                            IniciaSesionTaxista(imei);
                        }
                    }
                });
                // An "a" is appended to the version sent, so "2.1" is sent as "2.1a", and "0.0a"
                // is sent when no version is known.
                if(version == ""){
                    version = "0.0a";
                }else{
                    version = version + "a";
                }
                tipoIIMEI.execute(imei, version);
            }
        }
    }

    /**
     * Below Android M, permissions are granted at install time, so each of these checks returns
     * true without a prompt.
     */
    private boolean checkAlmacenamientoPermission(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkPhoneStatePermission(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkUbicacionPermission(){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    // A denied permission closes the app, as a missing connection does; the next start asks again.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE:
                // grantResults can be empty when a prompt is interrupted, hence the length check
                // before reading index 0. Each case only requests permissions later in the order,
                // so none is asked for twice.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!checkPhoneStatePermission()) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST_PHONE_STATE);
                    } else if (!checkUbicacionPermission()) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                    } else {
                        onCreateEnd();
                    }
                } else
                    finish();
                break;
            case MY_PERMISSIONS_REQUEST_PHONE_STATE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!checkUbicacionPermission()) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                    } else {
                        onCreateEnd();
                    }
                } else
                    finish();
                break;
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onCreateEnd();
                } else
                    finish();
                break;
        }
    }


    // Metodo para obtener la información del Pasajero
    private void IniciaSesionPasajero(String p_IMEI) {
        ServiciosController servicioController = new ServiciosController(UrlServicios.DATOS_USUARIO, RequestMethod.GET);

        servicioController.setListenerResultMensajeError(new IListenerResultMensajeError() {
            @Override
            public void onError(String p_MensajeError) {
                if (p_MensajeError != null && p_MensajeError.trim().length() > 2) {

                    SplashActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SplashActivity.this, "No se pudo comunicar con el servidor.", Toast.LENGTH_LONG).show();
                        }
                    });
                    SplashActivity.this.finish();
                }
            }
        });
        servicioController.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String p_Response) {
                boolean correcto = true;
                // A reply of two characters or fewer, such as "[]", yields an empty Usuario of
                // type None with id 0. That session is still saved and the welcome still plays.
                if (p_Response != null && p_Response != "[]" && p_Response.trim().length() > 2) {
                    try {
                        JSONObject usuarioRegistrado = new JSONObject(p_Response);
                        // Every key read here must be present; a missing one throws JSONException
                        // and skips the rest.
                        _Usuario = new Usuario(
                                usuarioRegistrado.getInt("_id"),
                                usuarioRegistrado.getString("Usuario"),
                                "",
                                usuarioRegistrado.getString("Nombre"),
                                usuarioRegistrado.getString("Apellidos"),
                                usuarioRegistrado.getString("Telefono"),
                                usuarioRegistrado.getString("CorreoElectronico"),
                                usuarioRegistrado.getString("IMEI"),
                                "",
                                usuarioRegistrado.getString("Raiting"), 0, TipoUsuario.Pasajero, true,null,null);
                    } catch (JSONException e) {
                        Toast.makeText(SplashActivity.this, "No se pudo obtener la informacion del usuario.", Toast.LENGTH_LONG).show();
                        // correcto false keeps the incomplete session out of preferences and
                        // closes the splash instead.
                        correcto = false;
                    }
                } else {
                    _Usuario = new Usuario(0,
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "",
                            "", 0, TipoUsuario.None, false,null,null);
                }
                if (correcto) {
                    _UtileriasPreferences.GuardarSessionUsuario(_Usuario);
                    // The welcome-sound setting defaults to "true" when never saved;
                    // Boolean.valueOf turns any stored text other than "true" (in any letter case)
                    // into false.
                    boolean sonidoPreference = Boolean.valueOf(_UtileriasPreferences.ObtienePreferenceStringByKey(Constantes.KeySonidoBienvenida, "true"));
                    preparaBienvenida(sonidoPreference, InfoAplicacion.getTipoSonido(TipoUsuario.Pasajero));
                } else {
                    SplashActivity.this.finish();
                }
            }
        });
        servicioController.execute(p_IMEI);
    }

    // Metodo para preparar el inicio de sesion del Taxista
    private void IniciaSesionTaxista(String p_IMEI) {
        // The driver session holds only the IMEI with id 0, and the driver path passes true, so
        // its sound ignores the user's welcome-sound setting.
        _Usuario = new Usuario(0, "", "", "", "", "", "",  p_IMEI, "", "", 0, TipoUsuario.Taxista, false,null,null);
        _UtileriasPreferences.GuardarSessionUsuario(_Usuario);
        preparaBienvenida(true, InfoAplicacion.getTipoSonido(TipoUsuario.Taxista));
    }

    private void preparaBienvenida(boolean p_ValidaSonido, Sonidos p_Sonido) {

        // One second when no sound plays; otherwise the wait is the value returned by playSound.
        int duracion = 1000;
        // Valida si tiene sonido configurado en la aplicación y si se puede reproducir el sonido
        if (p_ValidaSonido && InfoAplicacion.conSonido()) {
            duracion = _Utilerias.playSound(p_Sonido);
        }

        // The task runs once; cancelling the Timer inside it ends the timer's thread, and
        // startMainActivity is called from that thread rather than the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                startMainActivity();

            }
        }, duracion);
    }

    private void startMainActivity(){
        // Every route into MainActivity passes through here, so the socket service is started each
        // time. finish removes the splash so back does not return to it.
        startService(new Intent(this, SocketIOService.class));
        Intent mainIntent = new Intent().setClass(SplashActivity.this, MainActivity.class);
        startActivity(mainIntent);
        finish();
    }

    //endregion[METODOS]
}
