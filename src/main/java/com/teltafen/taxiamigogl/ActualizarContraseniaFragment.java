/*
 * Lets a logged-in user change their password through a form with current, new and confirmation
 * fields. onCreateView loads the stored login user and wires the save button. Each click copies
 * the fields into state and validates them, and only if they pass does it post IMEI, current and
 * new password to the change-password service. The JSON reply decides between flagging the current
 * password as wrong and showing the server's message and notifying the save listener. The back
 * menu item is forwarded to an optional back listener, and events are ignored while the matching
 * listener is unset.
 */
package com.teltafen.taxiamigogl;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.teltafen.taxiamigogl.enumeradores.RequestMethod;
import com.teltafen.taxiamigogl.enumeradores.UrlServicios;
import com.teltafen.taxiamigogl.interfaces.IListenerBackResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResult;
import com.teltafen.taxiamigogl.interfaces.IListenerResultMensajeError;
import com.teltafen.taxiamigogl.interfaces.IListenerSaveResult;
import com.teltafen.taxiamigogl.model.Usuario;
import com.teltafen.taxiamigogl.servicios.ServiciosController;
import com.teltafen.taxiamigogl.utilerias.UtileriasPreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActualizarContraseniaFragment extends Fragment {

    private View rootView;
    private UtileriasPreferences utileriasPreferences;
    /**
     * Login user read from preferences in onCreateView; on each save click its password is
     * overwritten with the typed current password, so this object also holds the value sent to the
     * service.
     */
    private Usuario usuario;
    private EditText txtPassword, txtNewPassword, txtConfirmPassword;
    private Button btnGuardar;
    /**
     * Typed new and confirmation passwords, reset to empty in InicializControles and refreshed by
     * GetDataBindings before each validation.
     */
    private String _NuevoPassword, _ConfirmarPassword;
    /**
     * Running result of ValidaCampos, reset to true at the start of every call.
     */
    private Boolean _resultado;
    private IListenerSaveResult _IListenerSaveResult;
    private IListenerBackResult _IListenerBackResult;

    public void setListenerSaveResult(IListenerSaveResult p_IListenerSaveResult){
        _IListenerSaveResult = p_IListenerSaveResult;
    }

    public void setListenerBackResult(IListenerBackResult p_IListenerBackResult){
        _IListenerBackResult = p_IListenerBackResult;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_back, menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never gets onCreateOptionsMenu, so the back item would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        utileriasPreferences = new UtileriasPreferences(getActivity());
        rootView = inflater.inflate(R.layout.actualizar_contrasenia, container, false);
        // Loaded before InicializControles so the save handler has a user object to bind the typed
        // password into.
        usuario = utileriasPreferences.ObtieneUsuarioLogin();
        InicializControles();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.back_menu:
                if(_IListenerBackResult != null){
                    _IListenerBackResult.OnBackResult();
                }
                break;
        }
        // Every item, back included, still reaches the superclass after the listener runs, and its
        // result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void InicializControles(){
        _NuevoPassword = "";
        _ConfirmarPassword = "";
        txtPassword = (EditText)rootView.findViewById(R.id.txtPassword);
        txtNewPassword = (EditText)rootView.findViewById(R.id.txtNewPassword);
        txtConfirmPassword = (EditText)rootView.findViewById(R.id.txtConfirmPassword);
        btnGuardar = (Button)rootView.findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Binding must come first because ValidaCampos reads the fields that
                // GetDataBindings fills, not the EditTexts.
                GetDataBindings();
                if(ValidaCampos()){
                    cambiaContrasena();
                }
            }
        });
    }

    /**
     * All three emptiness checks run, so every empty field gets its own error at once. Trimming
     * makes whitespace-only input count as empty. Equality is checked only when none are empty:
     * new "abc1" with confirmation "abc2" passes the first checks, then fails here and marks the
     * confirmation field. The comparison uses the untrimmed strings.
     */
    private Boolean ValidaCampos(){
        _resultado = true;
        if(usuario.getPassword().trim().length() == 0){
            txtPassword.setError("Debe capturar el password.");
            _resultado = false;
        }

        if(_NuevoPassword.trim().length() == 0){
            txtNewPassword.setError("Debe capturar el nuevo password.");
            _resultado = false;
        }

        if(_ConfirmarPassword.trim().length() == 0){
            txtConfirmPassword.setError("Debe confirmar el nuevo password.");
            _resultado = false;
        }

        if(_resultado) {
            if (!_NuevoPassword.equals(_ConfirmarPassword)) {
                txtConfirmPassword.setError("Debe confirmar el nuevo password.");
                _resultado = false;
            }
        }
        return _resultado;
    }

    private void GetDataBindings(){
        // The current password is stored on the shared user object, which GetPOSTParameters later
        // sends as "Password".
        usuario.setPassword(txtPassword.getText().toString());
        _NuevoPassword = txtNewPassword.getText().toString();
        _ConfirmarPassword = txtConfirmPassword.getText().toString();
    }

    /**
     * Builds the form body as IMEI, current password and new password; the confirmation is not
     * sent because it was already compared locally.
     */
    private List<NameValuePair> GetPOSTParameters(){
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("IMEI", usuario.getIMEI()));
        params.add(new BasicNameValuePair("Password", usuario.getPassword()));
        params.add(new BasicNameValuePair("NewPassword", _NuevoPassword));
        return params;
    }

    private void cambiaContrasena(){

        // Each save creates a fresh controller for the change-password endpoint, and the progress
        // dialog stays up while the request runs.
        ServiciosController cambiaContrasena = new ServiciosController(getActivity(), UrlServicios.CAMBIAR_CONTRASENIA_PASAJERO, RequestMethod.POST);
        cambiaContrasena.setProgressDialogVisible(true);
        // Errors reported by the controller are shown to the user as a short toast.
        cambiaContrasena.setListenerResultMensajeError(new IListenerResultMensajeError() {
            @Override
            public void onError(String p_MensajeError) {
                Toast.makeText(getActivity(), p_MensajeError, Toast.LENGTH_SHORT).show();
            }
        });
        cambiaContrasena.setListenerResult(new IListenerResult() {
            @Override
            public void onProcessFinish(String p_Response) {
                // Null, an empty JSON array, or any reply of two characters or fewer after
                // trimming counts as failure before parsing, so "{}" also ends here.
                if(p_Response == null || p_Response == "[]" || p_Response.trim().length() <= 2){
                    Toast.makeText(getActivity(), "Ocurrio un error al actualizar la información", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONObject objRespuesta = new JSONObject(p_Response);
                    // A "Status" of "Bad value" means the current password was rejected; the error
                    // goes on that field and the save listener is not called. Any other status
                    // counts as success, and the "Response" text is shown.
                    if(objRespuesta.getString("Status").equals("Bad value")){
                        txtPassword.setError("El password capturado es incorrecto.");
                    }else {
                        Toast.makeText(getActivity(), objRespuesta.getString("Response"), Toast.LENGTH_SHORT).show();
                        if(_IListenerSaveResult != null) {
                            _IListenerSaveResult.onSave();
                        }
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not a JSON object or lacks "Status" or "Response";
                    // the user gets a generic toast.
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Ocurrio un error al obtener la información", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Parameters are built after both listeners are attached, from the values bound on this
        // click.
        List<NameValuePair> _parameters = GetPOSTParameters();
        cambiaContrasena.execute(_parameters);
    }
}
